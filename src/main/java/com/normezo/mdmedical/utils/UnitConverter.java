/*
 * Converts heights and weights between centimeters or kilograms and other units chosen by numeric
 * id, and names the weight units. Height ids are 0 for cm, 1 for feet and 2 for inches; weight ids
 * are 0 for kg, 1 for pounds and 2 for jin.
 */
package com.normezo.mdmedical.utils;

import android.content.Context;

import com.normezo.mdmedical.R;

public class UnitConverter {
    public static float cmToHeightUnit(float value, int unitId) {
        if (unitId == 0) {
            return value;
        } else if (1 == unitId) {
            return cmToFt(value);
        } else if (2 == unitId) {
            return cmToInch(value);
        } else {
            // An unknown height id gives -1 instead of a length.
            return -1;
        }
    }

    public static String getUnitName(Context context, int unitId) {
        int resId = 0;
        switch (unitId) {
            case 0:
                resId = R.string.unit_kg;
                break;
            case 1:
                resId = R.string.unit_lb;
                break;
            case 2:
                resId = R.string.unit_jin;
                break;
        }

        // An id outside 0 to 2 leaves resId at 0 and yields an empty name.
        return resId == 0? "" : context.getString(resId);
    }

    public static float heightUnitToCm(float value, int unitId) {
        if (unitId == 0) {
            return value;
        } else if (1 == unitId) {
            return ftToCm(value);
        } else if (2 == unitId) {
            return inchToCm(value);
        } else {
            return -1;
        }
    }

    public static float weightUnitToKg(float value, int unitId) {

        // Id 0 and any unknown id fall through the switch and return the value unchanged, unlike
        // the height methods.
        switch (unitId) {
            case 1:
                value = lbToKg(value);
                break;
            case 2:
                value = jinToKg(value);
                break;
        }
        return value;
    }

    public static float kgToWeightUnit(float value, int unitId) {

        switch (unitId) {
            case 1:
                value = kgToLb(value);
                break;
            case 2:
                value = kgToJin(value);
                break;
        }
        return value;
    }


    public static float ftToCm(float value) {
        return 30.48f * value;
    }

    public static float ftToInch(float value) {
        return 12 * value;
    }

    public static float cmToFt(float value) {
        // 170 cm gives about 5.58 ft; cmToInch gives about 66.93 in for the same height.
        return 0.0328084f * value;
    }

    public static float cmToInch(float value) {
        return 0.3937008f * value;
    }

    public static float lbToKg(float value) {
        return 0.4535924f * value;
    }

    public static float kgToLb(float value) {
        return 2.2046225f * value;
    }

    public static float inchToCm(float value) {
        return value * 2.54f;
    }

    public static float jinToKg(float value) {
        // One jin counts as exactly half a kilogram, so kgToJin below simply doubles.
        return value * 0.5f;
    }

    public static float kgToJin(float value) {
        return value * 2;
    }
}
