/*
 * Static date helpers that format millisecond timestamps with the default locale and time zone,
 * split a duration into hours, minutes and seconds, and compute the first and last second of a
 * month.
 */
package com.normezo.mdmedical.utils;

import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * Month is zero-based as in Calendar and -1 keeps the current year or month; the pair holds
     * start and end in seconds since the epoch, with milliseconds dropped by the division.
     */
    public static Pair<Long, Long> getMonthRange(int year, int month){
        Calendar startCal = DateUtils.getCalendarForYearMonth(year, month);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        // Calendar resolves fields lazily, so setting day 1 before any time is computed keeps a
        // current day of 31 from rolling a shorter requested month into the next one, and
        // getActualMaximum below then reads the requested month.
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        long monthStartTime = startCal.getTimeInMillis();

        startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        startCal.set(Calendar.HOUR_OF_DAY, 23);
        startCal.set(Calendar.MINUTE, 59);
        startCal.set(Calendar.SECOND, 59);
        long monthEndTime = startCal.getTimeInMillis();

        return Pair.create(monthStartTime / 1000, monthEndTime/1000);
    }

    public static String formatDateTime(long timeInMillis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormat.format(new Date(timeInMillis));
    }

    public static String formatTime(long timeInMillis, long zoneOffset) {
        String dataStr = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        dataStr += dateFormat.format(new Date(timeInMillis));
        return dataStr;
    }

    public static String formatDate(long timeMill, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return dateFormat.format(new Date(timeMill));
    }

    /**
     * Expects milliseconds: 3,725,000 gives 1 hour, 2 minutes and 5 seconds, which a pattern of
     * "%02d:%02d:%02d" renders as "01:02:05"; hours are not wrapped at 24.
     */
    public static String formatDuration(long duration, String pattern) {
        long hours = duration / 1000 / 3600;
        long minutes = duration / 1000 % 3600/60;
        long seconds = duration / 1000 % 60;

        return String.format(pattern, hours, minutes, seconds);
    }

    /**
     * Fields not set here, such as day and time of day, stay at the current moment.
     */
    public static Calendar getCalendarForYearMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        if (year != -1) {
            calendar.set(Calendar.YEAR, year);
        }

        if(month != -1){
            calendar.set(Calendar.MONTH, month);
        }
        return calendar;
    }
}
