/*
 * Rounds a float to one decimal place by formatting it as text and parsing it back.
 */
package com.normezo.mdmedical.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class RoundingUtils {

    public static float roundToOneDecimal(float value) {
        // Locale.ROOT fixes the decimal separator to a dot so Float.valueOf can parse the text.
        // HALF_EVEN sends ties to the even digit: 2.25f becomes 2.2 and 2.75f becomes 2.8.
        DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        df.setRoundingMode(RoundingMode.HALF_EVEN);
        return Float.valueOf(df.format(value));
    }
}
