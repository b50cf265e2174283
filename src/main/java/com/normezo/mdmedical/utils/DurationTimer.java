/*
 * Timing helpers built on AppLogger: logDuration logs a start or end mark with a timestamp,
 * measure pairs successive calls per key to report elapsed time, and logFormatted sends
 * printf-style text to the debug log.
 */
package com.normezo.mdmedical.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DurationTimer {
    private static final String TAG = "j";

    private static Map<String, Long> startTimes = new HashMap<>();

    public static void logDuration(int type, boolean start, long hash) {
        long millis = System.currentTimeMillis();
        AppLogger.logInfo(TAG, "recordDuration, hash=" + hash + ", what=" + type + ", "
                + (start ? "start" : "end") + ", t=" + DateUtils.formatDate(millis, "HH:mm:ss:SSS") + ", millis=" + millis);
    }


    public static void measure(String key) {
        measureWithThreshold(key, 100);
    }

    /**
     * Calls alternate per key: the first stores the start time, the second logs only when elapsed
     * time exceeds the threshold and then clears the key, so a third call starts over; 250 ms
     * elapsed against 100 logs "duration=0.250".
     */
    public static void measureWithThreshold(String key, int thresholdMillis) {
        long millis = System.currentTimeMillis();
        if (!startTimes.containsKey(key)) {
            startTimes.put(key, millis);
        } else {
            Long startMillis = startTimes.get(key);
            if (millis - startMillis > thresholdMillis) {
                AppLogger.logInfo(TAG, String.format(Locale.getDefault(), "key=%s, duration=%.3f", key, (millis - startMillis) / 1000f));
            }
            startTimes.remove(key);
        }
    }

    /**
     * Goes through logDebug, so unlike the other methods here nothing reaches the log file.
     */
    public static void logFormatted(String tag, String format, Object... args) {
        AppLogger.logDebug(tag, String.format(Locale.getDefault(), format, args));
    }

    public static void logFormatted(String format, Object... args) {
        AppLogger.logDebug(TAG, String.format(Locale.getDefault(), format, args));
    }
}
