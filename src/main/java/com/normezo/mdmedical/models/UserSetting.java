/*
 * Defines the string keys for each user setting item and the wear-position values, and holds one
 * user's unit choice, device settings and last log-on phone for serialization. Instances start
 * with all three fields null, through createNew or the default constructor. Device settings can be
 * set directly or built from a JSON object.
 */
package com.normezo.mdmedical.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Holds the ITEM_* setting keys and the wearing-way values. Also holds the user's unit, device
 * settings and last log-on phone, under the SerializedName keys unit, deviceSettings and lastlogonphone.
 */
public class UserSetting implements Serializable {
    /**
     * 用户个人信息
     */
    public static final String ITEM_USER_PROFILE = "normezo.amazfit.mdmedical.user.profile";
    /**
     * 生活习惯
     */
    public static final String ITEM_LIVING_HABIT = "normezo.amazfit.mdmedical.user.profile.habits";
    /**
     * 个人生物识别数据
     */
    public static final String ITEM_BIOID = "normezo.amazfit.mdmedical.user.settings.bioid";

    public static final String ITEM_DATA_STATISTICS = "normezo.amazfit.mdmedical.data.statistics";
    /**
     * Fagerstrom尼古丁依赖性测试量表
     */
    public static final String ITEM_LIVING_HABIT_FTND = "normezo.amazfit.mdmedical.user.profile.habits.ftnd";
    /**
     * 目标
     */
    public static final String ITEM_GOAL = "normezo.amazfit.mdmedical.user.goal";
    /**
     * 单位
     */
    public static final String ITEM_UNIT = "normezo.amazfit.mdmedical.user.unit";

    public static final String ITEM_ALARM_SETTING = "normezo.amazfit.mdmedical.alarmsetting";

    public static final String ITEM_WEARING_WAY = "normezo.amazfit.mdmedical.wearing.way";

    /**
     * Wear-position values as plain strings; nothing in this class checks that a stored value is
     * one of them.
     */
    public final static String WEAR_WAY_RIGHT_HAND = "RIGHT_HAND";
    public final static String WEAR_WAY_LEFT_HAND = "LEFT_HAND";
    public final static String WEAR_WAY_CHEST = "CHEST";
    public final static String WEAR_WAY_NECKLACE = "NECK";

    public final static String ITEM_LAST_LOG_ON_PHONE = "normezo.amazfit.mdmedical.settings.lastlogonphone";

    public final static String ITEM_MEDICAL_CARD = "normezo.amazfit.mdmedical.settings.user.medicalcard";

    public static final String ITEM_USER_URL_VERSION_PRIVACY = "normezo.amazfit.mdmedical.user.version.privacy";
    public static final String ITEM_USER_URL_VERSION_AGREEMENT = "normezo.amazfit.mdmedical.user.version.agreement";

    public static final String ITEM_CALL_NOTIFY_TIME = "normezo.amazfit.mdmedical.call.notifytime";

    //设备相关设置项
    @SerializedName("unit")
    private Unit unit;
    @SerializedName("deviceSettings")
    private DeviceSettings deviceSettings;
    @SerializedName("lastlogonphone")
    private String lastLogOnPhone;

    /**
     * Returns a fresh instance whose unit, deviceSettings and lastLogOnPhone are all null.
     */
    public static UserSetting createNew() {
        return new UserSetting();
    }

    public DeviceSettings getDeviceSettings() {
        return deviceSettings;
    }

    public String getLastLogOnPhone() {
        return lastLogOnPhone;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setDeviceSettings(DeviceSettings deviceSettings) {
        this.deviceSettings = deviceSettings;
    }

    /**
     * Builds a new DeviceSettings, fills it through its fromJson and then stores it, so any
     * earlier device settings object is replaced rather than merged into.
     */
    public void setDeviceSettings(JSONObject settingsObj) {
        DeviceSettings deviceSettings = new DeviceSettings();
        deviceSettings.fromJson(settingsObj);
        this.deviceSettings = deviceSettings;
    }

    public void setLastLogOnPhone(String lastLogOnPhone) {
        this.lastLogOnPhone = lastLogOnPhone;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    /**
     * Prints only deviceSettings and unit; lastLogOnPhone is left out.
     */
    @Override
    public String toString() {
        return "UserSetting{" +
                "deviceSettings=" + deviceSettings +
                ", unit=" + unit +
                '}';
    }
}
