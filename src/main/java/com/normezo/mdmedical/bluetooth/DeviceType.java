/*
 * Device kinds, each with a fixed integer code read through getCode.
 */
package com.normezo.mdmedical.bluetooth;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Codes do not follow declaration order: WEIGHT has ordinal 3 but code 1, so ordinal() cannot
 * stand in for getCode().
 */
public enum DeviceType {
    /**
     *  VDevice
     */
    VDevice(-1),
    /**
     *   MILI
     */
    MILI(0),
    /**
     *  SENSORHUB
     */
    SENSORHUB(2),
    /**
     *  WEIGHT
     */
    WEIGHT(1),
    /**
     *  SHOES
     */
    SHOES(3),
    /**
     *  WATCH
     */
    WATCH(4);

    public static final Companion Companion = new Companion(null);
    private final int code;

    DeviceType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }


    /**
     * Companion has no members, and its marker constructor ignores its argument.
     */
    public static final class Companion {
        private Companion() {

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
