/*
 * Main login state: token info, provider, registration info, third-party user info and one or more
 * domains, on top of the Entity reply fields. Gson fills it directly from the snake_case format,
 * or CompatEntity.buildLoginToken builds one from the alternate format. isLogin judges login from
 * the token pair alone, and getRegion derives a region with a fallback.
 */
package com.normezo.passport.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginToken extends Entity {

    @SerializedName("domain")
    private Domain domain;
    @SerializedName("domains")
    private List<HttpDNS> domains;
    @SerializedName("provider")
    private String provider;
    /**
     * This registInfo is separate from the RegistInfo held inside userInfo, and getRegion reads
     * only the latter.
     */
    @SerializedName("regist_info")
    private UserInfo.RegistInfo registInfo;
    @SerializedName("token_info")
    private TokenInfo tokenInfo;
    /**
     * The thirdparty_info key maps to UserInfo, the object getRegion looks into.
     */
    @SerializedName("thirdparty_info")
    private UserInfo userInfo;

    public LoginToken() {
    }

    public Domain getDomain() {
        return domain;
    }

    public List<HttpDNS> getDomains() {
        return domains;
    }

    public String getProvider() {
        return provider;
    }

    public String getRegion() {
        // Returns the region from userInfo's own RegistInfo, or "cn" when userInfo or that
        // RegistInfo is null. A RegistInfo that exists but has a null region returns null, not cn.
        UserInfo userInfo = getUserInfo();
        if (userInfo != null && userInfo.getRegistInfo() != null) {
            return userInfo.getRegistInfo().getRegion();
        }
        return "cn";
    }

    public UserInfo.RegistInfo getRegistInfo() {
        return registInfo;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public boolean isLogin() {
        // Needs tokenInfo present with both appToken and loginToken non-empty. No ttl, expiry or
        // result value is checked, so an old token pair still counts as logged in.
        return tokenInfo != null
                && !TextUtils.isEmpty(tokenInfo.getAppToken())
                && !TextUtils.isEmpty(tokenInfo.getLoginToken());
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setDomains(List<HttpDNS> domains) {
        this.domains = domains;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setRegistInfo(UserInfo.RegistInfo registInfo) {
        this.registInfo = registInfo;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public String toString() {
        // domains prints as its size, or as an empty string when null, for example domains=3.
        return "LoginToken{" +
                "tokenInfo=" + tokenInfo +
                ", provider='" + provider + '\'' +
                ", registInfo=" + registInfo +
                ", userInfo=" + userInfo +
                ", domain=" + domain +
                ", domains=" + (domains != null ? domains.size() : "") +
                ", user_id="+ getUserId() +
                '}';
    }
}
