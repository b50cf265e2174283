/*
 * Describes one linked third-party account: its id and type, nickname, bond date, the access and
 * refresh tokens and an expiresIn count. It also carries the result and error code it inherits
 * from Entity. Gson fills it from snake_case keys. BindList holds a list of these, and BindResult
 * holds a single one.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

public class BindAccount extends Entity {

    @SerializedName("access_token")
    private String accessToken;
    /**
     * Kept as the raw string from bond_date, with no parsing or format check here.
     */
    @SerializedName("bond_date")
    private String bondDate;
    /**
     * This is a primitive, so a reply without expires_in leaves it at 0 rather than null, and a
     * missing value cannot be told apart from zero.
     */
    @SerializedName("expires_in")
    private long expiresIn;
    @SerializedName("nick_name")
    private String nickName;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("third_id")
    private String thirdId;
    @SerializedName("third_type")
    private String thirdType;

    public BindAccount() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getBondDate() {
        return bondDate;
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

    public String getThirdId() {
        return thirdId;
    }

    public String getThirdType() {
        return thirdType;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setBondDate(String bondDate) {
        this.bondDate = bondDate;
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

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }

    public void setThirdType(String thirdType) {
        this.thirdType = thirdType;
    }

    /**
     * Prints result and errorCode through the Entity getters, then nickName, thirdType, bondDate
     * and thirdId. accessToken, refreshToken and expiresIn are left out of the text.
     */
    @Override
    public String toString() {
        return "BindAccount{" +
                "result='" + getResult() + '\'' +
                " ,errorCode='" + getErrorCode() + '\'' +
                ", nickName='" + nickName + '\'' +
                ", thirdType='" + thirdType + '\'' +
                ", bondDate='" + bondDate + '\'' +
                ", thirdId='" + thirdId + '\'' +
                '}';
    }
}
