/*
 * Holds per-recording quality counts that Gson maps to the JSON keys probe, rPeaksNum,
 * noisyPercent, noisySection and lostPackage.
 */
package com.normezo.mdmedical.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;

public class AdditionalInfo {
    private static final String RPEAKS_NUM = "rPeaksNum";
    private static final String NOISY_PERCENT = "noisyPercent";
    private static final String NOISY_SECTION = "noisySection";
    private static final String LOST_PACKAGE = "lostPackage";

    private static final String PROBE_GROUP = "probe";

    @Expose
    @SerializedName(PROBE_GROUP)
    public String mProbeGroup;

    /**
     * Three counts start at -1 and the lost-package count at 0, so an object that was never filled
     * serialises with those values.
     */
    @Expose
    @SerializedName(RPEAKS_NUM)
    public int rPeaksNum = -1;

    @Expose
    @SerializedName(NOISY_PERCENT)
    public int mNoisyPercent = -1;

    @Expose
    @SerializedName(NOISY_SECTION)
    public int mNoisySection = -1;

    @Expose
    @SerializedName(LOST_PACKAGE)
    public int mLostPackage = 0;

    @Override
    public String toString() {
        // A plain Gson instance ignores @Expose, so every instance field is printed, and a null
        // mProbeGroup is left out of the JSON.
        return "AdditionalInfo[" + (new Gson().toJson(this)) + "]";
    }
}
