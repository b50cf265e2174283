package com.normezo.mdmedical.utils;

import android.content.Context;

/** Density-independent pixels to pixels. */
public class DensityUtil {

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
