/*
 * Keeps a one-byte bit set of which items the screen shows, with bits 0 to 4 matching STEP_MASK,
 * MILEAGE_MASK, CAL_MASK, HR_MASK and BATTERY_MASK. Each isShow* method tests one fixed bit index
 * through isShow. setEnable and setValue set or clear bits in the same byte that getValue returns.
 */
package com.normezo.mdmedical.models;

public class ScreenDisplay {

    /**
     * 全部显示
     */
    public static final byte ALL_MASK = 0x1F;
    /**
     * 计步
     */
    public static final byte STEP_MASK = 0x1 ;
    /**
     * 里程
     */
    public static final byte MILEAGE_MASK = 0x2 ;
    /**
     * 卡路里
     */
    public static final byte CAL_MASK = 0x4;
    /**
     * 心率
     */
    public static final byte HR_MASK = 0x8;

    /**
     * 电量
     */
    public static final byte BATTERY_MASK = 0x10;

    /**
     * 默认显示：计步、心率、电量
     */
    public static final byte DEFAULT = 0x19;
    private byte mValue = ALL_MASK;

    public ScreenDisplay(byte b) {

        mValue = b;
    }

    public void clear() {
        mValue = 0;
    }

    public byte getValue() {
        return mValue;
    }

    /**
     * The bit index lines up with the masks: isShow(3) tests 1 << 3 = 0x8 = HR_MASK, so with
     * DEFAULT 0x19 (0x10 | 0x8 | 0x1) step, heart rate and battery read true.
     */
    public boolean isShow(final int bit) {
        return (((1 << bit) & mValue) != 0x0);
    }

    public boolean isShowBattery() {

        return isShow(4);
    }

    public boolean isShowCal() {

        return isShow(2);
    }

    public boolean isShowHr() {

        return isShow(3);
    }

    public boolean isShowMileage() {

        return isShow(1);
    }

    public boolean isShowStep() {

        return isShow(0);
    }

    /**
     * Changes one bit and keeps the others: from 0x19, setEnable(1, true) gives 0x1B and
     * setEnable(0, false) then gives 0x1A.
     */
    public void setEnable(final int bit, final boolean enable) {
        mValue = (byte) (enable ? ((mValue & 0xff) | (1 << bit))
                : ((mValue & 0xff) & ~(1 << bit)));
    }

    public void setValue(final boolean[] value) {
        // Only an array of exactly five flags is applied; any other length returns with the value
        // unchanged.
        if (value.length != 5) {
            return;
        }
        int bit = 0;
        // Element i sets or clears bit i and leaves higher bits as they were, so {true, false,
        // false, true, true} on a cleared value yields 0x19.
        for (boolean isSet : value) {
            mValue = (byte) (isSet ? ((mValue & 0xff) | (1 << bit))
                    : ((mValue & 0xff) & ~(1 << bit)));
            bit++;
        }
    }

    @Override
    public String toString() {

        return "show item:" + mValue;
    }
}
