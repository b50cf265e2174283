/*
 * Immutable single PPG sample: an integer reading and a long timestamp, with equality, hashing and
 * toString over both fields.
 */
package app.ble.data;

public final class PpgData {

    private final int ppg;
    private final long time;

    public PpgData(int ppg, long time) {
        this.ppg = ppg;
        this.time = time;
    }

    /**
     * The default sample is reading 0 at time -1; only the reading has a getter, but two samples
     * that differ only in time are still unequal.
     */
    public PpgData() {
        this(0, -1);
    }

    public int getPpg() {
        return ppg;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof PpgData) {
            PpgData other = (PpgData) obj;
            return ppg == other.ppg
                    && time == other.time;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(ppg);
        result = 31 * result + Long.hashCode(time);
        return result;
    }

    @Override
    public String toString() {
        return "PpgData(" +
                "ppg=" + ppg +
                ", time=" + time +
                ')';
    }
}
