/*
 * Plain holder for a provider name, user id, access token and an ErrorCode, extending Entity.
 */
package com.normezo.passport.entity;

import com.normezo.passport.ErrorCode;

public class Token extends Entity {
    private String provider;
    private String uid;
    private String accessToken;
    /**
     * This ErrorCode object is separate from the error code that toString prints.
     */
    private ErrorCode error;

    public String getAccessToken() {
        return accessToken;
    }

    public ErrorCode getError() {
        return error;
    }

    public String getProvider() {
        return provider;
    }

    public String getUid() {
        return uid;
    }

    public void setAccessToken(String access_token) {
        this.accessToken = access_token;
    }

    public void setError(ErrorCode error) {
        this.error = error;
    }

    public void setProvider(String app) {
        this.provider = app;
    }

    public void setUid(String id) {
        this.uid = id;
    }

    @Override
    public String toString() {
        // getErrorCode() is not declared here, so it comes from Entity, and the error field above
        // is not printed.
        return "Token [provider=" + provider + ", uid=" + uid + ", accessToken=" + accessToken + ", errorCode=" + getErrorCode() + "]";
    }
}
