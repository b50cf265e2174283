package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of a verified SMS code (registrations/{phone}/{type}/verify): the code that registration
 * or the password reset then sends.
 */
public class SmsCode {
    @SerializedName("code")
    private String code;

    public String getCode() {
        return code;
    }
}
