/*
 * Stand-in for the Xiaomi account OAuth SDK, which no registry serves: only the members the
 * account SDK calls. The outcome of an authorisation: a code or an access token.
 */
package com.xiaomi.account.openauth;

public class XiaomiOAuthResults {
    private final String mCode;
    private final String mAccessToken;

    XiaomiOAuthResults(String code, String accessToken) {
        mCode = code;
        mAccessToken = accessToken;
    }

    public String getCode() {
        return mCode;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public boolean hasError() {
        return false;
    }

    public String getErrorCode() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }
}
