package com.normezo.passport.entity;

import com.c.a.a.c_2;

/**
 * Profile response; result and error code come from Entity.
 */
public class Profile extends Entity {

    @c_2(a = "country_code")
    private String countryCode;

    @c_2(a = "phone_number")
    private String phoneNumber;

    @c_2(a = "region")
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

    /**
     * Only phoneNumber, countryCode and region are printed; the inherited result and error code
     * are left out.
     */
    @Override
    public String toString() {
        return "Profile{" +
                "phoneNumber='" + phoneNumber + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", region='" + region + '\'' +
                '}';
    }
}
