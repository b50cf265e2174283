/*
 * Builds highlighted profile texts for height, birthday and weight. Each builder formats a string
 * resource with the value text, finds where that text landed using indexOf or lastIndexOf, and
 * passes the start and end pairs to applyHighlight. applyHighlight adds bold, color and size spans
 * to each range. The ranges are found in the finished string, so they follow the placeholders
 * wherever the template puts them.
 */
package com.normezo.mdmedical.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.normezo.mdmedical.R;

import java.math.BigDecimal;
import java.util.Calendar;

public class SpannableTextUtils {

    public static SpannableStringBuilder buildHeightSpan(Context context, float height, int heightUnit) {
        // Unit 0 shows whole centimetres, rounded half up. Any other unit takes feet (as cmToHeightUnit
        // gives them) and shows feet and inches.
        if (heightUnit == 0) {
            // new BigDecimal(height) takes the float's exact binary value before rounding half up,
            // so 170.5f becomes 171 and 170.4f becomes 170.
            String heightValue = String.valueOf(new BigDecimal(height).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());

            String s = String.format(context.getResources().getString(R.string.profile_height_text), heightValue);
            int[][] chargePos = new int[][]{
                    {s.indexOf(heightValue), s.indexOf(heightValue) + heightValue.length()}
            };

            SpannableStringBuilder span = applyHighlight(context, s, chargePos, true);
            return span;
        } else {
            // The height is converted by UnitConverter.ftToInch, rounded to whole inches and then
            // split. For example, 70 inches give 5 feet and 10 inches. 72 inches give 6 feet and 0
            // inches, which picks the feet-only template.
            int result = new BigDecimal(UnitConverter.ftToInch(height)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            String feet = String.valueOf(result / 12);
            String inch = String.valueOf(result % 12);

            if ("0".equals(inch)) {
                String s = String.format(context.getResources().getString(R.string.profile_height_text_ft), feet);
                int[][] chargePos = new int[][]{
                        {s.indexOf(feet), s.indexOf(feet) + feet.length()}
                };

                SpannableStringBuilder span = applyHighlight(context, s, chargePos, true);
                return span;
            } else {
                String s = String.format(context.getResources().getString(R.string.profile_height_text_ft_in), feet, inch);
                // Using lastIndexOf for the inches keeps the two ranges apart when the numbers
                // match, as in 5 ft 5 in, as long as the template puts inches after feet.
                int[][] chargePos = new int[][]{
                        {s.indexOf(feet), s.indexOf(feet) + feet.length()},
                        {s.lastIndexOf(inch), s.lastIndexOf(inch) + inch.length()}
                };

                SpannableStringBuilder span = applyHighlight(context, s, chargePos, true);
                return span;
            }
        }
    }

    /**
     * Each pair in chargePos is a start index and an exclusive end index into s. weight picks bold
     * or normal style, and each range also gets a fixed color and a 16 dp text size.
     */
    public static SpannableStringBuilder applyHighlight(Context context, String s, int[][] chargePos, boolean weight) {
        SpannableStringBuilder span = new SpannableStringBuilder(s);
        for (int i = 0; i < chargePos.length; i++) {
            // New span objects are made for each range because setting the same object again would
            // move it rather than add a second span.
            StyleSpan boldSpan = new StyleSpan(weight ? Typeface.BOLD : Typeface.NORMAL);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ffff5f00"));
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(16, true);

            span.setSpan(boldSpan, chargePos[i][0], chargePos[i][1], Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(colorSpan, chargePos[i][0], chargePos[i][1], Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(sizeSpan, chargePos[i][0], chargePos[i][1], Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return span;
    }


    public static SpannableStringBuilder buildBirthdaySpan(Context context, Calendar dateTime) {
        int year = dateTime.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added. One-digit months are then padded to two
        // digits, giving for example "03".
        int month = dateTime.get(Calendar.MONTH) + 1;

        String yearValue = String.valueOf(year);
        String monthValue = String.valueOf(month);
        if (monthValue.length() == 1) {
            monthValue = "0" + monthValue;
        }

        String s = String.format(context.getResources().getString(R.string.profile_birthday_text), yearValue, monthValue);
        // The month is found with lastIndexOf because its digits can also occur in the year. For
        // year 2010 and month "10", indexOf would hit the year, while lastIndexOf finds the month
        // when the template places it after the year.
        int[] yearPos = new int[]{s.indexOf(yearValue), s.lastIndexOf(monthValue)};

        int[][] chargePos = new int[][]{
                {yearPos[0], yearPos[0] + yearValue.length()},
                {yearPos[1], yearPos[1] + monthValue.length()}
        };

        SpannableStringBuilder span = applyHighlight(context, s, chargePos, true);
        return span;
    }


    public static SpannableStringBuilder buildWeightSpan(Context context, float weight, int weightUnit) {
        // Rounds half-even to one decimal before turning the value into text, so 65.04f is shown
        // as "65.0".
        float weightFloor = RoundingUtils.roundToOneDecimal(weight);
        String weightValue = String.valueOf(weightFloor);

        String s;
        // Unit code 2 uses the generic weight template, 0 the kilogram template and any other
        // value the pound template.
        if (weightUnit == 2) {
            s = String.format(context.getResources().getString(R.string.profile_weight_text), weightValue);
        } else if (weightUnit == 0) {
            s = String.format(context.getResources().getString(R.string.profile_weight_text_kg), weightValue);
        } else {
            s = String.format(context.getResources().getString(R.string.profile_weight_text_lb), weightValue);
        }

        int[][] chargePos = new int[][]{
                {s.indexOf(weightValue), s.indexOf(weightValue) + weightValue.length()}
        };

        SpannableStringBuilder span = applyHighlight(context, s, chargePos, true);
        return span;
    }


}
