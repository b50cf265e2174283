/*
 * Wraps one id-dns value. The annotation is needed because a hyphenated key cannot be a Java field
 * name.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Domain implements Serializable {

    @SerializedName("id-dns")
    private String idDns;

    public Domain() {
    }

    public Domain(String idDns) {
        this.idDns = idDns;
    }


    public String getIdDns() {
        return idDns;
    }

    public void setIdDns(String idDns) {
        this.idDns = idDns;
    }

    @Override
    public String toString() {
        // Prints as idDns:value, for example idDns:null when unset.
        return "idDns:" + idDns;
    }
}
