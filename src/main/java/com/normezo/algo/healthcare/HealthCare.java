/*
 * Wraps a native health-signal library in one Java class whose methods are almost all native, so
 * each call runs code from the HealthCare library. The constructor first passes the sample rate to
 * the native side. After that the instance serves smoothing, peak and noise queries, identity
 * matching, heart-rate variability and health scoring. The only Java logic is getHRV, which chains
 * two native calls, and setScore, which forwards to a private native method.
 */
package com.normezo.algo.healthcare;

public class HealthCare {
    static {
        // Runs once, when the class is first initialised; if the library cannot be found, the
        // UnsatisfiedLinkError aborts class initialisation and no instance can be created.
        System.loadLibrary("HealthCare");
    }

    /**
     * Private, so only the constructor reaches it, passing this instance's sample rate to the
     * native side.
     */
    private native void initialise(int sampleRate);

    public native void dispose();

    public native String getVersion();

    public native double[] getReport();

    public native long[] getNoiseTimePeriod();

    public native int[] getNoisePosition();

    public native int getNoisePercent();

    public native int getAverageHR();

    public native int getCurrentHR();

    public native int getHR();

    public native float getQuality();

    public native float[] smoothHis(float[] data);

    public native ProcessResult bioIdPreProcess(float[] data);

    public native ProcessResult bioIdPreProcessWithResult(SmoothResult smoothResult);

    public native int bioIdMatch(float[] featureVectors);

    public native int bioIdMatchWithResult(SmoothResult smoothResult);

    public native void releaseMemory();

    public native float[] smoothForDoctor(float[] data);

    public native void initFilter(boolean isOnBodyFilter);

    public native float[] smoothWithModel(float[] data, float[] templateData);

    public native SmoothResult smoothHisWithRPeaks(float[] data);

    public native int[] getRPeaksWithSmooth(float[] data);

    public native float smooth(float data);

    public native float[] buildEnrolledModel(float[] templateData, boolean mInitialized);

    public native int addModel(float[] model);

    public native void setFRcoef(float highFr, float lowFr);

    public native void setSaturatedVoltage(double saturatedVoltage);

    /**
     * Fetches the RMSSD value and feeds it straight into getHRVScore, so the result is that native
     * score; nothing is cached, and each call asks the native side again.
     */
    public int getHRV() {
        float hrvDelta = getHRVRmssd();
        return getHRVScore(hrvDelta);
    }

    public native int getHRVScore(float hrvDelta);

    public native float getHRVRmssd();

    private native float getLnRMSSD();

    private native int get_RTFilter_State();

    /**
     * Not a Throwable, just a holder for one mutable flag; as a non-static inner class, each
     * instance needs an enclosing HealthCare.
     */
    public class ECGException {
        public boolean BIOID_SIGNAL_QUALITY;

        public ECGException(boolean value) {
            BIOID_SIGNAL_QUALITY = value;
        }
    }

    /**
     * Starts false; its type matches the last parameter of BioID_DataAPI, so this shared holder
     * can be passed there.
     */
    public ECGException ecg_flag = new ECGException(false);

    public native boolean BioID_DataAPI(double[] featureVector, double[] model, String UID, String logStr, ECGException ecg_quality);

    public native void Init_RTFilter();

    /**
     * Calls initialise before returning, so each instance has sent its sample rate to the native
     * side before any other method runs on it.
     */
    public HealthCare(int sampleRate) {
        initialise(sampleRate);
    }

    private long nativeHandle;

    public native void PCdetector();

    /**
     * STSB detector
     */
    public native void STSBdetector();


    public native void AFibdetector(String modelPath);

    public native double[] getSTSBinfo();

    public native double getAFibProb();

    public native int[] getPACts();

    public native int[] getPVCts();

    public native void LoadECG(double[] ecg);

    public native double[] GetScore();

    public native double[] GetCardiacMeasure();

    public native double[] GetHealthMeasure();

    public native double[] GetHealthRec();

    public native void SetHealthParameter(boolean do_calc_stress, boolean do_calc_fat_liver, boolean do_calc_fat_belly, boolean do_calc_vasc_age, double stress_th, int fat_belly_hab_wnd, int cap_age_hab_wnd,
                                          double vasc_age_FL, double vasc_age_ratio_FL, double vasc_age_ST,
                                          double vasc_age_ratio_ST, int atrophy_wnd, double fat_liver_th);

    public native void SetFatigueParameter(double BFI_HF_th, double BFI_LF_th);

    public native double GetFatigue();

    public native double[] BPChange(double[] systolic_change, double[] diastolic_change);

    public native double[][] GetFullEvaluation();

    public native int[] GetHealthWeights();

    public native int[] GetThreshs();

    public native int[] GetHealthScore();

    public native void SetHealthScore(boolean norm, double w_av, double w_ac, double w_fat, double w_cap,
                                      int[] idxs, double[] mins, double[] maxs,
                                      int[] cap_idxs, double[] a_mins, double[] b_mins,
                                      double[] a_maxs, double[] b_maxs,
                                      double[] m1, double[] m2, double[] b1, double[] b2, double[] b3, double[] b4, double[] b5);

    public native double[] Smooth(double[] data);

    private native void SetScore(int[] idxs, double[] cap_idxs, double[] a_mins, double[] b_mins,
                                 double[] a_maxs, double[] b_maxs, int[] cts, boolean do_mean, double coeff, int sz);

    /**
     * Passes all ten arguments unchanged and in the same order to the private native SetScore.
     */
    public void setScore(int[] idxs, double[] cap_idxs, double[] a_mins, double[] b_mins,
                         double[] a_maxs, double[] b_maxs, int[] cts, boolean do_mean, double coeff, int sz) {
        SetScore(idxs, cap_idxs, a_mins, b_mins, a_maxs, b_maxs, cts, do_mean, coeff, sz);
    }
}
