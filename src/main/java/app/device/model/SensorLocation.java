package app.device.model;

/**
 * Codes do not follow declaration order: RIGHT_WRIST is 0x42, so encode with code, never
 * ordinal().
 */
public enum SensorLocation {
    /** Sensor attachment location is not specified. */
    UNSPECIFIED((byte) 0x00),
    /** Sensor attached to the chest. */
    CHEST((byte) 0x01),
    /** Sensor attached to the left wrist. */
    LEFT_WRIST((byte) 0x02),
    /** Sensor attached to the right wrist. */
    RIGHT_WRIST((byte) 0x42),
    /** Sensor attached to the finger. */
    FINGER((byte) 0x03),
    /** Sensor attached to the hand. */
    HAND((byte) 0x04),
    /** Sensor attached to the ear lobe. */
    EAR_LOBE((byte) 0x05),
    /** Sensor attached to the foot. */
    FOOT((byte) 0x06);

    public final byte code;

    SensorLocation(byte code) {
        this.code = code;
    }
}
