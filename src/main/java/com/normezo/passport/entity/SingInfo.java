/*
 * Holds five string values describing a signature: a name, a public key, a number, a subject DN
 * and a key hash. Getters and setters only copy values. It implements Serializable so instances
 * can pass through Java serialization, and toString prints every field inside braces.
 */
package com.normezo.passport.entity;

import java.io.Serializable;

public class SingInfo implements Serializable{
    private String signName;
    private String pubKey;

    private String signNumber;
    private String subjectDN;
    private String keyHash;

    public String getKeyHash() {
        return keyHash;
    }

    public String getPubKey() {
        return pubKey;
    }

    public String getSignName() {
        return signName;
    }

    public String getSignNumber() {
        return signNumber;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public void setKeyHash(String keyHash) {
        this.keyHash = keyHash;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public void setSignName(String signName) {
        this.signName = signName;
    }

    public void setSignNumber(String signNumber) {
        this.signNumber = signNumber;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    /**
     * The public key and hash are printed in full, so this string holds every stored value.
     */
    @Override
    public String toString() {
        return "{" +
                "signName='" + signName + '\'' +
                ", pubKey='" + pubKey + '\'' +
                ", signNumber='" + signNumber + '\'' +
                ", subjectDN='" + subjectDN + '\'' +
                ", keyHash='" + keyHash + '\'' +
                '}';
    }
}
