/*
 * Gson-mapped settings for a third-party sign-in: app id, requested scopes, redirect URL, provider
 * name and two flags. Unlike the other entities, it does not extend Entity and has no toString.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TpaConfig {

    @SerializedName("appid")
    private String appId;
    /**
     * Read from a JSON array of strings. getScope returns the stored list itself, so changes made
     * through it alter this object.
     */
    @SerializedName("scope")
    private List<String> scope;
    @SerializedName("redirect_url")
    private String redirectUrl;
    @SerializedName("third_name")
    private String thirdName;
    /**
     * Both flags are primitives and default to false when their JSON keys are missing.
     */
    @SerializedName("skip_confirm")
    private boolean skipConfirm;
    @SerializedName("keep_cookies")
    private boolean keepCookies;

    public String getAppId() {
        return appId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public List<String> getScope() {
        return scope;
    }

    public String getThirdName() {
        return thirdName;
    }

    public boolean isKeepCookies() {
        return keepCookies;
    }

    public boolean isSkipConfirm() {
        return skipConfirm;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setKeepCookies(boolean keepCookies) {
        this.keepCookies = keepCookies;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setScope(List<String> scope) {
        this.scope = scope;
    }

    public void setSkipConfirm(boolean skipConfirm) {
        this.skipConfirm = skipConfirm;
    }

    public void setThirdName(String thirdName) {
        this.thirdName = thirdName;
    }
}
