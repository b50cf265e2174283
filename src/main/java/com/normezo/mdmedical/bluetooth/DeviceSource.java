package com.normezo.mdmedical.bluetooth;

/**
 * The device source number that the server keeps with bindings, uploads and firmware: the band
 * ("PAMB") and the sensor data that comes with a recording.
 */
public enum DeviceSource {
    MILI_PAMB(1),
    MILI_ROCKY(2);

    private final int code;

    DeviceSource(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }
}
