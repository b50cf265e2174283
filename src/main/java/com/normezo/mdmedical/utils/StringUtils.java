/*
 * String helpers for locale-aware formatting, input validation and firmware version parsing. Each
 * validator checks one rule and returns a boolean. parseFirmwareVersion instead returns an int
 * that packs the version parts, or -1 when the text cannot be parsed.
 */
package com.normezo.mdmedical.utils;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static String formatLocale(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    /**
     * Expects a non-null password, since its length is read before the emptiness check. A password
     * passes with at least 8 characters and at least two of four classes: ASCII uppercase, ASCII
     * lowercase, digits and Unicode punctuation. Example: "abcdefg1" scores 2 and passes, while
     * "abcdefgh" scores 1 and fails.
     */
    public static boolean isStrongPassword(String password) {
        boolean result = false;
        boolean empty = TextUtils.isEmpty(password);
        boolean enough8 = password.length() >= 8;


        int count = 0;
        Pattern p0 = Pattern.compile("[A-Z]+");
        Matcher m0 = p0.matcher(password);
        if (m0.find()) {
            count++;
        }

        Pattern p1 = Pattern.compile("[a-z]+");
        Matcher m1 = p1.matcher(password);
        if (m1.find()) {
            count++;
        }

        Pattern p2 = Pattern.compile("\\d+");
        Matcher m2 = p2.matcher(password);
        if (m2.find()) {
            count++;
        }

        Pattern p4 = Pattern.compile("\\p{P}+");
        Matcher m4 = p4.matcher(password);
        if (m4.find()) {
            count++;
        }
        if (!empty && enough8 && count >= 2) {
            result = true;
        }
        return result;
    }

    public static boolean isEmail(String email) {
        if (email == null) return false;
        return email.matches("^[0-9A-Za-z][.\\-_0-9A-Za-z]*@[0-9A-Za-z]+(?:\\.[0-9A-Za-z]+)+$");
    }

    public static boolean isDigitsOnly(String number) {
        if (number == null) return false;
        // Requires at least one digit, so an empty string gives false.
        return number.matches("^\\d+$");
    }

    public static boolean isOverElevenChars(String str) {
        return str != null && str.length() > 11;
    }

    public static boolean containsChinese(String str) {
        boolean result = false;
        if (!TextUtils.isEmpty(str)) {
            // The range covers the main CJK Unified Ideographs block; a single matching character
            // is enough.
            Pattern p0 = Pattern.compile("[\\u4e00-\\u9fa5]+");
            Matcher m0 = p0.matcher(str);
            result = m0.find();
        }
        return result;
    }

    public static int parseFirmwareVersion(String version) {
        AppLogger.logDebug("StringUtils", "fw v:" + version);
        String[] vv;
        try {
            // Drops the first character as a prefix, splits the rest on dots and keeps each part's
            // low 8 bits, with the first part most significant. Example: "v1.2.3" gives 1<<16 |
            // 2<<8 | 3 = 66051.
            vv = version.substring(1).split("\\.");
            int len = vv.length;

            // An empty array arises when only dots follow the prefix, as in "v.".
            if (len == 0) {
                return -1;
            }
            int code = 0;
            for (int i = 0; i < len; i++) {
                code |= (Integer.parseInt(vv[i]) & 0xFF) << (8 * (len - i - 1));
            }
            return code;
        } catch (Exception e) {
            // Null input, non-numeric parts or nothing after the prefix all end here and return
            // -1.
            AppLogger.logDebug("StringUtils", "exception:" + e.getMessage());
        }
        return -1;
    }



}
