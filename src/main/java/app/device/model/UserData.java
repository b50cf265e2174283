/*
 * Holds a user profile with the sensor location and uid, all fixed at construction, and renders it
 * as text.
 */
package app.device.model;

import java.text.DateFormat;
import java.util.Calendar;

public final class UserData {
    /** User birth date. */
    public final Calendar birthday;
    /** User gender. */
    public final Gender gender;
    /** User height. */
    public final int height;
    /** User weight. */
    public final int weight;
    /** User goal. */
    public final int goal;
    /** Sensor location. */
    public final SensorLocation sensorLocation;
    public final int uid;

    /**
     * Stores every argument as given without checks; the birthday Calendar is kept by reference,
     * so later changes to it show here.
     */
    public UserData(Calendar birthday, Gender gender, int height, int weight, int goal, SensorLocation sensorLocation, int uid) {
        this.birthday = birthday;
        this.gender = gender;
        this.height = height;
        this.weight = weight;
        this.goal = goal;
        this.sensorLocation = sensorLocation;
        this.uid = uid;
    }

    @Override
    public String toString() {
        // The birthday is formatted with the default DateFormat, or printed as null when absent.
        return "UserData{" +
                "birthday=" + (birthday == null ? "null" : DateFormat.getInstance().format(birthday.getTime())) +
                ", gender=" + gender +
                ", height=" + height +
                ", weight=" + weight +
                ", goal=" + goal +
                ", sensorLocation=" + sensorLocation +
                ", uid=" + uid +
                '}';
    }
}
