/*
 * Immutable value grouping four integer activity readings (category, intensity, steps and hr),
 * with equality, hashing and toString over all of them.
 */
package app.ble.data;

public final class ActivityData {

    private final int category;
    private final int intensity;
    private final int steps;
    private final int hr;

    public ActivityData(int category, int intensity, int steps, int hr) {
        this.category = category;
        this.intensity = intensity;
        this.steps = steps;
        this.hr = hr;
    }
    /**
     * The no-argument form sets every reading to zero, so it equals any ActivityData built
     * explicitly with four zeros; no field marks it as a default.
     */
    public ActivityData() {
        this(0, 0, 0, 0);
    }

    public int getCategory() {
        return category;
    }
    public int getIntensity() {
        return intensity;
    }
    public int getSteps() {
        return steps;
    }
    public int getHr() {
        return hr;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof ActivityData) {
            ActivityData other = (ActivityData) obj;
            return category == other.category
                    && intensity == other.intensity
                    && steps == other.steps
                    && hr == other.hr;
        }
        return false;
    }
    @Override
    public int hashCode() {
        // Fields are combined with the 31 multiplier in declaration order, so swapping readings
        // changes the hash: intensity 1 with steps 2 versus intensity 2 with steps 1 differ by 930
        // before hr is folded in.
        int result = Integer.hashCode(category);
        result = 31 * result + Integer.hashCode(intensity);
        result = 31 * result + Integer.hashCode(steps);
        result = 31 * result + Integer.hashCode(hr);
        return result;
    }
    @Override
    public String toString() {
        return "ActivityData(" +
                "category=" + category +
                ", intensity=" + intensity +
                ", steps=" + steps +
                ", hr=" + hr +
                ')';
    }
}
