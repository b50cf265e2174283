/*
 * Shared constants for measurement limits, defaults, HTTP settings and locale tags, plus two
 * helpers that turn a numeric result type into a localized title and shorten a device identifier.
 */
package com.normezo.mdmedical.utils;

import android.content.res.Resources;
import android.text.TextUtils;

import com.normezo.mdmedical.R;

import java.util.Locale;

import okhttp3.MediaType;

public class BioIdUtils {
    public static final Integer MAX_DELAY_MS = 500;
    public static final Integer DEFAULT_DELAY_MS = 1000;
    public static final Integer TWO_MINUTES_MS = 2 * 60 * 1000;

    public static String receiveFlag = "receive_flag";
    public static String sensorCurrency = "sensor_currency";
    public static int INVALID_VALUE = -1;
    public static int DEFAULT_WEIGHT = 87;
    public static int DEFAULT_BIRTH_YEAR = 1980;
    public static int MIN_BIRTH_YEAR = 1930;
    public static int DEFAULT_SAMPLE_LIMIT = 6;
    public static int MAX_HEIGHT_CM = 250;
    public static int MIN_HEART_RATE = 40;
    public static int MAX_HEART_RATE = 140;
    public static int MAX_SYSTOLIC = 180;
    public static int MIN_SYSTOLIC = 50;
    public static int MAX_DIASTOLIC = 150;
    /**
     * OkHttp media type for JSON with UTF-8, parsed once when the class loads.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static int HTTP_TIMEOUT_MS = 30 * 1000;
    public static int REQUEST_INTERVAL_MS = 1000;

    /**
     * Both tags are computed during class initialization, so LocaleUtils is loaded whenever this
     * class is first used.
     */
    public static final String LOCALE_TAG_US = LocaleUtils.localeToTag(Locale.US);
    public static final String LOCALE_TAG_CN = LocaleUtils.localeToTag(Locale.CHINA);

    public static String getResultTitle(Resources resources, int resultType) {
        String title = "";

        // Types 0 to 3 map to mismatched, matched, bad file and bad ECG data; any other value
        // falls through and returns the empty string.
        switch (resultType) {
            case 0:
                title = resources.getString(R.string.title_mismatched);
                break;
            case 1:
                title = resources.getString(R.string.title_matched);
                break;
            case 2:
                title = resources.getString(R.string.msg_bioid_bad_file);
                break;
            case 3:
                title = resources.getString(R.string.msg_bioid_bad_ecg_data);
                break;
        }

        return title;
    }

    public static String getDeviceIdSuffix(String deviceId) {
        String suffix = "";

        if (!TextUtils.isEmpty(deviceId)) {
            // Keeps the last five characters and strips colons, so an id ending in "12:34" yields
            // "1234"; an id shorter than five characters makes substring throw
            // StringIndexOutOfBoundsException.
            suffix = deviceId.substring(deviceId.length() - 5).replace(":", "");
        }

        return suffix;
    }
}
