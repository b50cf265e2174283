package com.normezo.mdmedical.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Unit choice for each measure, with 0 as the default for all three. Each field carries its own
 * SerializedName key: distance, weight, height.
 */
public class Unit implements Serializable {

    // 距离单位：0-公制(默认) 1-英制
    
    public final static String UNIT_DISTANCE = "unit_distance";
    // 体重单位：0-公制(默认) 1-英制
    public final static String UNIT_WEIGHT = "unit_weight";
    
    // 身高单位：0-公制(默认) 1-英制
    public final static String UNIT_HEIGHT = "unit_height";

    @SerializedName("distance")
    private int mDistanceUnit = 0;
    @SerializedName("weight")
    private int mWeightUnit = 0;
    @SerializedName("height")
    private int mHeightUnit = 0;

    public Unit() {
    }

    /**
     * Values are stored unchecked. Weight and height also have a code 2 (JIN, IN), beyond the 0/1
     * listed above.
     */
    public Unit(int distanceUnit, int weightUnit, int heightUnit) {
        mDistanceUnit = distanceUnit;
        mWeightUnit = weightUnit;
        mHeightUnit = heightUnit;
    }

    public int getDistanceUnit() {
        return mDistanceUnit;
    }

    public int getHeightUnit() {
        return mHeightUnit;
    }

    public int getWeightUnit() {
        return mWeightUnit;
    }

    /**
     * Compares all three units field by field; null gives false. equals is not overridden, so
     * collections compare by identity.
     */
    public boolean isEqual(Unit other) {
        if (other == null) {
            return false;
        }
        return mDistanceUnit == other.getDistanceUnit() &&
                mWeightUnit == other.getWeightUnit() &&
                mHeightUnit == other.getHeightUnit();
    }

    public void setDistanceUnit(int distanceUnit) {
        mDistanceUnit = distanceUnit;
    }

    public void setHeightUnit(int heightUnit) {
        mHeightUnit = heightUnit;
    }

    public void setWeightUnit(int weightUnit) {
        mWeightUnit = weightUnit;
    }

    //distance,weight,height：
    //0 -- Metric System
    //1 -- British System

    /**
     * 距离单位  千米
     */
    public static final int KM = 0;
    /**
     * 距离单位  英里
     */
    public static final int MI = 1;
    /**
     * 体重单位  千克
     */
    public static final int KG = 0;
    /**
     * 体重单位  磅
     */
    public static final int LB = 1;
    /**
     * 体重单位  斤
     */
    public static final int JIN = 2;
    /**
     * 身高单位  厘米
     */
    public static final int CM = 0;
    /**
     * 身高单位  英尺
     */
    public static final int FT = 1;
    /**
     * 身高单位  英寸
     */
    public static final int IN = 2;
}
