package com.normezo.passport.entity;

import com.c.a.a.c_2;

import java.io.Serializable;

/**
 * Holds a token and its id. Both stay null until set, and toString prints both values in full.
 */
public class AccessToken implements Serializable {

    @c_2(a = "token")
    private String token;
    @c_2(a = "token_id")
    private String tokenId;

    public String getToken() {
        return token;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    @Override
    public String toString() {
        return "AccessToken{" +
                "token='" + token + '\'' +
                ", tokenId='" + tokenId + '\'' +
                '}';
    }
}
