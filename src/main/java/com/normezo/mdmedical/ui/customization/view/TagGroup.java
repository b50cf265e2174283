/*
 * Lays tag texts out left to right and wraps to a new line when the next tag would pass the
 * content width. setTags only stores the list, and refreshTags must then be called to build one
 * clickable text view per tag. onMeasure and onLayout apply the same wrap rule, so the measured
 * height matches where the children end up.
 */
package com.normezo.mdmedical.ui.customization.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of short texts as tags that flow from line to line; a tap on a tag hands its text
 * to the {@link OnTagClickListener}.
 */
public class TagGroup extends ViewGroup {

    public interface OnTagClickListener {
        void onTagClick(String tag);
    }

    /**
     * 8 dp in pixels, computed once. It is the gap between tags, the gap between lines and each
     * tag's horizontal padding; the vertical padding is half of it.
     */
    private final int spacing;
    private List<String> tags = new ArrayList<>();
    private int tagGravity = Gravity.START;
    private OnTagClickListener onTagClickListener;

    public TagGroup(Context context) {
        this(context, null);
    }

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    }

    public void setTags(List<String> tags) {
        // The list is kept by reference, not copied, so changes to it show at the next
        // refreshTags.
        this.tags = tags == null ? new ArrayList<String>() : tags;
    }

    public void setTagGravity(int gravity) {
        this.tagGravity = gravity;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.onTagClickListener = listener;
    }

    /** Rebuilds one text view per tag. */
    public void refreshTags() {
        removeAllViews();
        for (final String tag : tags) {
            TextView view = new TextView(getContext());
            view.setText(tag);
            view.setGravity(tagGravity);
            view.setPadding(spacing, spacing / 2, spacing, spacing / 2);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTagClickListener != null) {
                        // The listener is read at tap time, so a listener set after refreshTags
                        // still receives taps.
                        onTagClickListener.onTagClick(tag);
                    }
                }
            });
            addView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0, y = 0, lineHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is measured at its natural size with no width limit, so a tag longer than
            // the line is not shrunk and overflows it.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The x > 0 test keeps the first tag of a line in place even when it alone is wider
            // than maxWidth, so no empty line is made. With an unspecified width every tag stays
            // on one line. For example, with maxWidth 100, spacing 10 and tags 40 and 50 wide, the
            // second tag starts at x=50, and since 50+50 is not over 100 it stays on the first
            // line.
            if (bounded && x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth() + spacing;
            // x already holds a trailing gap, so subtracting spacing gives the right edge of the
            // line's last tag.
            widest = Math.max(widest, x - spacing);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // A bounded width takes the full given size even when the tags need less. An unspecified
        // width shrinks to the widest line plus padding.
        int width = bounded ? MeasureSpec.getSize(widthMeasureSpec) : widest + getPaddingLeft() + getPaddingRight();
        // The content height is the top of the last line plus that line's tallest tag, which is 0
        // when there are no tags. resolveSize then applies the parent's height mode.
        setMeasuredDimension(width, resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Uses the same wrap rule as onMeasure, always bounded by the width that layout
            // actually received.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            int left = getPaddingLeft() + x, top = getPaddingTop() + y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }
}
