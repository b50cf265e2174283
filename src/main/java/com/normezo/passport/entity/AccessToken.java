/*
 * Holds a token string and its id as Gson reads them from the JSON keys token and token_id. Result
 * carries one of these under the accesstoken_info key.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AccessToken implements Serializable {

    @SerializedName("token")
    private String token;
    @SerializedName("token_id")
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
        // Output looks like AccessToken{token='x', tokenId='y'}. A null field prints as the text
        // null.
        return "AccessToken{" +
                "token='" + token + '\'' +
                ", tokenId='" + tokenId + '\'' +
                '}';
    }
}
