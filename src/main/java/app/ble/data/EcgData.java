/*
 * Immutable single ECG sample: an integer reading and a long timestamp, compared and hashed on
 * both.
 */
package app.ble.data;

public final class EcgData {
    private final int ecg;
    private final long time;


    public EcgData(int ecg, long time) {
        this.ecg = ecg;
        this.time = time;
    }

    /**
     * The default sample is reading 0 at time -1; time has no getter, yet it still takes part in
     * equals, hashCode and toString.
     */
    public EcgData() {
        this(0, -1);
    }


    public int getEcg() {
        return ecg;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof EcgData) {
            EcgData other = (EcgData) obj;
            return ecg == other.ecg
                    && time == other.time;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(ecg);
        result = 31 * result + Long.hashCode(time);
        return result;
    }


    @Override
    public String toString() {
        return "EcgData(" +
                "ecg=" + ecg +
                ", time=" + time +
                ')';
    }
}
