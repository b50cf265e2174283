/*
 * Keeps the drawable's aspect ratio by deriving an exact height from the width the parent offers,
 * so the image fills the width without distortion.
 */
package com.normezo.mdmedical.ui.customization.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import pl.droidsonroids.gif.GifImageView;

public class FillWidthImageView extends GifImageView {
    public FillWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // Skipped without a drawable or with zero intrinsic width. A 200×100 drawable in a 600 px
        // width gets exactly 300 px.
        if(d != null && d.getMinimumWidth() > 0) {
            int minimumWidth = d.getMinimumWidth();
            float heightWidthRatio = (1.0f * d.getMinimumHeight()) / minimumWidth;
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) (width * heightWidthRatio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
