/*
 * Holds a device id, its id type and a model string. The class defines four android_* constants
 * for the model. Unlike the other classes here it has no @SerializedName annotations, so any Gson
 * use would see the Java names deviceModel, deviceid and deviceidType.
 */
package com.normezo.passport.entity;

import java.io.Serializable;

public class Device implements Serializable {

    public static final String ANDROID_PAD_MODEL = "android_pad";
    public static final String ANDROID_PHONE_MODEL = "android_phone";
    public static final String ANDROID_TV_MODEL = "android_tv";
    public static final String ANDROID_WATCH_MODEL = "android_watch";

    /**
     * Defaults to android_phone, so a Device never given a model reports the phone value.
     * setDeviceModel accepts any string, including null or values outside the four constants.
     */
    private String deviceModel = ANDROID_PHONE_MODEL;
    private String deviceid;
    private String deviceidType;

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getDeviceidType() {
        return deviceidType;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setDeviceidType(String deviceidType) {
        this.deviceidType = deviceidType;
    }
}
