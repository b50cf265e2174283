/*
 * Holds an email sign-in result: email, token, refresh, expiration, oauth id, state and a
 * deprecated region. PhoneInfo extends it with a phone number.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MailInfo implements Serializable {

    @SerializedName("email")
    private String email;
    /**
     * A primitive, so it is 0 when the expiration key is absent.
     */
    @SerializedName("expiration")
    private long expiration;
    @SerializedName("oauth_id")
    private String oauthId;
    @SerializedName("refresh")
    private String refresh;
    @SerializedName("region")
    private String region;
    @SerializedName("state")
    private String state;
    @SerializedName("token")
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
     * Only the accessors are deprecated. Gson still reads and writes the region field, and
     * toString still prints it.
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

    @Override
    public String toString() {
        // Prints token and refresh in full. PhoneInfo overrides this, and its version does not
        // print email.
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
