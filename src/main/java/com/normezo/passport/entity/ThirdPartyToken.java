/*
 * Gson-mapped holder for a third-party login result: nickname, icon, id, token pair, expiry and
 * scope. Each field is bound to a snake_case JSON key by @SerializedName, so Gson fills it by that
 * key whatever the Java name is. It extends Entity and so also carries whatever Entity stores.
 * toString lists all seven fields, tokens included.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

public class ThirdPartyToken extends Entity {

    /**
     * Gson matches the key nickname, not the field name nickName, so changing the annotation value
     * breaks parsing.
     */
    @SerializedName("nickname")
    private String nickName;
    @SerializedName("icon")
    private String icon;
    @SerializedName("third_id")
    private String thirdId;
    /**
     * A primitive long, so it stays 0 when expires_in is missing from the JSON.
     */
    @SerializedName("expires_in")
    private long expiresIn;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    /**
     * Kept as a single string, unlike TpaConfig, which reads scope as a list.
     */
    @SerializedName("scope")
    private String scope;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getIcon() {
        return icon;
    }

    public String getNickName() {
        return nickName;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getScope() {
        return scope;
    }

    public String getThirdId() {
        return thirdId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }

    @Override
    public String toString() {
        return "ThirdPartyToken{" +
               "nickName='" + nickName + '\'' +
               ", icon='" + icon + '\'' +
               ", thirdId='" + thirdId + '\'' +
               ", expiresIn=" + expiresIn +
               ", accessToken='" + accessToken + '\'' +
               ", refreshToken='" + refreshToken + '\'' +
               ", scope='" + scope + '\'' +
               '}';
    }
}
