package com.normezo.mdmedical.models;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The band settings kept on the server as user properties: sleepSilent (the screen-lock period,
 * the JSON of SleepSilent) under the property KEY_SLEEP_SILENT, which lies in the range
 * "normezo.amazfit.mdmedical.settings" that UserWebApi.getDeviceSettings reads.
 */
public class DeviceSettings implements Serializable {
    private static final String KEY_SLEEP_SILENT = "normezo.amazfit.mdmedical.settings.sleepsilent";

    public String sleepSilent;

    /** Reads the properties object that the server returns; a null or bad text changes nothing. */
    public void fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            fromJson(new JSONObject(json));
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    public void fromJson(JSONObject object) {
        if (object != null && object.has(KEY_SLEEP_SILENT)) {
            sleepSilent = object.optString(KEY_SLEEP_SILENT);
        }
    }

    /** The properties to save: {KEY_SLEEP_SILENT: sleepSilent}. */
    public JsonObject getJsonObject() {
        JsonObject object = new JsonObject();
        object.addProperty(KEY_SLEEP_SILENT, sleepSilent);
        return object;
    }
}
