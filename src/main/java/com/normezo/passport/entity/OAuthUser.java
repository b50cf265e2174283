/*
 * Holds OAuth user details that Gson reads with camelCase keys matching the field names: sub,
 * name, registration, multipleRegistrations, confirmationEmail and a confirmed flag. Unlike the
 * Entity classes it has no result or error fields.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OAuthUser implements Serializable {

    @SerializedName("confirmationEmail")
    private String confirmationEmail;
    /**
     * A primitive boolean, so a missing confirmed key reads as false, the same as an explicit
     * false.
     */
    @SerializedName("confirmed")
    private boolean confirmed;
    /**
     * Kept as a string, with no parsing into a count or list here.
     */
    @SerializedName("multipleRegistrations")
    private String multipleRegistrations;
    @SerializedName("name")
    private String name;
    @SerializedName("registration")
    private String registration;
    @SerializedName("sub")
    private String sub;

    public OAuthUser() {

    }

    public String getConfirmationEmail() {
        return confirmationEmail;
    }

    public String getMultipleRegistrations() {
        return multipleRegistrations;
    }

    public String getName() {
        return name;
    }

    public String getRegistration() {
        return registration;
    }

    public String getSub() {
        return sub;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmationEmail(String confirmationEmail) {
        this.confirmationEmail = confirmationEmail;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setMultipleRegistrations(String multipleRegistrations) {
        this.multipleRegistrations = multipleRegistrations;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    @Override
    public String toString() {
        // confirmed is printed inside quotes like a string, for example confirmed='true', and
        // every other field prints as-is with null shown as null.
        return "OAuthUser{" +
                "sub='" + sub + '\'' +
                ", name='" + name + '\'' +
                ", registration='" + registration + '\'' +
                ", confirmed='" + confirmed + '\'' +
                ", multipleRegistrations='" + multipleRegistrations + '\'' +
                ", confirmationEmail='" + confirmationEmail + '\'' +
                '}';
    }
}
