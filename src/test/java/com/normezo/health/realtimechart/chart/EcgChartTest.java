/*
 * Robolectric tests of EcgChart: each test places the chart in a bare activity at 300 by 200 px,
 * with its own HandlerThread. It feeds samples through addEntry or postEntries, runs the chart
 * thread's looper and then the main looper, and reads the shown data set, the first visible index
 * and the axis range. The expected values are computed from the display's pixels per millimetre,
 * so they follow whatever density the test runs at. Each test has to call show() first, because
 * the After method quits the thread that show() creates.
 */
package com.normezo.health.realtimechart.chart;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.normezo.health.realtimechart.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcgChartTest {
    private static final int WIDTH = 300, HEIGHT = 200;
    /**
     * Chart's drawing thread, created by show() and quit after each test.
     */
    private HandlerThread thread;
    private EcgChart chart;
    /**
     * Pixels in one millimetre on the test display, set in show() and used by window() and the
     * axis expectations.
     */
    private float mm;

    /** An EcgChart laid out in a screen, drawing on its own thread as the record screens give it. */
    private EcgChart show(AttributeSet attrs) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        chart = new EcgChart(activity, attrs);
        thread = new HandlerThread("chart");
        thread.start();
        chart.setHandlerThread(thread);
        activity.setContentView(chart, new ViewGroup.LayoutParams(WIDTH, HEIGHT));
        // Running the main looper lays the chart out at its given size before any test measures
        // it.
        shadowOf(getMainLooper()).idle();
        mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, activity.getResources().getDisplayMetrics());
        return chart;
    }

    @After
    public void quitThread() {
        thread.quit();
    }

    /** Lets the chart thread handle what was sent, then the screen what it posted back. */
    private void settle() {
        // The chart thread goes first because what it handles is posted back to the main looper,
        // which the second call then drains.
        shadowOf(thread.getLooper()).idle();
        shadowOf(getMainLooper()).idle();
    }

    /** One tick of the chart's 150 ms refresh. */
    private void tick() {
        // Advancing the chart thread's clock by 150 ms lets one scheduled refresh run, and the
        // main looper then applies what it posted.
        shadowOf(thread.getLooper()).idleFor(Duration.ofMillis(150));
        shadowOf(getMainLooper()).idle();
    }

    private ILineDataSet shown() {
        // The chart's first child holds the plotted data, and data set 0 is the one the samples go
        // into.
        return ((RealTimeChart) chart.getChildAt(0)).getLineData().getDataSetByIndex(0);
    }

    private static List<Double> samples(int count, double value) {
        return new ArrayList<>(Collections.nCopies(count, value));
    }

    /** 25 mm/s at 250 samples/s: 10 samples a millimetre of width; 10 mm a unit of height. */
    private float window(float speed) {
        // Worked example: if one millimetre were 6 px, the 300 px width would be 50 mm, and 25
        // mm/s would give 10 × 50 = 500 samples; at 50 mm/s it would be 250.
        return 250f / speed * (WIDTH / mm);
    }

    @Test
    public void liveSamplesFollowTheNewestUntilStopped() {
        show(null);
        chart.start();
        // 200 samples more than one window holds, so the view has to scroll to keep the newest
        // sample in sight.
        int count = (int) window(25) + 200;
        for (int i = 0; i < count; i++) {
            chart.addEntry((float) Math.sin(i / 10.0));
        }
        settle();
        tick();
        assertEquals(count, shown().getEntryCount());
        // the last window shows, with the newest sample at its right edge
        assertEquals((int) (count - 1 - window(25)), chart.getMinVisibleIndex());
        // Default scale is 10 mm per unit, centred on zero: the HEIGHT/mm millimetres of height
        // span HEIGHT/mm/10 units, half above zero and half below.
        assertEquals(HEIGHT / mm / 20, chart.getAxisMaxValue(), 1e-4f);
        assertEquals(-HEIGHT / mm / 20, chart.getAxisMinValue(), 1e-4f);

        for (int i = 0; i < 100; i++) {
            chart.addEntry(0.5f);
        }
        settle();
        tick();
        // 100 more samples move the first visible index on by 100.
        assertEquals((int) (count + 99 - window(25)), chart.getMinVisibleIndex());

        chart.stop();
        settle();
        // A sample added after stop() is expected not to reach the plotted data, so the count
        // stays at count + 100.
        chart.addEntry(1f);
        settle();
        tick();
        assertEquals(count + 100, shown().getEntryCount());
    }

    @Test
    public void gainAndSpeedScaleTheRangeAndTheWindow() {
        show(null);
        chart.postEntries(samples((int) window(25) * 2, 0.1));
        settle();
        // Expected ranges show the effect of the arguments: 20 doubles the millimetres per unit,
        // halving the range to HEIGHT/mm/40, and 50 mm/s halves the window.
        chart.setRateAndSpeed(20, 50);
        settle();
        assertEquals(HEIGHT / mm / 40, chart.getAxisMaxValue(), 1e-4f);
        chart.resetChart();
        int count = (int) window(25) * 2;
        // After resetChart, the same 2 × window(25) samples are expected to end at the right edge
        // of the shorter window(50).
        assertEquals((int) (count - 1 - window(50)), chart.getMinVisibleIndex());

        // Rate 5 means 5 mm per unit, so half the range is HEIGHT/mm/10, and the mid value moves
        // the centre from 0 to 1.
        chart.setChartRate(5);
        chart.setMidValue(1f);
        settle();
        assertEquals(1f + HEIGHT / mm / 10, chart.getAxisMaxValue(), 1e-4f);
        assertEquals(1f - HEIGHT / mm / 10, chart.getAxisMinValue(), 1e-4f);
    }

    @Test
    public void recordsReplaceEachOtherAndOutOfRangeValuesStayInside() {
        show(null);
        // With cut-over on, values beyond the range are expected to be pulled inside it. With
        // clear-before-add on, each posted record replaces the previous one, so only the second
        // record's 3 samples remain.
        chart.setCutOverValues(true);
        chart.setClearBeforeAddEntry(true);
        chart.postEntries(samples(500, 0.0));
        List<Double> record = new ArrayList<>(List.of(100.0, -100.0, 0.25));
        chart.postEntries(record);
        settle();

        assertEquals(3, shown().getEntryCount());
        float range = HEIGHT / mm / 10;
        // Expected limit is half the range less 6 px in value units (range/HEIGHT per pixel). For
        // a range of 3 units: 1.5 - 6/200 × 3 = 1.41.
        float inside = range / 2 - 6f / HEIGHT * range;
        assertEquals(inside, shown().getEntryForIndex(0).getY(), 1e-4f);
        assertEquals(-inside, shown().getEntryForIndex(1).getY(), 1e-4f);
        assertEquals(0.25f, shown().getEntryForIndex(2).getY(), 1e-6f);
        // The replacing record starts again at x = 0.
        assertEquals(0f, shown().getEntryForIndex(0).getX(), 0f);

        chart.clearData();
        settle();
        assertTrue(chart.isChartEmpty());
    }

    @Test
    public void scrollScreenModeBringsTheLastScreenToTheStart() {
        show(Robolectric.buildAttributeSet().addAttribute(R.attr.drawType, "1").build());
        // One screen of samples at 25 mm/s, rounded to the nearest whole sample.
        int screen = (int) (window(25) + 0.5f);
        List<Double> values = new ArrayList<>();
        for (int i = 0; i < screen * 2; i++) {
            values.add((double) i);
        }
        chart.postEntries(values);
        settle();
        // In drawType 1, the reset is expected to keep only the last screen, values screen to
        // 2·screen−1, with the view starting at index 0.
        chart.resetChart();

        assertEquals(screen, shown().getEntryCount());
        assertEquals(screen, shown().getEntryForIndex(0).getY(), 0f);
        assertEquals(screen * 2 - 1, shown().getEntryForIndex(screen - 1).getY(), 0f);
        assertEquals(0, chart.getMinVisibleIndex());
    }

    @Test
    public void tenMinutesOfSamplesAreCleared() {
        show(null);
        // 150 000 samples at 250 per second is 600 s, ten minutes of data.
        chart.postEntries(samples(150000, 0.0));
        chart.start();
        settle();
        assertFalse(chart.isChartEmpty());
        // After one refresh tick, the chart is expected to have dropped them all.
        tick();
        settle();
        assertTrue(chart.isChartEmpty());
    }
}
