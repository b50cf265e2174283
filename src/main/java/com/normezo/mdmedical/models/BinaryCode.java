/*
 * Non-instantiable holder of the codes 0 and 1; isPositive is true only for exactly 1.
 */
package com.normezo.mdmedical.models;

public class BinaryCode {
    public static final int NEGTIVE = 0;
    public static final int POSITIVE = 1;

    private BinaryCode() {}

    public static boolean isPositive(int code) {
        return 1 == code;
    }
}
