/*
 * Holds a quiet period as start and stop hour and minute, plus enable and all-day flags. It
 * converts to and from a JSON string and to a five-byte array. fromJson builds its result through
 * the range-checking constructor, so any time part the setters reject keeps the field default.
 * toByte zeroes the four time bytes while the all-day lock is in effect.
 */
package com.normezo.mdmedical.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepSilent {
    /**
     * Defaults for the no-arg constructor, kept by the other constructor when a setter rejects a
     * value: 23:00 to 9:00, disabled, with all-day set but inactive because mEnable is false.
     */
    private int mStartH = 23;
    private int mStartM = 0;
    private int mStopH = 9;
    private int mStopM = 0;
    private boolean mEnable = false;
    private boolean mAllDay = true;

    public SleepSilent() {

    }

    /**
     * The flags are stored as given, but each time part goes through its setter, so startH 30 is
     * ignored and 23 stays.
     */
    public SleepSilent(int startH, int startM, int stopH, int stopM, boolean enable, boolean allDay) {
        mEnable = enable;
        mAllDay = allDay;
        setStartH(startH);
        setStartM(startM);
        setStopH(stopH);
        setStopM(stopM);
    }

    public static SleepSilent fromJson(String json) {
        // Null or empty input returns the defaults, as does text that fails to parse.
        if (TextUtils.isEmpty(json)) {
            return new SleepSilent();
        }
        try {
            JSONObject object = new JSONObject(json);
            // Missing keys read as false or 0 here, unlike the no-arg defaults: "{}" gives 0:00 to
            // 0:00, disabled and not all-day.
            boolean enable = object.optBoolean("enable", false);
            boolean allDay = object.optBoolean("allDay", false);
            int startH = object.optInt("startH", 0);
            int startM = object.optInt("startM", 0);
            int stopH = object.optInt("stopH", 0);
            int stopM = object.optInt("stopM", 0);
            return new SleepSilent(startH, startM, stopH, stopM, enable, allDay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new SleepSilent();
    }

    public int getStartH() {
        return mStartH;
    }

    public int getStartM() {
        return mStartM;
    }

    public int getStopH() {
        return mStopH;
    }

    public int getStopM() {
        return mStopM;
    }

    /**
     * True only when both enabled and all-day; setEnable(false) turns it off while mAllDay keeps
     * its value.
     */
    public boolean isAllDayLock() {

        return mEnable && mAllDay;
    }

    public boolean isEnable() {
        return mEnable;
    }

    /**
     * Also enables the period, so setAllDayLock(false) leaves an enabled period bounded by the
     * stored times.
     */
    public void setAllDayLock(boolean allDay) {
        mEnable = true;
        mAllDay = allDay;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public void setStartH(int startH) {
        // Accepts 0 to 24 inclusive; any other value is ignored without an error, and the same
        // pattern holds for the other three setters.
        if (startH >= 0 && startH <= 24) {
            mStartH = startH;
        }
    }

    public void setStartM(int startM) {
        // Minutes accept 0 to 60 inclusive.
        if (startM >= 0 && startM <= 60) {
            mStartM = startM;
        }
    }

    public void setStopH(int stopH) {
        if (stopH >= 0 && stopH <= 24) {
            mStopH = stopH;
        }
    }

    public void setStopM(int stopM) {
        if (stopM >= 0 && stopM <= 60) {
            mStopM = stopM;
        }
    }

    public byte[] toByte() {
        // Byte order is start hour, start minute, stop hour, stop minute, enable flag. Enabled
        // with all-day gives {0,0,0,0,1}; enabled 23:00 to 9:00 without all-day gives
        // {23,0,9,0,1}; a disabled period still sends its times with a final 0.
        return new byte[]{(byte) (isAllDayLock() ? 0 : getStartH()),
                (byte) (isAllDayLock() ? 0 : getStartM()),
                (byte) (isAllDayLock() ? 0 : getStopH()),
                (byte) (isAllDayLock() ? 0 : getStopM()),
                (byte) (isEnable() ? 1 : 0)};
    }

    public String toJsonString() {
        // Writes the same six keys that fromJson reads, so a round trip restores every field whose
        // values are in range.
        JSONObject object = new JSONObject();
        try {
            object.put("enable", mEnable);
            object.put("allDay", mAllDay);
            object.put("startH", mStartH);
            object.put("startM", mStartM);
            object.put("stopH", mStopH);
            object.put("stopM", mStopM);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    @Override
    public String toString() {
        return "SleepSilent {" + "enable=" + mEnable + ", allDay=" + mAllDay + ", startH=" + mStartH + ", startM=" + mStartM + ", stopH=" + mStopH + ", stopM=" + mStopM + "}";
    }
}
