/*
 * Holds access and refresh strings, an expiration, lastUpdateTtl, an email or phone number,
 * region, state and oauth id. It extends ErrorCode rather than Entity. Error details therefore
 * come through the getErrorCode and getErrorMsg methods it inherits, not through Entity's
 * error_code key or hasError.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;
import com.normezo.passport.ErrorCode;

import java.io.Serializable;

public class LoginInfo extends ErrorCode implements Serializable {

    @SerializedName("access")
    private String access;
    @SerializedName("email")
    private String email;
    /**
     * expiration and lastUpdateTtl are primitives, so missing keys leave them at 0.
     */
    @SerializedName("expiration")
    private long expiration;
    /**
     * Uses the same lu_ttl key as the lastUpdateTtl field in CompatEntity.TokenInfo.
     */
    @SerializedName("lu_ttl")
    private long lastUpdateTtl;
    @SerializedName("oauth_id")
    private String oauthId;
    @SerializedName("phone_number")
    private String phoneNumber;
    @SerializedName("refresh")
    private String refresh;
    @SerializedName("region")
    private String region;
    @SerializedName("state")
    private String state;

    public LoginInfo() {
    }

    public String getAccess() {
        return access;
    }

    public String getEmail() {
        return email;
    }

    public long getExpiration() {
        return expiration;
    }

    public long getLastUpdateTtl() {
        return lastUpdateTtl;
    }

    public String getOauthId() {
        return oauthId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getRefresh() {
        return refresh;
    }

    public String getRegion() {
        return region;
    }

    public String getState() {
        return state;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public void setLastUpdateTtl(long lastUpdateTtl) {
        this.lastUpdateTtl = lastUpdateTtl;
    }

    public void setOauthId(String oauthId) {
        this.oauthId = oauthId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setRefresh(String refresh) {
        this.refresh = refresh;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Prints every field, with access and refresh in full. lastUpdateTtl is wrapped in quotes
        // like a string, for example lastUpdateTtl='0'. The error code and message come from the
        // ErrorCode parent.
        return "LoginInfo{" +
                "phoneNumber='" + phoneNumber + '\'' +
                "email='" + email + '\'' +
                ", access='" + access + '\'' +
                ", region='" + region + '\'' +
                ", state='" + state + '\'' +
                ", oauth_id='" + oauthId + '\'' +
                ", expiration=" + expiration +
                ", refresh='" + refresh + '\'' +
                ", lastUpdateTtl='" + lastUpdateTtl + '\'' +
                ", errorCode='" + getErrorCode() + '\'' +
                ", errorMsg='" + getErrorMsg() + '\'' +
                '}';
    }
}
