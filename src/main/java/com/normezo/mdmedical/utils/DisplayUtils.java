package com.normezo.mdmedical.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.normezo.mdmedical.ui.customization.view.SegmentedBarDrawable;

import java.util.List;

/**
 * Screen sizes, dp conversion and the soft keyboard.
 */
public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Shows the keyboard for the activity's focused view; nothing without an activity. */
    public static void showSoftInput(Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** The view's bounds on the screen; null for no view. */
    public static Rect getLocationRect(View view) {
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * A seek bar's track: a rounded bar (height and corner radius in dp) in baseColor with the
     * given ranges (pairs of fractions of its width) in rangeColor, inset by insetPx at both ends.
     */
    public static LayerDrawable createLayerDrawable(Context context, int baseColor, int rangeColor, int insetPx,
                                                    int barHeightDp, int cornerRadiusDp, List<Float> ranges) {
        SegmentedBarDrawable bar = new SegmentedBarDrawable(context, baseColor, rangeColor, barHeightDp, cornerRadiusDp);
        bar.setRanges(ranges);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{bar});
        layers.setLayerInset(0, insetPx, 0, insetPx, 0);
        return layers;
    }
}
