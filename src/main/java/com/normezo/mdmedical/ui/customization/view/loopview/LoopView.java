package com.normezo.mdmedical.ui.customization.view.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of text items that loops round: dragging it up or down moves the selection by one item
 * per item height, and the listener hears the item it stops on. The selected item is drawn in the
 * middle in dark text, its neighbours above and below in grey.
 */
public class LoopView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint otherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> items = new ArrayList<>();
    private int selected;
    private OnItemSelectedListener listener;
    private String unitText = "";
    private boolean firstUnit = true;
    private float downY;
    private float dragOffset;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        selectedPaint.setTextSize(textSize);
        selectedPaint.setColor(Color.BLACK);
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        otherPaint.setTextSize(textSize * 0.85f);
        otherPaint.setColor(Color.GRAY);
        otherPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setItems(List<String> items) {
        this.items = items == null ? new ArrayList<String>() : items;
        if (selected >= this.items.size()) {
            selected = Math.max(0, this.items.size() - 1);
        }
        invalidate();
    }

    public void setInitPosition(int position) {
        setCurrentPosition(position);
    }

    public void setCurrentPosition(int position) {
        if (position >= 0 && position < items.size()) {
            selected = position;
        }
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    /** The first and the last item. */
    public Pair<String, String> getRange() {
        if (items.isEmpty()) {
            return new Pair<>(null, null);
        }
        return new Pair<>(items.get(0), items.get(items.size() - 1));
    }

    /** The index of the selected item, or -1 when the wheel is empty. */
    public int getSelectedItem() {
        return items.isEmpty() ? -1 : selected;
    }

    public String getSelectedItemText() {
        return items.isEmpty() ? null : items.get(selected);
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** The unit drawn after the selected item only (true) or after every item (false). */
    public void setFirstUnit(boolean firstUnit) {
        this.firstUnit = firstUnit;
    }

    public void setUnitText(String unitText) {
        this.unitText = unitText == null ? "" : unitText;
    }

    /** Ends a drag in progress without moving the selection. */
    public void stopScroll() {
        dragOffset = 0;
        invalidate();
    }

    public void cancelScroll() {
        stopScroll();
    }

    /** Drops the listener: the wheel is going away with its dialog. */
    public void release() {
        listener = null;
    }

    /** A fifth of the wheel's height once laid out: it shows five items. */
    private float itemHeight() {
        return getHeight() > 0 ? getHeight() / (float) VISIBLE_ITEMS : selectedPaint.getFontSpacing() * 1.6f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (itemHeight() * VISIBLE_ITEMS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset = event.getY() - downY;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                int steps = Math.round(-(event.getY() - downY) / itemHeight());
                dragOffset = 0;
                if (steps != 0) {
                    selected = Math.floorMod(selected + steps, items.size());
                    if (listener != null) {
                        listener.onItemSelected(selected, items.get(selected));
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                stopScroll();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) {
            return;
        }
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f + dragOffset % itemHeight;
        int shift = (int) (-dragOffset / itemHeight);
        int half = VISIBLE_ITEMS / 2;
        for (int i = -half; i <= half; i++) {
            int index = Math.floorMod(selected + shift + i, items.size());
            String text = items.get(index);
            if (!unitText.isEmpty() && (i == 0 || !firstUnit)) {
                text = text + " " + unitText;
            }
            Paint paint = i == 0 ? selectedPaint : otherPaint;
            canvas.drawText(text, getWidth() / 2f, centerY + i * itemHeight - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
