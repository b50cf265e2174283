/*
 * Formats epoch timestamps into time and date strings. formatTimestamp picks the style. On devices
 * set to 12-hour time with a zh_CN or zh_TW locale it uses a Chinese period-of-day form; otherwise
 * it gives 12-hour, 24-hour or seconds-precision text as the flags ask. The time helpers take
 * seconds and scale them to milliseconds for formatMillis. They turn its null result for
 * non-positive input into a zero clock string. Output uses the device time zone unless zeroGMT
 * asks for GMT.
 */
package com.normezo.mdmedical.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.normezo.mdmedical.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeFormatUtils{

    /**
     * These shared formatters take the default locale when the class loads. The letter "a" is the
     * AM/PM marker and "h" is the 1 to 12 hour.
     */
    public static final SimpleDateFormat DATE_TIME_12H = new SimpleDateFormat("yyyy/MM/dd ah:mm", Locale.getDefault());
    public static final SimpleDateFormat DATE_TIME_24H = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

    public static final SimpleDateFormat SHORT_DATE_TIME_12H = new SimpleDateFormat("MM/dd ah:mm", Locale.getDefault());
    public static final SimpleDateFormat SHORT_DATE_TIME_24H = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());

    public static final SimpleDateFormat TIME_24H = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static final SimpleDateFormat TIME_12H = new SimpleDateFormat("ah:mm", Locale.getDefault());


    /**
     * Whole seconds from nn until now, truncated toward zero; a future nn gives a negative count.
     */
    public static int secondsSince(Calendar nn) {
        return (int) ((Calendar.getInstance().getTimeInMillis() - nn.getTimeInMillis()) / 1000);
    }

    /**
     * timestamp is in epoch seconds. The locale branch is tested before use12H and is24H, so for
     * those locales on a 12-hour device both flags are ignored.
     */
    public static String formatTimestamp(Context context, long timestamp, boolean zeroGMT, boolean use12H, boolean is24H) {
        String locale = getLocaleString();
        if (!is24HourFormat(context) && ("zh_CN".equals(locale) || "zh_TW".equals(locale))) {
            String time = TimeFormatUtils.formatTimeHM(timestamp, zeroGMT);
            // A "00:00" result, which is also what a non-positive timestamp yields, is shown as
            // the early-hours label plus " 0:00" instead of going through the period mapping.
            if (time != null && !"00:00".equals(time)) {
                time = toPeriodTime(context, time);
                return time;
            } else {
                return context.getResources().getString(R.string.early_hours_in_the_morning) + " 0:00";
            }
        } else if (use12H) {
            return formatTime12HM(timestamp, zeroGMT);
        } else if (is24H) {
            return formatTimeHM(timestamp, zeroGMT);
        } else {
            return formatTimeWithSeconds(timestamp, zeroGMT);
        }
    }



    public static String getLocaleString() {
        // Locale.toString joins language and country with an underscore, for example "zh_CN",
        // which is the form formatTimestamp compares against.
        return Locale.getDefault().toString();
    }


    private static String toPeriodTime(Context context, String time) {
        String[] parts = time.split(":");
        // Only "HH:mm" or "HH:mm:ss" shapes are mapped. Anything else, or an hour part longer than
        // two characters, comes back unchanged.
        if (2 <= parts.length && 3 >= parts.length) {
            if (parts[0] == null || 2 < parts[0].length()) {
                return time;
            }
            // Hours map to labels: 0–5 early hours, 6–7 early morning, 8–10 morning, 11–12 noon,
            // 13–17 afternoon and 18–23 night. Afternoon and night subtract 12, and the hour loses
            // its leading zero. For example, "14:05" becomes the afternoon label plus " 2:05", and
            // "07:30" becomes the early-morning label plus " 7:30".
            int hour = Integer.valueOf(parts[0]);
            if (hour >= 0 && 5 >= hour) {
                return context.getResources().getString(R.string.early_hours_in_the_morning)
                        + " " + hour + ":" + parts[1];
            } else if (6 <= hour && 7 >= hour) {
                return context.getResources().getString(R.string.early_morning)
                        + " " + hour + ":" + parts[1];
            } else if (8 <= hour && 10 >= hour) {
                return context.getResources().getString(R.string.morning)
                        + " " + hour + ":" + parts[1];
            } else if (11 <= hour && 12 >= hour) {
                return context.getResources().getString(R.string.noon)
                        + " " + hour + ":" + parts[1];
            } else if (13 <= hour && 17 >= hour) {
                return context.getResources().getString(R.string.afternoon)
                        + " " + (hour - 12) + ":" + parts[1];
            } else if (18 <= hour && 23 >= hour) {
                return context.getResources().getString(R.string.night)
                        + " " + (hour - 12) + ":" + parts[1];
            } else {
                // Hours outside 0 to 23 fall back to the early-hours label with 0:00.
                return context.getResources().getString(R.string.early_hours_in_the_morning)
                        + " 0:00";
            }

        }
        return time;
    }


    public static boolean is24HourFormat(Context context) {
        // Follows the user's 12-hour or 24-hour system setting.
        return DateFormat.is24HourFormat(context);
    }

    public static String formatEpochSeconds(long timestamp, String pattern, boolean zeroGMT) {
        // Scales seconds to milliseconds; a non-positive value still yields null from
        // formatMillis.
        return formatMillis(timestamp * 1000, pattern, zeroGMT);
    }


    public static String formatMillis(long timestamp, String pattern, boolean zeroGMT) {
        // Zero and negative timestamps give null, which the time helpers replace with their zero
        // strings.
        if (timestamp <= 0) {
            return null;
        }
        // A new formatter is made for each call, so the time-zone change below affects only this
        // call.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (zeroGMT) {
            // Without zeroGMT the formatter keeps the device's default time zone.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return format.format(new Date(timestamp));
    }


    public static String formatTimeHM(long timestamp, boolean zeroGMT) {
        String result = formatEpochSeconds(timestamp, "HH:mm", zeroGMT);
        if (result == null) {
            result = "00:00";
        }
        return result;
    }

    public static String formatTimeWithSeconds(long timestamp, boolean zeroGMT) {
        String result = formatEpochSeconds(timestamp, "HH:mm:ss", zeroGMT);
        if (result == null) {
            result = "00:00:00";
        }
        return result;
    }

    public static String formatTime12HM(long timestamp, boolean zeroGMT) {
        // "a hh:mm" puts the AM/PM marker first, followed by a zero-padded 1 to 12 hour. The null
        // fallback still uses the 24-hour form "00:00".
        String result = formatEpochSeconds(timestamp, "a hh:mm", zeroGMT);
        if (result == null) {
            result = "00:00";
        }
        return result;
    }
}
