/*
 * Divides the view's height into equal slots, one per index string, draws each string centred in
 * its slot and maps a touch's y position to a slot. The listener hears a string only when it
 * differs from the last one reported in the same gesture; up or cancel clears that memory, so
 * touching the same letter again reports it again.
 */
package com.normezo.mdmedical.ui.customization.view.area;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical strip of index letters; touching or sliding over a letter hands it to the
 * {@link IndexSelectListener}.
 */
public class IndexView extends View {

    public interface IndexSelectListener {
        void onIndexSelected(String index);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> indexList = new ArrayList<>();
    private IndexSelectListener listener;
    private String current;

    public IndexView(Context context) {
        this(context, null);
    }

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setIndexList(List<String> indexList) {
        this.indexList = indexList == null ? new ArrayList<String>() : indexList;
        invalidate();
    }

    public void setOnSelectedListener(IndexSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Returning false for an empty list or a view not yet laid out leaves the gesture
        // unclaimed, so none of its later events arrive here.
        if (indexList.isEmpty() || getHeight() == 0) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            current = null;
            return true;
        }
        // With height 260 and 26 entries, y = 95 gives slot 9; the clamp keeps a finger dragged
        // past the bottom on the last entry (y = 300 gives 30, clamped to 25), and a small
        // negative y truncates to 0.
        int i = (int) (event.getY() / getHeight() * indexList.size());
        String index = indexList.get(Math.max(0, Math.min(indexList.size() - 1, i)));
        // Sliding within one slot repeats the same string, which this check keeps from reaching
        // the listener again.
        if (!index.equals(current)) {
            current = index;
            if (listener != null) {
                listener.onIndexSelected(index);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (indexList.isEmpty()) {
            return;
        }
        float step = (float) getHeight() / indexList.size();
        for (int i = 0; i < indexList.size(); i++) {
            canvas.drawText(indexList.get(i), getWidth() / 2f, step * i + (step - paint.ascent() - paint.descent()) / 2, paint);
        }
    }
}
