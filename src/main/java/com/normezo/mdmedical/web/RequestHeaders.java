/*
 * Builds the headers sent with calls. Each call gets a fresh map holding fixed app identifiers,
 * the device's country and time zone, language choices and a per-call id. lastCallId is the state
 * shared between calls and is guarded by the class lock.
 */
package com.normezo.mdmedical.web;

import android.text.TextUtils;

import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.LocaleUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class RequestHeaders {
    private static long lastCallId;
    private static String language;

    public static Map<String, String> commonHeaders() {
        Map<String, String> headers = new HashMap<>(10);
        headers.put("appname", appname());

        // callid increases strictly, even for calls within the same millisecond
        final long now = System.currentTimeMillis();
        final long callId;
        synchronized (RequestHeaders.class) {
            // Takes the clock time unless the last id has already reached it, and then steps by
            // one instead. A last id of 1000 with now at 1000 gives 1001, and a last id of 1001
            // with now at 1005 gives 1005. The id also keeps rising if the clock moves back.
            lastCallId = lastCallId >= now ? lastCallId + 1 : now;
            callId = lastCallId;
        }
        headers.put("callid", String.valueOf(callId));

        headers.put("country", country());
        headers.put("timezone", timezone());
        headers.put("channel", channel());
        headers.put("appplatform", appplatform());
        headers.put("cv", cv());
        headers.put("v", v());
        headers.put("lang", lang());
        headers.put("Accept-Language", acceptLanguage());
        return headers;
    }

    private static String appname() {
        return "com.normezo.mdmedical";
    }

    private static String country() {
        return Locale.getDefault().getCountry();
    }

    private static String timezone() {
        return TimeZone.getDefault().getID();
    }

    private static String channel() {
        return "dev";
    }

    private static String appplatform() {
        return "android_phone";
    }

    private static String cv() {
        return "10000300_1.0.0";
    }

    private static String v() {
        return "1.0";
    }

    private static String lang() {
        // A stored language wins; an empty or null one falls back to the locale default.
        String lang = Keeper2.getLanguage();
        return TextUtils.isEmpty(lang) ? LocaleUtils.getDefaultLanguage() : lang;
    }

    private static String acceptLanguage() {
        // format: en-US or zh-CN
        return LocaleUtils.isChineseLocale() ? "zh-CN" : "en-US";
    }
}
