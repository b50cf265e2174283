/*
 * Mutable result holder whose code starts at 1 and whose model starts as an empty array, not null.
 */
package com.normezo.algo.healthcare;

public class ProcessResult {
    private int code = 1;

    private float[] model = new float[0];

    public int getCode() {
        return code;
    }

    public float[] getModel() {
        return model;
    }
    public void setCode(int code) {
        this.code = code;
    }

    public void setModel(float[] model) {
        this.model = model;
    }
}
