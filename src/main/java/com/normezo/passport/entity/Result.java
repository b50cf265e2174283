/*
 * Generic reply that carries an access token and a domain besides the Entity fields.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

public class Result extends Entity {

    @SerializedName("accesstoken_info")
    private AccessToken accessToken;
    @SerializedName("domain")
    private Domain domain;

    public Result() {
    }

    /**
     * Builds a local error result. hasError returns true only when errorCode is non-empty, so
     * passing null or a zero-length string gives an object that reports no error.
     */
    public Result(String errorCode) {
        setErrorCode(errorCode);
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    @Override
    public String toString() {
        // Leaves out every Entity field, including the error code, so an error result prints only
        // domain=null and accessToken=null.
        return "Result{" +
                "domain=" + domain +
                ", accessToken=" + accessToken +
                '}';
    }
}
