/*
 * Gson-mapped profile of a third-party user: nickname, avatar, id, email, token pair and expiry,
 * plus a nested RegistInfo with registration details. UserInfo and RegistInfo both implement
 * Serializable, so the whole object graph can go through Java serialization. Only registInfo lacks
 * @SerializedName, so Gson matches it by the key registInfo. toString leaves out the tokens and
 * the expiry.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserInfo implements Serializable {

    @SerializedName("nickname")
    private String nickName;
    /**
     * The JSON key is icon even though the field is avatar.
     */
    @SerializedName("icon")
    private String avatar;
    @SerializedName("third_id")
    private String thirdId;
    @SerializedName("email")
    private String email;
    /**
     * Stays 0 when expires_in is missing, since it is a primitive long.
     */
    @SerializedName("expires_in")
    private long expiresIn;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    /**
     * With no annotation, this is filled only if the JSON has a registInfo object, and it stays
     * null otherwise.
     */
    private RegistInfo registInfo;

    public String getAccessToken() {
        return accessToken;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getEmail() {
        return email;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getNickName() {
        return nickName;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public RegistInfo getRegistInfo() {
        return registInfo;
    }

    public String getThirdId() {
        return thirdId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setRegistInfo(RegistInfo registInfo) {
        this.registInfo = registInfo;
    }

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }

    /**
     * Prints registInfo through its own toString, or "null" when it is absent.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
               "nickName='" + nickName + '\'' +
               ", avatar='" + avatar + '\'' +
               ", thirdId='" + thirdId + '\'' +
               ", email='" + email + '\'' +
               ", registInfo=" + registInfo +
               '}';
    }

    /**
     * A static nested type, so Gson can create it without an enclosing UserInfo.
     */
    public static class RegistInfo implements Serializable {

        /**
         * Kept as the int sent under is_new_user, with no conversion to boolean.
         */
        @SerializedName("is_new_user")
        private int newUser;
        /**
         * Left at 0 when regist_date is missing.
         */
        @SerializedName("regist_date")
        private long registDate;
        @SerializedName("region")
        private String region;
        @SerializedName("country_code")
        private String countryCode;

        public String getCountryCode() {
            return countryCode;
        }

        public int getNewUser() {
            return newUser;
        }

        public String getRegion() {
            return region;
        }

        public long getRegistDate() {
            return registDate;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public void setNewUser(int newUser) {
            this.newUser = newUser;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setRegistDate(long registDate) {
            this.registDate = registDate;
        }

        @Override
        public String toString() {
            return "RegistInfo [newUser=" + getNewUser() + ", registDate=" + registDate + ", region=" + region
                    + ", countryCode=" + countryCode + "]";
        }
    }
}
