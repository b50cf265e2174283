/*
 * Derives an age in whole years from a "yyyy-MM" birth string, and parses full birthdays with a
 * pattern taken from app resources. getAge parses through parseYearMonth and returns 0 rather than
 * a negative or failed result; both parse methods log and return null on text they cannot parse.
 */
package com.normezo.mdmedical.utils;

import android.text.TextUtils;

import com.normezo.mdmedical.ECGHealthApp;
import com.normezo.mdmedical.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BirthdayUtils {

    public static int getAge(long timeMillis, String birthday) {
        // 检查输入参数
        if (TextUtils.isEmpty(birthday)) {
            return 0;
        }
        Calendar now = toCalendar(timeMillis);
        Calendar beforeCalendar = parseYearMonth(birthday);
        if (beforeCalendar == null) {
            return 0;
        }
        // Starts one year short and adds it back only when the current month is later than the
        // birth month, so a year gap of 34 gives 34 after the birth month and 33 during or before
        // it; the day of month is never compared.
        int year = now.get(Calendar.YEAR) - beforeCalendar.get(Calendar.YEAR) - 1;

        // A birth year equal to or later than the current year gives -1 or less and ends here with
        // 0.
        if (year < 0) {
            return 0;
        }
        if (now.get(Calendar.MONTH) > beforeCalendar.get(Calendar.MONTH)) {
            year += 1;
        }
        return year <= 0 ? 0 : year;
    }

    private static Calendar toCalendar(long time) {
        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static Calendar parseBirthday(String birthdayStr) {
        // 检查输入参数
        if (TextUtils.isEmpty(birthdayStr)) {
            return null;
        }
        // The pattern comes from a string resource, so the accepted format can vary with the
        // device language, and the application context must already be available.
        String pattern = ECGHealthApp.getAppContext().getString(R.string.user_birthday_format);
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());

        try {
            Date date = dateFormat.parse(birthdayStr);
            Calendar beforeCalendar = Calendar.getInstance();
            beforeCalendar.setTime(date);
            return beforeCalendar;
        } catch (ParseException e) {
            AppLogger.logError("BirthdayUtils", "birthday format is error!");
        }
        return null;
    }

    /**
     * 得到当前的年龄
     */
    public static int getCurrentAge(String birthday) {
        long currentTime = System.currentTimeMillis();
        return getAge(currentTime, birthday);
    }


    /**
     * A null argument makes parse throw NullPointerException, which the second catch turns into a
     * logged null instead of a crash.
     */
    public static Calendar parseYearMonth(String yearMonth) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        String tag = "dateFormat ";
        try {
            Date date = dateFormat.parse(yearMonth);
            Calendar beforeCalendar = Calendar.getInstance();
            beforeCalendar.setTime(date);
            return beforeCalendar;
        } catch (ParseException e) {
            tag += "ParseException";
        } catch (Exception e) {
            tag += "Exception";
        }
        AppLogger.logError("BirthdayUtils", tag);
        return null;
    }
}
