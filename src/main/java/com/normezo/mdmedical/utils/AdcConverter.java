/*
 * Converts raw ADC readings to millivolts or microvolts through the ABValue held by the
 * DeviceManager singleton. Both conversions return 0 when no ABValue is available.
 */
package com.normezo.mdmedical.utils;

import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.models.ABValue;

public class AdcConverter {

    /**
     * Converts the fixed reading 8200 through adcToMillivolts, so it also yields 0 while no
     * ABValue is set.
     */
    public static double defaultMillivolts(boolean realSample) {
        return adcToMillivolts(8200);
    }

    public static double adcToMillivolts(int adc) {
        ABValue abValue = DeviceManager.getInstance().getAbValue();
        if (abValue != null) {
            return abValue.adc2mv(adc);
        }
        return 0;
    }

    public static int adcToMicrovolts(int adc) {
        ABValue abValue = DeviceManager.getInstance().getAbValue();
        if (abValue != null) {
            return abValue.adc2uv(adc);
        }
        return 0;
    }
}
