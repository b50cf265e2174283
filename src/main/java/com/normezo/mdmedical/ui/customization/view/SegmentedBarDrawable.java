/*
 * Drawable that draws a rounded base bar across its bounds, centred vertically at a fixed height,
 * then overlays highlighted segments. The segments come as consecutive pairs of fractions of the
 * bounds width, for example start and end positions. Both heights and radii are given in dp and
 * converted once when the drawable is created.
 */
package com.normezo.mdmedical.ui.customization.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.normezo.mdmedical.utils.DisplayUtils;

import java.util.List;

public class SegmentedBarDrawable extends Drawable {
    private Paint basePaint = new Paint();
    private Paint rangePaint = new Paint();
    private List<Float> rangePairs;
    private float barHeight;
    private float cornerRadius;

    public SegmentedBarDrawable(Context context, int baseColor, int rangeColor,
                                int barHeight, int cornerRadius) {
        basePaint.setColor(baseColor);
        rangePaint.setColor(rangeColor);
        // Converted once here, so later density changes do not affect an existing instance.
        this.barHeight = DisplayUtils.dpToPx(context, barHeight);
        this.cornerRadius = DisplayUtils.dpToPx(context, cornerRadius);
    }

    public void setRanges(List<Float> ranges) {
        // The list is kept by reference and validated only at draw time.
        this.rangePairs = ranges;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the base paint takes the alpha; highlighted segments keep full opacity.
        basePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rectF = new RectF(
                getBounds().left,
                getBounds().centerY() - barHeight / 2,
                getBounds().right,
                getBounds().centerY() + barHeight / 2);
        // The base bar is drawn first and always, even when no ranges are set.
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, basePaint);

        if (rangePairs == null || rangePairs.size() == 0) {
            return;
        }
        if (rangePairs.size() % 2 == 1) {
            // An odd count throws during draw, after the base bar has already been drawn.
            throw (new IllegalArgumentException("mXPairs must be a even list"));
        }
        for (int i = 0; i < rangePairs.size(); i++) {
            // Acts on each odd index, pairing it with the element before it, so pairs (0,1), (2,3)
            // … each form one segment. Fractions are not clamped, so a value above 1 extends past
            // the right edge.
            if (i % 2 == 1) {
                // Fractions are scaled by the bounds width and offset by bounds.left. With left at 0
                // and a 400 px bar, the pair (0.25, 0.5) spans 100 to 200.
                float left = getBounds().left + getBounds().width() * rangePairs.get(i - 1);
                float right = getBounds().left + getBounds().width() * rangePairs.get(i);
                rectF = new RectF(
                        left,
                        getBounds().centerY() - barHeight / 2,
                        right,
                        getBounds().centerY() + barHeight / 2);
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, rangePaint);
            }
        }
    }
}
