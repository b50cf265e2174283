/*
 * Checks HealthCare's ECG analysis at 250 Hz on a generated 60 s recording from
 * ShadowBand.microvolts. It covers R peaks, heart rate, HRV and noise share over whole recordings,
 * the sample-by-sample Smooth filter with its live heart rate, and signals that count entirely as
 * noise.
 */
package com.normezo.algo.healthcare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.ShadowBand;

@RunWith(RobolectricTestRunner.class)
public class HealthCareTest {

    /** 60 s of the band's ECG in microvolts, with seconds 20..25 drowned in noise. */
    private static float[] recording(boolean noisy) {
        Random random = new Random(7);
        // The recording has 15000 samples; the noise covers indices 5000 to 6499, and the fixed
        // seed keeps it the same on each run.
        float[] uv = new float[60 * 250];
        for (int i = 0; i < uv.length; i++) {
            uv[i] = (float) ShadowBand.microvolts(i);
            if (noisy && i >= 20 * 250 && i < 26 * 250) {
                uv[i] += (float) (random.nextGaussian() * 900);
            }
        }
        return uv;
    }

    @Test
    public void analysesHeartRateHrvAndNoiseOfARecording() {
        HealthCare hc = new HealthCare(250);
        hc.initFilter(true);
        hc.setSaturatedVoltage(5.07);

        int[] peaks = hc.getRPeaksWithSmooth(recording(false));
        // 72 peaks in 60 s, give or take one, match an average of 72 bpm: RR intervals of 800 and
        // 866 ms average about 833 ms, and 60000 / 833 ≈ 72.
        assertEquals(72, peaks.length, 1);
        assertEquals(72, hc.getAverageHR());
        // RR alternates 800 and 866 ms: every successive difference is about 66 ms
        assertEquals(66, hc.getHRVRmssd(), 4);
        assertEquals(84, hc.getHRV());
        assertEquals(0, hc.getNoisePercent());
        assertEquals(1f, hc.getQuality(), 0);

        hc.getRPeaksWithSmooth(recording(true));
        assertEquals(10, hc.getNoisePercent());
        // Noise is reported per one-second window: the six windows starting at 5000 through 6250
        // are 6 of 60, hence 10 percent, while the heart rate stays 72.
        assertArrayEquals(new int[]{5000, 5250, 5500, 5750, 6000, 6250}, hc.getNoisePosition());
        assertEquals(72, hc.getAverageHR());
        // releaseMemory clears the results, so the average heart rate reads 0 again.
        hc.releaseMemory();
        assertEquals(0, hc.getAverageHR());
    }

    @Test
    public void liveFilterGivesMillivoltsAndHeartRate() {
        HealthCare hc = new HealthCare(250);
        hc.setFRcoef(0.67f, 40f);
        double max = 0;
        for (int i = 0; i < 2000; i++) {
            double[] out = hc.Smooth(new double[]{ShadowBand.microvolts(i)});
            // Only samples after the first 500 (2 s) count toward the peak.
            if (i > 500) {
                max = Math.max(max, out[0]);
            }
        }
        assertTrue("R wave about 1 mV, was " + max, max > 0.6 && max < 1.4);
        assertEquals(72, hc.getHR(), 2);
        // Init_RTFilter resets the live filter, and the heart rate it reports with it.
        hc.Init_RTFilter();
        assertEquals(0, hc.getHR());
    }

    @Test
    public void saturatedOrFlatSignalIsNoise() {
        HealthCare hc = new HealthCare(250);
        // A saturation level of 1.0 marks this whole recording as noise, which leaves no heart
        // rate.
        hc.setSaturatedVoltage(1.0);
        hc.getRPeaksWithSmooth(recording(false));
        assertEquals(100, hc.getNoisePercent());
        assertEquals(0, hc.getAverageHR());

        hc.setSaturatedVoltage(5.07);
        // An all-zero 30 s signal also counts as 100 percent noise.
        hc.getRPeaksWithSmooth(new float[30 * 250]);
        assertEquals(100, hc.getNoisePercent());
    }
}
