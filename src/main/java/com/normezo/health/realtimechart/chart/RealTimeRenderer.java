package com.normezo.health.realtimechart.chart;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * The line renderer that RealTimeChart installs. It keeps the draw type (1 is the scroll-screen
 * mode) and whether samples are coming in live; the drawing itself is the chart library's.
 */
public class RealTimeRenderer extends LineChartRenderer {
    private int drawType;
    private boolean realTimeState;

    public RealTimeRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    public void setDrawType(int drawType) {
        this.drawType = drawType;
    }

    public void setRealTimeState(boolean realTimeState) {
        this.realTimeState = realTimeState;
    }

    public void release() {
        releaseBitmap();
    }
}
