/*
 * Reserves and paints a header band above each row of an AreaAdapter list whose area is first of
 * its section. getItemOffsets pushes such a row down by headerHeight, and onDraw fills that gap
 * with the background colour and writes the section text in it, so both decide the same way which
 * rows get a header.
 */
package com.normezo.mdmedical.ui.customization.view.area;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the section letter as a header band above the first area of each section of an
 * {@link AreaAdapter} list.
 */
public class GroupHeaderDecoration extends RecyclerView.ItemDecoration {

    private final int headerHeight;
    private final Paint background = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GroupHeaderDecoration(int headerHeight, int backgroundColor, int textSize, int textColor) {
        this.headerHeight = headerHeight;
        background.setColor(backgroundColor);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
    }

    /**
     * Null when the view has no adapter position, such as a row being removed, or when the adapter
     * is not an AreaAdapter; both callers then give the row no header.
     */
    private AreaCode areaAt(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION || !(parent.getAdapter() instanceof AreaAdapter)) {
            return null;
        }
        return ((AreaAdapter) parent.getAdapter()).getItem(position);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        AreaCode area = areaAt(parent, view);
        outRect.set(0, area != null && area.isFirstOfSection() ? headerHeight : 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            AreaCode area = areaAt(parent, child);
            if (area == null || !area.isFirstOfSection()) {
                continue;
            }
            int bottom = child.getTop();
            c.drawRect(parent.getPaddingLeft(), bottom - headerHeight, parent.getWidth() - parent.getPaddingRight(), bottom, background);
            // Centres the text in the band: with headerHeight 40, ascent -30 and descent 8 the
            // baseline is bottom - (40 - 22) / 2 = bottom - 9, which puts the glyphs' middle at
            // the band's middle, bottom - 20.
            float baseline = bottom - (headerHeight + textPaint.ascent() + textPaint.descent()) / 2;
            c.drawText(area.getSection(), child.getPaddingLeft(), baseline, textPaint);
        }
    }
}
