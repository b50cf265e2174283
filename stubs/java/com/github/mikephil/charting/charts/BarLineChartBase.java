// Stand-in for MPAndroidChart, which no registry serves: the real names, only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    /** The widest x range the viewport shows (setVisibleXRange). */
    private float mVisibleXRangeMaximum;
    /** The x value asked for at the viewport's left edge (moveViewToX). */
    private float mViewLeftX;

    public BarLineChartBase(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();
        mAxisLeft = new YAxis();
        mAxisRight = new YAxis();
    }

    /** Takes the x range of the data, as the real chart does before it lays out the axes. */
    @Override
    public void notifyDataSetChanged() {
        if (!isEmpty()) {
            mXAxis.calculate(mData.getXMin(), mData.getXMax());
        }
    }

    public void setVisibleXRange(float minXRange, float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
    }

    public void moveViewToX(float xValue) {
        mViewLeftX = xValue;
    }

    /** The viewport cannot leave the data: its left edge stays between the x axis' minimum and the last full window. */
    public float getLowestVisibleX() {
        float min = mXAxis.getAxisMinimum();
        float lastLeft = Math.max(min, mXAxis.getAxisMaximum() - mVisibleXRangeMaximum);
        return Math.max(min, Math.min(lastLeft, mViewLeftX));
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    // Style and interaction settings: nothing is drawn or touched, so they are not kept.
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }
}
