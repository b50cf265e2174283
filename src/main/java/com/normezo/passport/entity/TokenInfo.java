/*
 * Gson-mapped record of login state: a login token and an app token, each with a ttl and a
 * last-update value, plus the third-party name and id. Every field is bound to a JSON key by
 * @SerializedName. The class extends Entity, whose getUserId() supplies the user id that toString
 * prints. Getters and setters only copy values.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

public class TokenInfo extends Entity {

    @SerializedName("login_token")
    private String loginToken;
    @SerializedName("app_token")
    private String appToken;
    @SerializedName("third_name")
    private String thirdName;
    @SerializedName("third_id")
    private String thirdId;
    /**
     * The four long fields are primitives, so Gson leaves them at 0 when ttl, app_ttl, lu_ttl or
     * lu_app_ttl is missing.
     */
    @SerializedName("ttl")
    private long ttl;
    @SerializedName("app_ttl")
    private long appTtl;
    /**
     * The Java name differs from the JSON key lu_ttl, so code that reads raw JSON must use the
     * annotation value.
     */
    @SerializedName("lu_ttl")
    private long lastUpdateTtl;
    @SerializedName("lu_app_ttl")
    private long lastUpdateAppTtl;

    public String getAppToken() {
        return appToken;
    }

    public long getAppTtl() {
        return appTtl;
    }

    public long getLastUpdateAppTtl() {
        return lastUpdateAppTtl;
    }

    public long getLastUpdateTtl() {
        return lastUpdateTtl;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public String getThirdId() {
        return thirdId;
    }

    public String getThirdName() {
        return thirdName;
    }

    public long getTtl() {
        return ttl;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setAppTtl(long appTtl) {
        this.appTtl = appTtl;
    }

    public void setLastUpdateAppTtl(long lastUpdateAppTtl) {
        this.lastUpdateAppTtl = lastUpdateAppTtl;
    }

    public void setLastUpdateTtl(long lastUpdateTtl) {
        this.lastUpdateTtl = lastUpdateTtl;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }

    public void setThirdName(String thirdName) {
        this.thirdName = thirdName;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    /**
     * userId is not a field of this class; it is read through getUserId() from Entity.
     */
    @Override
    public String toString() {
        return "TokenInfo{" +
                "loginToken='" + loginToken + '\'' +
                ", appToken='" + appToken + '\'' +
                ", userId='" + getUserId() + '\'' +
                ", thirdName='" + thirdName + '\'' +
                ", thirdId='" + thirdId + '\'' +
                ", ttl=" + ttl +
                ", appTtl=" + appTtl +
                ", lastUpdateTtl=" + lastUpdateTtl +
                ", lastUpdateAppTtl=" + lastUpdateAppTtl +
                '}';
    }
}
