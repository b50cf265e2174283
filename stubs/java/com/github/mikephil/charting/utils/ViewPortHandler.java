// Stand-in for MPAndroidChart, which no registry serves: the real names, only the members the app calls.
package com.github.mikephil.charting.utils;

/** The chart's size and the content area inside its offsets. */
public class ViewPortHandler {
    private float mChartWidth, mChartHeight;
    private float mOffsetLeft, mOffsetTop, mOffsetRight, mOffsetBottom;

    public void setChartDimens(float width, float height) {
        mChartWidth = width;
        mChartHeight = height;
    }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mOffsetLeft = offsetLeft;
        mOffsetTop = offsetTop;
        mOffsetRight = offsetRight;
        mOffsetBottom = offsetBottom;
    }

    public float contentWidth() {
        return mChartWidth - mOffsetLeft - mOffsetRight;
    }

    public float contentHeight() {
        return mChartHeight - mOffsetTop - mOffsetBottom;
    }
}
