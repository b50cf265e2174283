/*
 * Gives every row one extra pixel below it and paints the divider drawable across that pixel, from
 * the list's left padding plus paddingLeft to its right padding plus paddingRight.
 */
package com.normezo.mdmedical.ui.customization.view.area;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A one-pixel divider under each row, inset by the given left and right padding.
 */
public class ItemDivider extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int paddingLeft;
    private final int paddingRight;

    public ItemDivider(Drawable divider, int paddingLeft, int paddingRight) {
        this.divider = divider;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row, the last one included, gets the one-pixel gap that onDraw fills.
        outRect.set(0, 0, 0, 1);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The bounds start at the child's bottom, which is the top of the gap reserved above.
            divider.setBounds(parent.getPaddingLeft() + paddingLeft, child.getBottom(),
                    parent.getWidth() - parent.getPaddingRight() - paddingRight, child.getBottom() + 1);
            divider.draw(c);
        }
    }
}
