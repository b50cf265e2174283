/*
 * Single-account form of a bind reply. Here data maps to one BindAccount object rather than the
 * array that BindList expects, next to the inherited Entity fields.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

public class BindResult extends Entity {

    @SerializedName("data")
    private BindAccount data;

    public BindResult() {
    }

    public BindAccount getData() {
        return data;
    }

    public void setData(BindAccount data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // The data part nests BindAccount's own toString output.
        return "BindResult{" +
                "result=" + getResult() +
                " data=" + data +
                " errorCode=" + getErrorCode()
                + '}';
    }
}
