/*
 * Inflates a bottom bar with a left and a right text button and sets it up once from XML
 * attributes: the two texts, the two text colors and a style string. The style picks one of two
 * background sets. A button with empty text is hidden. Only when both texts are present does the
 * divider show, the frame get a background and each button switch to its side-specific variant.
 * Afterwards callers can fetch the buttons to attach listeners or change their text and color, but
 * visibility and backgrounds are never recomputed.
 */
package com.normezo.mdmedical.ui.customization.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.normezo.mdmedical.AppResources;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.utils.AppLogger;

public class DimPanelBottomBar extends FrameLayout {
    private final TextView leftButton;
    private final TextView rightButton;

    public DimPanelBottomBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DimPanelBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.d_bottom_bar, this);
        leftButton = findViewById(R.id.left_button);
        rightButton = findViewById(R.id.right_button);
        View bottomBarFrame = findViewById(R.id.bottom_bar_frame);
        View frameSplit = findViewById(R.id.bottom_bar_frame_split);
        // The code reads index 0 as the left text, 1 as the left color, 2 as the right text, 3 as
        // the right color and 4 as the style.
        TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.ItemViewStyleable.DimPanelFragmentBottomBar);
        String left = a.getString(0);
        String right = a.getString(2);
        // A color attribute that is not set falls back to the title color resource.
        int leftColor = a.getColor(1, getResources().getColor(R.color.main_ui_title_color));
        int rightColor = a.getColor(3, getResources().getColor(R.color.main_ui_title_color));
        String style = a.getString(4);
        AppLogger.logDebug(getClass().getName(), "left:" + left + ", right:" + right);
        int drawableIds;//根据style获取drawable资源ID
        int leftDrawable;
        int rightDrawable;
        // Only the exact string "dark" selects the first set and recolors the divider; a missing
        // style (null) or any other value takes the "_3" set and leaves the divider's layout
        // background.
        if ("dark".equals(style)) {
            drawableIds = R.drawable.click_btn_bg;
            leftDrawable = R.drawable.click_btn_bg_left_round;
            rightDrawable = R.drawable.click_btn_bg_right_round;
            frameSplit.setBackgroundResource(R.color.content_color);
        } else {
            drawableIds = R.drawable.click_btn_bg_3;
            leftDrawable = R.drawable.click_btn_bg_3_left_round;
            rightDrawable = R.drawable.click_btn_bg_3_right_round;
        }
        //根据输入设置背景
        if (TextUtils.isEmpty(left)) {
            // A null or empty text uses GONE, so the hidden button takes no space in the layout.
            leftButton.setVisibility(GONE);
        } else {
            leftButton.setText(left);
            leftButton.setVisibility(VISIBLE);
            leftButton.setBackgroundResource(drawableIds);
        }
        if (TextUtils.isEmpty(right)) {
            rightButton.setVisibility(GONE);
        } else {
            rightButton.setText(right);
            rightButton.setVisibility(VISIBLE);
            rightButton.setBackgroundResource(drawableIds);
        }

        // With at most one button shown, the divider is hidden and the frame made transparent, so
        // the remaining button keeps the plain background set above.
        if (TextUtils.isEmpty(left) || TextUtils.isEmpty(right)) {
            frameSplit.setVisibility(GONE);
            bottomBarFrame.setBackgroundResource(R.color.transparent);
        } else {
            frameSplit.setVisibility(VISIBLE);
            bottomBarFrame.setBackgroundResource(drawableIds);
            //左右两边都有按钮时，分别设置圆角背景
            rightButton.setBackgroundResource(rightDrawable);
            leftButton.setBackgroundResource(leftDrawable);
        }
        //设置字体色
        leftButton.setTextColor(leftColor);
        rightButton.setTextColor(rightColor);
        // Recycled only after the last read; the TypedArray must not be touched afterwards.
        a.recycle();
    }

    /**
     * Returned as a plain View, mainly for attaching click listeners.
     */
    public View getLeftButton() {
        return leftButton;
    }

    public View getRightButton() {
        return rightButton;
    }

    /**
     * Changes the text only; passing empty text here does not hide the button or the divider.
     */
    public void setLeftButtonText(String text) {
        leftButton.setText(text);
    }

    public void setLeftButtonTextColor(int color) {
        leftButton.setTextColor(color);
    }

    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    public void setRightButtonTextColor(int color) {
        rightButton.setTextColor(color);
    }
}
