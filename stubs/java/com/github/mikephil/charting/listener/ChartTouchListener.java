// Stand-in for MPAndroidChart, which no registry serves: the real names, only the members the app calls.
// Touches are not handled: only the gesture type that OnChartGestureListener names.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture {
        NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }
}
