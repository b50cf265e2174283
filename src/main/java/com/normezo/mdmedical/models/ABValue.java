/*
 * Converts raw ADC counts to millivolts or microvolts as (adc - B) / A, with the calibration pair
 * taken from fixed defaults or from range-checked constructor arguments.
 */
package com.normezo.mdmedical.models;

public class ABValue {
    public float        mAValue = 1075;
    public float        mBValue = 8518;

    private boolean     isDefault = true;
    private boolean     isOld = false;

    public ABValue() {
        mAValue = 1775.55f;
        mBValue = 8231.0f;

        isOld = true;
    }

    public ABValue(int aValue, int bValue) {

        // An out-of-range argument leaves that field at its initializer value, and isDefault turns
        // false if either argument is accepted.
        if (900 <= aValue && aValue <= 1300) {
            mAValue = aValue;
            isDefault = false;
        }

        if (7900 <= bValue && bValue <= 9100) {
            mBValue = bValue;
            isDefault = false;
        }
    }

    public double adc2mv(int adcValue) {
        return (adcValue - mBValue) / mAValue;
    }

    public int adc2uv(int adcValue) {
        // The cast truncates toward zero: with A=1075 and B=8518, adc 9218 gives 700000/1075 =
        // 651.16, returned as 651.
        return (int)((adcValue - mBValue) * 1000 / mAValue);
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isOld() {
        return isOld;
    }

}
