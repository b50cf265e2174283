/*
 * Analyses an ECG recording stored as floats in a file. Samples are scaled with the device's A/B
 * calibration values and fed to a new HealthCare analyser configured from the user's profile. The
 * resulting heart rate, HRV, noise, risk and cardiac values are copied into the
 * ResultDataRequest's health record and the DataCollection, with reference scales from
 * AgeGroupTables for the user's gender and age. Callers get the single instance from getInstance;
 * analyzeHealth runs one call at a time on it and builds its own analyser for each recording,
 * while the analyser made in the constructor is only handed out by getHealthCare.
 */
package com.normezo.mdmedical.sensor;

import com.normezo.algo.healthcare.HealthCare;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.BirthdayUtils;
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.mdmedical.web.model.ResultDataRequest;
import com.normezo.mdmedical.web.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class HealthcareManager {
    /**
     * Created once in the constructor; analyzeHealth never touches it, so it is reachable only
     * through getHealthCare.
     */
    HealthCare healthCare = null;

    private HealthcareManager() {
        // The field initialiser has already set null, so this branch runs on every construction
        // and builds the analyser with 250, the same value analyzeHealth passes.
        if (healthCare == null)
            healthCare = new HealthCare(250);
    }

    /**
     * Subtracts offset b and divides by scale a in float arithmetic, so a zero scale gives
     * infinity or NaN instead of throwing. Example: value 1500, b 500, a 1000 gives 1.0.
     */
    private float normalize(float value, long b, long a) {
        return (value - b) / a;
    }

    /**
     * 单例模式
     */
    private static volatile HealthcareManager instance;

    /**
     * The whole method is synchronized on the class, so concurrent first calls still end up
     * sharing one instance.
     */
    public static synchronized HealthcareManager getInstance() {
        if (instance == null) {
            synchronized (HealthcareManager.class) {//保持只有一个线程可以访问该类
                instance = new HealthcareManager();
            }
        }
        return instance;
    }

    /**
     * Convert ECG uv data to mV data.
     *
     * @param rawEcg Raw ECG uv data.
     * @return Normalized ECG uv data.
     */
    private float[] toMillivolts(List<Float> rawEcg) {

        // A null return tells analyzeHealth there is nothing to analyse, and the result objects
        // are then left untouched.
        if (rawEcg == null || rawEcg.size() == 0) {
            AppLogger.logInfo("HealthcareManager", "normalizedUvData empty ecg raw data");
            return null;
        }


        // The device's A and B calibration values are cast to int, so any fractional part is
        // dropped before scaling.
        int a = (int) DeviceManager.getInstance().getAbValue().mAValue;
        int b = (int) DeviceManager.getInstance().getAbValue().mBValue;

        // 最多处理 75000 个采样点
        int rawEcgArraySize = rawEcg.size();
        // Longer recordings keep only their first 75000 samples; the remainder is ignored.
        if (rawEcgArraySize > 75000) {
            rawEcgArraySize = 75000;
        }

        float[] normalizedUvData = new float[rawEcgArraySize];
        for (int index = 0; index < rawEcgArraySize; index++) {
            // Each sample becomes (raw - b) / a * 1000; with b = 0 and a = 1000, a reading of 2
            // gives 2.0.
            normalizedUvData[index] = normalize(rawEcg.get(index), b, a) * 1000;
        }

        return normalizedUvData;
    }

    /**
     * 生成心率、风险值、疲劳度
     */
    public void analyzeHealth(String filePath, UserProfile userProfile, ResultDataRequest resultDataRequest, DataCollection dataCollection) {
        // Serialises analyses on the singleton so two recordings never write results at the same
        // time.
        synchronized (this) {
            // Both health holders must exist up front because every later read goes through
            // getHealthInfo() and every result through getHealth(); a null userProfile or
            // resultDataRequest itself throws NullPointerException on this line.
            if (userProfile.getHealthInfo() == null || resultDataRequest.getHealth() == null) {
                throw new IllegalArgumentException("getHealthRecord params can not be null");
            } else {
                AppLogger.logDebug("HealthcareManager", "getHealthRecord, t=" + Thread.currentThread().getName());

                List<Float> ecg = FileUtils.readFloatDataFromFile(filePath);

                float[] normalizedEcgData = toMillivolts(ecg);  //toMilliVolts
                if (normalizedEcgData != null) {
                    int sbp_max = userProfile.getHealthInfo().getBpsys();   //收缩压最大值
                    int sbp_min = userProfile.getHealthInfo().getBpsys();   //收缩压最小值

                    int[] smoothedRPeaks = null;
                    int noiseLevel;
                    float heartrateVar = 0;
                    int[] noisySection = null;
                    int idx = 0;

                    // A new analyser is built for every recording, separate from the field
                    // instance, and configured here before peak detection runs.
                    HealthCare hc = new HealthCare(250);
                    hc.initFilter(true);

                    hc.setSaturatedVoltage(5.07f);

                    boolean gender_ = userProfile.getGender() == 0;
                    boolean ht_ = userProfile.getHealthInfo().getHtn() == 1;
                    boolean diabetes_ = userProfile.getHealthInfo().getDiab() == 1;
                    boolean smoke_ = userProfile.getHealthInfo().getSmk() == 1;
                    double age_ = com.normezo.mdmedical.utils.BirthdayUtils.getCurrentAge(userProfile.getBirthday());
                    int heartrate_ = 0;
                    double temperature__ = 0;
                    // 设置心血管风险参数
                    if (sbp_max < 0) sbp_max = 0;
                    if (sbp_min < 0) sbp_min = 0;


                    // Gender is passed as true when getGender() is 0, and hypertension, diabetes
                    // and smoking are true only when the profile stores 1. Heart rate and
                    // temperature go in as 0, and both pressures have been clamped to at least 0.
                    hc.SetHealthParameter(gender_, ht_, diabetes_,
                            smoke_, age_, sbp_max, sbp_min,
                            userProfile.getHealthInfo().getTotCol(), userProfile.getHealthInfo().getHdlCol(),
                            userProfile.getHeight(), userProfile.getWeight(), heartrate_, temperature__);

                    //设置心脏功能参数
                    double LF_ = 0;
                    // The fatigue inputs are fed as zero; the LF and HF values reported later come
                    // from GetCardiacMeasure instead.
                    double HF_ = 0;

                    //设置疲劳参数
                    hc.SetFatigueParameter(LF_, HF_);

                    // Peak detection runs first; the noise, average heart rate and RMSSD getters
                    // below are read after it.
                    smoothedRPeaks = hc.getRPeaksWithSmooth(normalizedEcgData); //smoothRR
                    noiseLevel = hc.getNoisePercent(); //得到噪声等级
                    noisySection = hc.getNoisePosition(); //得到噪声段位置列表
                    idx = hc.getAverageHR(); //更新心率值
                    heartrateVar = hc.getHRVRmssd(); // 更新心率变异

                    //save data
                    dataCollection.realmSet$noisyPercent(noiseLevel); // 噪声水平
                    // Only counts are stored, the number of noisy segments and of R peaks, with -1
                    // marking a null array rather than an empty one.
                    dataCollection.realmSet$noisySection((noisySection != null ? noisySection.length : -1)); // 噪声段位置
                    dataCollection.realmSet$rrPeaks((smoothedRPeaks != null ? smoothedRPeaks.length : -1));

                    double[] healthValue = hc.GetHealthMeasure();
                    // Results are used only when exactly six values come back: indexes 2, 3 and 4
                    // feed the revised risk, standard risk and heart score, and the other indexes
                    // are not read.
                    if (healthValue != null && healthValue.length == 6) {
                        resultDataRequest.getHealth().setCvdRiskRev((float) healthValue[2]);

                        // The value is read back after the float cast, and a NaN or infinite risk
                        // is replaced by 0 so a finite number is sent on.
                        Float cvdRiskRev = resultDataRequest.getHealth().getCvdRiskRev();
                        //保护
                        if (cvdRiskRev.isNaN() || cvdRiskRev.isInfinite()) {
                            resultDataRequest.getHealth().setCvdRiskRev(0f);
                        }

                        resultDataRequest.getHealth().setStdCvdRisk((float) healthValue[3]);
                        // The cast truncates toward zero, so a score of 72.9 is stored as 72.
                        resultDataRequest.getHealth().setHeartScore((int) healthValue[4]);
                    }

                    //数据长度不小于58500时才计算心功能等级
                    if (normalizedEcgData.length >= 58500L) {
                        //压力、疲劳度指标等级
                        double[] pressLevelValue = hc.GetCardiacMeasure();
                        // This block runs only for at least 58500 scaled samples and exactly seven
                        // values. Index mapping: 0 strength, 1 heart age, 2 risk, 3 ANS type, 4
                        // LF, 5 HF, 6 TP.
                        if (pressLevelValue != null && pressLevelValue.length == 7) {
                            resultDataRequest.getHealth().setAnsType((int) pressLevelValue[3]);
                            resultDataRequest.getHealth().setCardiacRisk((int) pressLevelValue[2]);
                            resultDataRequest.getHealth().setCardiacStrength(pressLevelValue[0]);
                            resultDataRequest.getHealth().setHeartAge((int) pressLevelValue[1]);
                            resultDataRequest.getHealth().setLf(pressLevelValue[4]);
                            resultDataRequest.getHealth().setHf(pressLevelValue[5]);
                            resultDataRequest.getHealth().setTp(pressLevelValue[6]);

                            // Each reference array is copied into a boxed list; a null table
                            // yields an empty list rather than null, so the scale is set whenever
                            // this branch runs.
                            float[] cardiacStrengthGradingValue = AgeGroupTables.getReferenceFloats(userProfile.getGender(), BirthdayUtils.getCurrentAge(userProfile.getBirthday()));
                            List<Float> cardiacStrengthGrading = new ArrayList<>();
                            if (cardiacStrengthGradingValue != null) {
                                for (float cardiacStrengthGradingItem : cardiacStrengthGradingValue) {
                                    cardiacStrengthGrading.add(cardiacStrengthGradingItem);
                                }
                            }
                            resultDataRequest.getHealth().setCardiacStrengthScale(cardiacStrengthGrading);

                            int[] cardiacRiskGradingValue = AgeGroupTables.getAgeGroups(userProfile.getGender(), BirthdayUtils.getCurrentAge(userProfile.getBirthday()));
                            List<Integer> cardiacRiskGrading = new ArrayList<>();
                            if (cardiacRiskGradingValue != null) {
                                for (int cardiacRiskGradingItem : cardiacRiskGradingValue) {
                                    cardiacRiskGrading.add(cardiacRiskGradingItem);
                                }
                            }
                            resultDataRequest.getHealth().setCardiacRiskScale(cardiacRiskGrading);
                        }
                    }

                    // 保存疲劳度、心率
                    resultDataRequest.getHealth().setFatigue(heartrateVar);
                    // This heart rate, the RMSSD value set just above as fatigue, and the fatigue
                    // scale below are written for every analysed recording, including those too
                    // short for the cardiac block.
                    resultDataRequest.getHealth().setHeartRate(idx);

                    int[] fatigueGradingValue = AgeGroupTables.getReferenceInts(userProfile.getGender(), BirthdayUtils.getCurrentAge(userProfile.getBirthday()));
                    List<Integer> fatigueGrading = new ArrayList<>();
                    if (fatigueGradingValue != null) {
                        for (int fatigueGradingItem : fatigueGradingValue) {
                            fatigueGrading.add(fatigueGradingItem);
                        }
                    }
                    resultDataRequest.getHealth().setFatigueScale(fatigueGrading);

                    // Frees the per-call analyser once all results are copied out; hc is not read
                    // afterwards.
                    hc.releaseMemory();

                    AppLogger.logDebug("HealthcareManager", "ecg:" + resultDataRequest);

                }
            }
        }

    }

    /**
     * @return 手机端算法生成器
     */
    public HealthCare getHealthCare() {

        // Returns the constructor's analyser, never the per-call one used by analyzeHealth.
        return healthCare;
    }

}
