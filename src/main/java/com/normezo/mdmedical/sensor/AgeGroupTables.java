/*
 * Lookup tables keyed by age band (10–29, 30–49, 50–69, 70–89) and, for the value tables, also by
 * sex. Each method returns a fresh array for the band that holds the age, or null when the age
 * falls outside 10–89.
 */
package com.normezo.mdmedical.sensor;

public class AgeGroupTables {
    /**
     * The sex argument plays no part here; only age picks the array. For example, age 55 falls in
     * 50–69 and returns {1, 2, 3}, age 75 returns {1, 3, 4}, and age 9 or 90 returns null, so
     * callers must check for null.
     */
    public static int[] getAgeGroups(int sex, int age) {
        if ((age >= 10) && (age <= 29)) {
            return new int[]{1};
        }
        if ((age >= 30) && (age <= 49)) {
            return new int[]{1, 2};
        }
        if ((age >= 50) && (age <= 69)) {
            return new int[]{1, 2, 3};
        }
        if ((age >= 70) && (age <= 89)) {
            return new int[]{1, 3, 4};
        }
        return null;
    }

    /**
     * A sex of 0 selects the first set and any other value selects the second. Within each band
     * the three values rise. For example, sex 1 with age 35 returns {26.8178, 37.6781, 46.6054},
     * while an age outside 10–89 reaches the final return and gives null.
     */
    public static float[] getReferenceFloats(int sex, int age) {
        if (sex == 0) {
            if ((age >= 10) && (age <= 29)) {
                return new float[]{22.7836f, 36.8755f, 48.0448f};
            }
            if ((age >= 30) && (age <= 49)) {
                return new float[]{25.5916f, 34.6781f, 42.7359f};
            }
            if ((age >= 50) && (age <= 69)) {
                return new float[]{23.0916f, 30.5615f, 37.3755f};
            }
            if ((age >= 70) && (age <= 89)) {
                return new float[]{18.9396f, 24.5562f, 31.3642f};
            }
        } else {
            if ((age >= 10) && (age <= 29)) {
                return new float[]{35.3329f, 48.2214f, 59.8812f};
            }
            if ((age >= 30) && (age <= 49)) {
                return new float[]{26.8178f, 37.6781f, 46.6054f};
            }
            if ((age >= 50) && (age <= 69)) {
                return new float[]{18.167f, 30.5562f, 35.3642f};
            }
            if ((age >= 70) && (age <= 89)) {
                return new float[]{20.4396f, 26.8329f, 33.8642f};
            }
        }
        return null;
    }

    /**
     * Uses the same band and sex selection as getReferenceFloats, with three rising integers per
     * entry. For ages 70–89 both branches return {17, 22, 27}, so sex makes no difference in that
     * band.
     */
    public static int[] getReferenceInts(int sex, int age) {
        if (sex == 0) {
            if ((age >= 10) && (age <= 29)) {
                return new int[]{25, 43, 61};
            }
            if ((age >= 30) && (age <= 49)) {
                return new int[]{21, 31, 41};
            }
            if ((age >= 50) && (age <= 69)) {
                return new int[]{18, 25, 32};
            }
            if ((age >= 70) && (age <= 89)) {
                return new int[]{17, 22, 27};
            }
        } else {
            if ((age >= 10) && (age <= 29)) {
                return new int[]{35, 53, 71};
            }
            if ((age >= 30) && (age <= 49)) {
                return new int[]{21, 34, 47};
            }
            if ((age >= 50) && (age <= 69)) {
                return new int[]{14, 22, 30};
            }
            if ((age >= 70) && (age <= 89)) {
                return new int[]{17, 22, 27};
            }
        }
        return null;
    }
}
