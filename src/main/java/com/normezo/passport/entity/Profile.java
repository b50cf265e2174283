/*
 * Holds a country code, phone number and region on top of the Entity reply fields.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

public class Profile extends Entity {

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("phone_number")
    private String phoneNumber;

    /**
     * Comes from this reply's own region key and is unrelated to LoginToken.getRegion and its cn
     * fallback.
     */
    @SerializedName("region")
    private String region;

    public Profile() {
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getRegion() {
        return region;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public String toString() {
        // Prints only the three profile fields. result, error code and user id from Entity are not
        // included.
        return "Profile{" +
                "phoneNumber='" + phoneNumber + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", region='" + region + '\'' +
                '}';
    }
}
