/*
 * Decodes an 8-byte timestamp: little-endian year, then month, day, hours, minutes, seconds and a
 * signed zone offset in quarter hours.
 */
package app.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeParser {
    public static Calendar parseTimestamp(byte[] data, int offset) {
        int year = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
        int month = data[offset + 2];
        int day = data[offset + 3];
        int hours = data[offset + 4];
        int minutes = data[offset + 5];
        int seconds = data[offset + 6];
        byte timeZone = data[offset + 7];

        // Month minus one because Calendar months start at zero.
        Calendar calendar = new GregorianCalendar(year, month - 1, day, hours, minutes, seconds);
        // Division truncates, so a zone byte of -6 yields GMT-01:30.
        calendar.setTimeZone(TimeZone.getTimeZone(String.format(Locale.ENGLISH, "GMT%c%02d:%02d",
                (timeZone < 0 ? '-' : '+'), Math.abs(timeZone / 4), Math.abs(timeZone % 4) * 15)));
        return calendar;
    }
}
