/*
 * Converts dp to rounded pixels through DisplayUtils.dpToPx.
 */
package com.normezo.mdmedical.utils;

import android.content.Context;

public class DensityUtil {

    public static int dp2px(Context context, float dp) {
        return DisplayUtils.dpToPx(context, dp);
    }
}
