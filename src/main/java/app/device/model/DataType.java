/*
 * Maps data types to one-byte codes and groups them with predicate helpers.
 */
package app.device.model;

public enum DataType {
    VDATA((byte) 0xFF), SPORT((byte) 0x01), HR((byte) 0x02), EG((byte) 0x03),
    TEMP((byte) 0x04), PG((byte) 0x05), GPS((byte) 0x06), FEED((byte) 0x07),
    RR((byte) 0x08), PROTO((byte) 0x09), RAF((byte) 0x0A), PGAB((byte) 0x0B),
    GEO((byte) 0x40);

    private final byte code;

    DataType(byte code) {
        this.code = code;
    }

    /**
     * Compares codes, which are all distinct, so only SPORT and HR count as activity.
     */
    public final boolean isActivity() {
        return code == SPORT.code || code == HR.code;
    }

    public final boolean isEg() {
        return code == EG.code;
    }

    public final boolean isPg() {
        return code == PG.code;
    }

    public final byte getCode() {
        return code;
    }
}
