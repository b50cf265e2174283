/*
 * Styles a string in two parts around the first occurrence of a target substring: one style before
 * the target and another on the target itself.
 */
package com.normezo.mdmedical.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;

public class SpanUtils {

    public static SpannableString applyStyles(CharacterStyle firstTargetStyle, CharacterStyle secondTargetStyle, String text, String secondTarget) {
        SpannableString targetText = new SpannableString(text);
        int start = 0;
        int end = 0;
        // Example: text "Hello World" with target "World" gives index 6. The first style covers 0
        // to 6 and the second covers 6 to 11, its end clamped to the text length.
        int firsttargetCount = text.indexOf(secondTarget);
        if (firsttargetCount != -1) {
            end = firsttargetCount;
            targetText.setSpan(firstTargetStyle, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            // When the target is absent, no first span is set. The second style then starts at 0
            // and covers the target's length, or the whole text if that is shorter.
            firsttargetCount = 0;
        }
        int secondTargetStart = firsttargetCount;
        int secondTargetEnd = targetText.length();
        if (secondTarget.length() + firsttargetCount < text.length())
            secondTargetEnd = secondTarget.length() + firsttargetCount;
        targetText.setSpan(secondTargetStyle, secondTargetStart, secondTargetEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return targetText;
    }
}
