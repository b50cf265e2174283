/*
 * Holds peak positions and smoothed data, both starting as empty arrays rather than null, with
 * getters only.
 */
package com.normezo.algo.healthcare;

public class SmoothResult {
    private int[] mRPeaksPosition = new int[0];
    private float[] mSmoothedData = new float[0];

    public int[] getRPeaksPosition() {
        return mRPeaksPosition;
    }

    public float[] getSmoothedData() {
        return mSmoothedData;
    }

}
