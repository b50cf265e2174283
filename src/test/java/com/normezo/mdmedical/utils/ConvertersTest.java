/*
 * Tests for UnitConverter's weight and height conversions and unit names, RoundingUtils under a
 * locale with a decimal comma, and the time texts from TimeFormatUtils under the default setup and
 * under Simplified Chinese with a 12-hour clock. The tests change the process-wide default Locale,
 * so the value captured at construction is put back after each test.
 */
package com.normezo.mdmedical.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.Locale;

/** Unit conversions and the time texts the screens show. */
@RunWith(RobolectricTestRunner.class)
public class ConvertersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void unitsConvertBothWays() {
        // weight units: 0 kg, 1 lb, 2 jin
        assertEquals(70f, UnitConverter.weightUnitToKg(154.3236f, 1), 0.01f);
        // 70 kg is exactly 140 in unit 2, a factor of 2, with zero tolerance.
        assertEquals(140f, UnitConverter.kgToWeightUnit(70f, 2), 0);
        assertEquals(70f, UnitConverter.weightUnitToKg(70f, 0), 0);
        assertEquals("lb", UnitConverter.getUnitName(context, 1));
        // An unknown unit code gives an empty name rather than an exception.
        assertEquals("", UnitConverter.getUnitName(context, 3));
        // height units: 0 cm, 1 ft, 2 inch
        assertEquals(182.88f, UnitConverter.heightUnitToCm(6f, 1), 0.01f);
        // 180 cm / 2.54 ≈ 70.866 in; the line below gives 180 / 30.48 ≈ 5.905 ft, and 70 in × 2.54
        // = 177.8 cm.
        assertEquals(70.866f, UnitConverter.cmToHeightUnit(180f, 2), 0.01f);
        assertEquals(5.905f, UnitConverter.cmToHeightUnit(180f, 1), 0.01f);
        assertEquals(177.8f, UnitConverter.heightUnitToCm(70f, 2), 0.01f);
        // a phone whose locale writes a decimal comma rounds the same
        Locale.setDefault(Locale.GERMANY);
        // 72.46 rounds to 72.5 with zero tolerance, so the result is the exact float whatever
        // separator the locale writes.
        assertEquals(72.5f, RoundingUtils.roundToOneDecimal(72.46f), 0);
    }

    @Test
    public void timesFollowTheLocaleAndTheClockMode() {
        // 14 h 30 min in seconds: 52200.
        long t1430 = 14 * 3600 + 30 * 60;
        assertEquals("14:30", TimeFormatUtils.formatTimestamp(context, t1430, true, false, true));
        // Only the last flag differs from the line above, and it adds the seconds.
        assertEquals("14:30:00", TimeFormatUtils.formatTimestamp(context, t1430, true, false, false));
        assertEquals("00:00:00", TimeFormatUtils.formatTimestamp(context, 0, true, false, false));

        // Chinese on a 12-hour phone: the period of the day, then the 12-hour time
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // Makes the system report a 12-hour clock setting.
        ShadowSettings.set24HourTimeFormat(false);
        assertEquals("Afternoon 2:30", TimeFormatUtils.formatTimestamp(context, t1430, true, false, true));
        assertEquals("Evening 9:05", TimeFormatUtils.formatTimestamp(context, 21 * 3600 + 5 * 60, true, false, true));
        assertEquals("Morning 9:15", TimeFormatUtils.formatTimestamp(context, 9 * 3600 + 15 * 60, true, true, false));
        // 24 × 3600 = 86400 wraps to midnight, shown as 0:00 rather than 12:00.
        assertEquals("Early hours 0:00", TimeFormatUtils.formatTimestamp(context, 24 * 3600, true, false, true));
    }
}
