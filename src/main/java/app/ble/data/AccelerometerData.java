/*
 * Immutable value holding one three-axis accelerometer sample, as integer axis readings plus a
 * long timestamp, with equality and hashing over all four fields.
 */
package app.ble.data;

public final class AccelerometerData {

    private final int accX;
    private final int accY;
    private final int accZ;
    private final long time;

    public AccelerometerData(int accX, int accY, int accZ, long time) {
        this.accX = accX;
        this.accY = accY;
        this.accZ = accZ;
        this.time = time;
    }

    /**
     * The default sample has zero on every axis and time -1, so it compares unequal to any sample
     * built with a non-negative time.
     */
    public AccelerometerData() {
        this(0, 0, 0, -1);
    }

    public int getAccX() {
        return accX;
    }

    public int getAccY() {
        return accY;
    }

    public int getAccZ() {
        return accZ;
    }

    /**
     * Equality and hashing include time even though it has no getter, so two samples with
     * identical axes taken at different times are distinct keys in a set or map.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof AccelerometerData) {
            AccelerometerData other = (AccelerometerData) obj;
            return accX == other.accX
                    && accY == other.accY
                    && accZ == other.accZ
                    && time == other.time;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(accX);
        result = 31 * result + Integer.hashCode(accY);
        result = 31 * result + Integer.hashCode(accZ);
        result = 31 * result + Long.hashCode(time);
        return result;
    }

    @Override
    public String toString() {
        return "AccData(" +
                "accX=" + accX +
                ", accY=" + accY +
                ", accZ=" + accZ +
                ", time=" + time +
                ')';
    }
}
