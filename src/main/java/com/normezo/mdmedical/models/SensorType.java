/*
 * Names each sensor kind by a short string constant; the class has no state, a private constructor
 * and INSTANCE as its only instance.
 */
package com.normezo.mdmedical.models;

public final class SensorType {
    public static final SensorType INSTANCE = new SensorType();
    
    private SensorType() {
    }

    /**
     * 加速度传感器
     */
    public static final String SENSOR_ACC = "ACC";
    /**
     * 心率传感器
     */
    public static final String SENSOR_PPG = "PPG";
    /**
     * 心电
     */
    public static final String SENSOR_ECG = "ECG";
    /**
     * 陀螺仪
     */
    public static final String SENSOR_G = "GYRO";
    /**
     * 磁力计
     */
    public static final String SENSOR_M = "MAGN";
    /**
     * GPS
     */
    public static final String SENSOR_GPS = "GPS";
    /**
     * 气压计
     */
    public static final String SENSOR_BAR = "BAR";
}
