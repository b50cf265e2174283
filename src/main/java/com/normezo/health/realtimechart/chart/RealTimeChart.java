/*
 * Line chart built on MPAndroidChart's BarLineChartBase that serves its LineData to a custom
 * renderer and passes EcgChart's draw mode and real-time flag to it.
 */
package com.normezo.health.realtimechart.chart;

import android.content.Context;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;

/**
 * Installs RealTimeRenderer in init(). The instanceof checks make the draw-type and real-time setters
 * do nothing if mRenderer holds another renderer.
 */
public class RealTimeChart extends com.github.mikephil.charting.charts.BarLineChartBase<LineData> implements LineDataProvider {
    public RealTimeChart(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();

        mRenderer = new RealTimeRenderer(this, mAnimator, mViewPortHandler);
    }

    public void clearChart(){
        // Empties every data set but keeps the sets, so the next append reuses set 0 and restarts
        // x at 0.
        mData.clearValues();
    }

    @Override
    public LineData getLineData() {
        // Lets the renderer read the line data through LineDataProvider.
        return mData;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The renderer is released before the base class finishes detaching.
        if(mRenderer != null && mRenderer instanceof RealTimeRenderer){
            ((RealTimeRenderer)mRenderer).release();
        }
        super.onDetachedFromWindow();
    }

    public void setDrawType(int drawType){
        if(mRenderer instanceof RealTimeRenderer){
            ((RealTimeRenderer)mRenderer).setDrawType(drawType);
        }
    }

    public void setRealTimeState(boolean realTimeState){
        if(mRenderer instanceof RealTimeRenderer){
            ((RealTimeRenderer)mRenderer).setRealTimeState(realTimeState);
        }
    }
}
