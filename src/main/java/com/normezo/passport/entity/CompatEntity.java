/*
 * Reads an alternate login reply whose keys run together without underscores (tokeninfo,
 * registinfo, thirdpartyinfo) and converts it into the LoginToken shape used elsewhere in the
 * package. Gson fills the outer fields and the three nested holder classes. buildLoginToken then
 * copies their values field by field into a new LoginToken, UserInfo.RegistInfo, the package-level
 * TokenInfo and a UserInfo. The copy holds values, not references to these holders, so it must be
 * built after parsing, and later setter calls here do not reach a LoginToken that was already
 * built.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CompatEntity implements Serializable {

    /**
     * This is the outer mutimelong, which buildLoginToken puts on the LoginToken base. TokenInfo
     * carries its own separate mutimelong value.
     */
    @SerializedName("mutimelong")
    private long mutimeLong;

    @SerializedName("provider")
    private String provider;

    @SerializedName("registinfo")
    private RegistInfo registInfo;

    /**
     * Copied as the raw string into LoginToken.setResult, with no check on its value here.
     */
    @SerializedName("result")
    private String result;

    @SerializedName("thirdpartyinfo")
    private ThirdPartyInfo thirdPartyInfo;

    @SerializedName("tokeninfo")
    private TokenInfo tokenInfo;

    /**
     * Always returns a full tree, because RegistInfo, TokenInfo and UserInfo objects are created
     * even when the matching section is null. In that case their fields keep Java defaults of 0 or
     * null. With tokenInfo null, appToken and loginToken stay null, so LoginToken.isLogin on the
     * result is false.
     */
    public LoginToken buildLoginToken() {
        LoginToken loginToken = new LoginToken();
        // Only provider, result and mutimeLong reach the Entity base. error_code, user_id and the
        // other base fields stay unset, since this reply type has no source for them.
        loginToken.setProvider(provider);
        loginToken.setResult(result);
        loginToken.setMutimeLong(mutimeLong);

        // Copies only the registration date and the new-user value, and newUser is passed on
        // unchanged as the int it was read as.
        UserInfo.RegistInfo loginRegistInfo = new UserInfo.RegistInfo();
        if (registInfo != null) {
            loginRegistInfo.setRegistDate(registInfo.getRegistDate());
            loginRegistInfo.setNewUser(registInfo.getNewUser());
        }
        loginToken.setRegistInfo(loginRegistInfo);

        // Fully qualified because the nested CompatEntity.TokenInfo shadows the package-level
        // TokenInfo inside this class.
        com.normezo.passport.entity.TokenInfo loginTokenInfo = new com.normezo.passport.entity.TokenInfo();
        if (tokenInfo != null) {
            loginTokenInfo.setAppToken(tokenInfo.getAppToken());
            loginTokenInfo.setUserId(tokenInfo.getUserId());
            loginTokenInfo.setLoginToken(tokenInfo.getLoginToken());
            loginTokenInfo.setLastUpdateTtl(tokenInfo.getLastUpdateTtl());
            loginTokenInfo.setLastUpdateAppTtl(tokenInfo.getLastUpdateAppTtl());
            loginTokenInfo.setTtl(tokenInfo.getTtl());
            // appTtl and mutimeLong are read straight from the nested class's private fields,
            // which the outer class may access. They hold the same values their getters return.
            loginTokenInfo.setAppTtl(tokenInfo.appTtl);
            loginTokenInfo.setMutimeLong(tokenInfo.mutimeLong);
        }
        loginToken.setTokenInfo(loginTokenInfo);

        UserInfo userInfo = new UserInfo();
        if (thirdPartyInfo != null) {
            // The third-party icon becomes the user's avatar. thirdId is read from the field
            // directly.
            userInfo.setAvatar(thirdPartyInfo.getIcon());
            userInfo.setNickName(thirdPartyInfo.getNickName());
            userInfo.setThirdId(thirdPartyInfo.thirdId);
        }
        loginToken.setUserInfo(userInfo);

        return loginToken;
    }

    public long getMutimeLong() {
        return mutimeLong;
    }

    public String getProvider() {
        return provider;
    }

    public RegistInfo getRegistInfo() {
        return registInfo;
    }

    public String getResult() {
        return result;
    }

    public ThirdPartyInfo getThirdPartyInfo() {
        return thirdPartyInfo;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public void setMutimeLong(long mutimeLong) {
        this.mutimeLong = mutimeLong;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setRegistInfo(RegistInfo registInfo) {
        this.registInfo = registInfo;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setThirdPartyInfo(ThirdPartyInfo thirdPartyInfo) {
        this.thirdPartyInfo = thirdPartyInfo;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    /**
     * Parse target for registinfo. newUser comes from isnewuser as an int, registDate is a long,
     * and both are 0 when absent.
     */
    public static class RegistInfo {

        @SerializedName("isnewuser")
        private int newUser;
        @SerializedName("registdate")
        private long registDate;

        public int getNewUser() {
            return newUser;
        }

        public long getRegistDate() {
            return registDate;
        }

        public void setNewUser(int newUser) {
            this.newUser = newUser;
        }

        public void setRegistDate(long registDate) {
            this.registDate = registDate;
        }
    }

    /**
     * Parse target for thirdpartyinfo, whose three strings are null when their keys are absent.
     */
    public static class ThirdPartyInfo {

        @SerializedName("icon")
        private String icon;
        @SerializedName("nickname")
        private String nickName;
        @SerializedName("third_id")
        private String thirdId;

        public String getIcon() {
            return icon;
        }

        public String getNickName() {
            return nickName;
        }

        public String getThirdId() {
            return thirdId;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public void setThirdId(String thirdId) {
            this.thirdId = thirdId;
        }
    }

    /**
     * Parse target for tokeninfo. buildLoginToken copies each of its eight fields one-for-one into
     * the package-level TokenInfo, and the long fields are 0 when their keys are missing.
     */
    public static class TokenInfo {

        @SerializedName("apptoken")
        private String appToken;
        @SerializedName("appttl")
        private long appTtl;
        @SerializedName("lu_app_ttl")
        private long lastUpdateAppTtl;
        @SerializedName("lu_ttl")
        private long lastUpdateTtl;
        @SerializedName("logintoken")
        private String loginToken;
        @SerializedName("mutimelong")
        private long mutimeLong;
        @SerializedName("ttl")
        private long ttl;
        @SerializedName("userid")
        private String userId;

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

        public long getMutimeLong() {
            return mutimeLong;
        }

        public long getTtl() {
            return ttl;
        }

        public String getUserId() {
            return userId;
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

        public void setMutimeLong(long mutimeLong) {
            this.mutimeLong = mutimeLong;
        }

        public void setTtl(long ttl) {
            this.ttl = ttl;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }
}
