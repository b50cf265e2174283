package com.normezo.health.realtimechart.chart;

import android.content.Context;

import com.github.mikephil.charting.d.j;
import com.github.mikephil.charting.g.a.d_2;

/**
 * Installs RealTimeRenderer in a(). The instanceof checks make the draw-type and real-time setters
 * do nothing if P holds another renderer.
 */
public class RealTimeChart extends com.github.mikephil.charting.charts.b_2<j> implements d_2 {
    public RealTimeChart(Context context) {
        super(context);
    }

    @Override
    protected void a() {
        super.a();

        P = new RealTimeRenderer(this, S, R);
    }

    public void clearChart(){
        D.j();
    }

    @Override
    public j getLineData() {
        return D;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the renderer before the superclass detach.
        if(P != null && P instanceof RealTimeRenderer){
            ((RealTimeRenderer)P).release();
        }
        super.onDetachedFromWindow();
    }

    public void setDrawType(int drawType){
        if(P instanceof RealTimeRenderer){
            ((RealTimeRenderer)P).setDrawType(drawType);
        }
    }

    public void setRealTimeState(boolean realTimeState){
        if(P instanceof RealTimeRenderer){
            ((RealTimeRenderer)P).setRealTimeState(realTimeState);
        }
    }
}
