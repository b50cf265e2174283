/*
 * Extends MailInfo with phone_number. Gson fills the inherited email, token and other MailInfo
 * fields from the same JSON object.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

public class PhoneInfo extends MailInfo {

    @SerializedName("phone_number")
    private String phoneNumber;

    public PhoneInfo() {
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        // Reads the parent fields through getters, including the deprecated getRegion, and leaves
        // email out.
        return "PhoneInfo{" +
                "phoneNumber='" + phoneNumber + '\'' +
                ", token='" + getToken() + '\'' +
                ", region='" + getRegion() + '\'' +
                ", state='" + getState() + '\'' +
                ", oauth_id='" + getOauthId() + '\'' +
                ", expiration=" + getExpiration() +
                ", refresh='" + getRefresh() + '\'' +
                '}';
    }
}
