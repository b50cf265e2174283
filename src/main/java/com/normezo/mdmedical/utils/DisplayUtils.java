package com.normezo.mdmedical.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.normezo.mdmedical.ui.customization.view.SegmentedBarDrawable;

import java.util.List;

/**
 * Screen sizes and units, the soft keyboard, and the seek bars' drawable.
 */
public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The view's bounds on the screen, or null for no view. */
    public static Rect getLocationRect(View view) {
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static void showSoftInput(Activity activity) {
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A seek bar's progress drawable: a bar of {@code baseColor}, {@code barHeightDp} high with
     * corners of {@code cornerRadiusDp}, marked in {@code rangeColor} over the given ranges
     * (pairs of fractions), with the progress drawn in {@code rangeColor}, both in layers
     * {@code minHeightDp} high.
     */
    public static LayerDrawable createLayerDrawable(Context context, int baseColor, int rangeColor, int cornerRadiusDp,
                                                    int barHeightDp, int minHeightDp, List<Float> ranges) {
        SegmentedBarDrawable background = new SegmentedBarDrawable(context, baseColor, rangeColor, barHeightDp, cornerRadiusDp);
        background.setRanges(ranges);
        Drawable progress = new ClipDrawable(new SegmentedBarDrawable(context, rangeColor, rangeColor, barHeightDp, cornerRadiusDp),
                Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{background, progress});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        for (int i = 0; i < 2; i++) {
            layers.setLayerHeight(i, dpToPx(context, minHeightDp));
            layers.setLayerGravity(i, Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
        }
        return layers;
    }
}
