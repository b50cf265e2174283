package com.normezo.passport.entity;

import com.c.a.a.c_2;

import java.io.Serializable;

/**
 * Email login details; PhoneInfo extends this class. Unset strings stay null and expiration reads
 * 0.
 */
public class MailInfo implements Serializable {

    @c_2(a = "email")
    private String email;
    /**
     * expiration is a plain long; no unit or conversion is applied here.
     */
    @c_2(a = "expiration")
    private long expiration;
    @c_2(a = "oauth_id")
    private String oauthId;
    @c_2(a = "refresh")
    private String refresh;
    @c_2(a = "region")
    private String region;
    @c_2(a = "state")
    private String state;
    @c_2(a = "token")
    private String token;

    public MailInfo() {
    }

    public String getEmail() {
        return email;
    }

    public long getExpiration() {
        return expiration;
    }

    public String getOauthId() {
        return oauthId;
    }

    public String getRefresh() {
        return refresh;
    }

    /**
     * Deprecated, yet toString here and in PhoneInfo still print the region.
     */
    @Deprecated
    public String getRegion() {
        return region;
    }

    public String getState() {
        return state;
    }

    public String getToken() {
        return token;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public void setOauthId(String oauthId) {
        this.oauthId = oauthId;
    }

    public void setRefresh(String refresh) {
        this.refresh = refresh;
    }

    @Deprecated
    public void setRegion(String region) {
        this.region = region;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Prints token and refresh in full.
     */
    @Override
    public String toString() {
        return "MailInfo{" +
                "email='" + email + '\'' +
                ", token='" + token + '\'' +
                ", region='" + region + '\'' +
                ", state='" + state + '\'' +
                ", oauth_id='" + oauthId + '\'' +
                ", expiration=" + expiration +
                ", refresh='" + refresh + '\'' +
                '}';
    }
}
