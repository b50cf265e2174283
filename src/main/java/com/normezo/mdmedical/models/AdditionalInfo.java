package com.normezo.mdmedical.models;

import com.c.a.a.a_2;
import com.c.a.a.c_2;
import com.c.a.f_2;

public class AdditionalInfo {
    private static final String RPEAKS_NUM = "rPeaksNum";
    private static final String NOISY_PERCENT = "noisyPercent";
    private static final String NOISY_SECTION = "noisySection";
    private static final String LOST_PACKAGE = "lostPackage";

    private static final String PROBE_GROUP = "probe";

    @a_2
    @c_2(a = PROBE_GROUP)
    public String mProbeGroup;

    /**
     * Counts start at -1 so an unset value differs from a real zero. mLostPackage starts at 0
     * instead.
     */
    @a_2
    @c_2(a = RPEAKS_NUM)
    public int rPeaksNum = -1;

    @a_2
    @c_2(a = NOISY_PERCENT)
    public int mNoisyPercent = -1;

    @a_2
    @c_2(a = NOISY_SECTION)
    public int mNoisySection = -1;

    @a_2
    @c_2(a = LOST_PACKAGE)
    public int mLostPackage = 0;

    @Override
    public String toString() {
        return "AdditionalInfo[" + (new f_2().a(this)) + "]";
    }
}
