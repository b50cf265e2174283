/*
 * Robolectric test for ECGAnimLineView, inflated from the main layout and sized by hand to
 * 800x400. It draws onto a counting canvas four times: empty, after 100 samples, after a shrink
 * and a restore of the layout, and after clear. Only anti-aliased black lines are counted, so the
 * count with no data is taken first as a baseline and every later count is checked against it.
 */
package com.normezo.mdmedical.ui.customization;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.customization.view.ECGAnimLineView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EcgAnimLineViewTest {

    /** Counts the lines drawn in the wave colour the layout gives (the scale mark shares it). */
    private static class WaveCanvas extends Canvas {
        /**
         * Number of matching drawLine calls on this canvas; a fresh canvas is made for each draw
         * so counts never carry over.
         */
        int segments;

        WaveCanvas() {
            // The backing bitmap matches the chart size. The drawLine override never calls super,
            // so nothing is actually rasterised.
            super(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            // Lines drawn with any other colour, or without anti-aliasing, are ignored.
            if (paint.getColor() == Color.BLACK && paint.isAntiAlias()) {
                segments++;
            }
        }
    }

    private static List<Float> samples(int n) {
        List<Float> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // sin lies in [-1, 1], so each sample lies between 0.5 and 2.5 and is always positive.
            list.add((float) Math.sin(i / 5.0) + 1.5f);
        }
        return list;
    }

    @Test
    public void takesSamplesAndDrawsThemAsAWaveThatSurvivesAResize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View main = LayoutInflater.from(activity).inflate(R.layout.activity_main, null);
        ECGAnimLineView chart = main.findViewById(R.id.chart);
        // The inflated view is never attached to a window, so it is measured and laid out
        // explicitly before draw.
        chart.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 800, 400);

        WaveCanvas canvas = new WaveCanvas();
        chart.draw(canvas);
        // Baseline count before any data exists.
        int scaleMark = canvas.segments;
        chart.addData(samples(100));
        canvas = new WaveCanvas();
        chart.draw(canvas);
        // 100 samples joined point to point give 99 segments.
        assertEquals(scaleMark + 99, canvas.segments);

        // Shrinking to 600 and restoring to 800 must leave the same 99 segments, so the added data
        // is kept across a size change.
        chart.layout(0, 0, 600, 400);
        chart.layout(0, 0, 800, 400);
        canvas = new WaveCanvas();
        chart.draw(canvas);
        assertEquals(scaleMark + 99, canvas.segments);

        chart.clear();
        // Idles the main looper before drawing so any work that clear queues has run.
        shadowOf(Looper.getMainLooper()).idle();
        canvas = new WaveCanvas();
        chart.draw(canvas);
        assertEquals(scaleMark, canvas.segments);
    }
}
