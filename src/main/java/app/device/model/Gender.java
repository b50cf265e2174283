package app.device.model;

/**
 * Each gender maps to a fixed byte code, from 0x00 to 0x02.
 */
public enum Gender {
    /** Male gender. */
    MALE((byte) 0x00),
    /** Female gender. */
    FEMALE((byte) 0x01),
    /** Unspecified gender. */
    UNSPECIFIED((byte) 0x02);

    public final byte code;

    Gender(byte code) {
        this.code = code;
    }
}
