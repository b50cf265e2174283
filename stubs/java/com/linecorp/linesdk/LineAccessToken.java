/*
 * Stand-in for the LINE login SDK, which no registry serves: only the members the account SDK
 * calls. The access token of a LINE login.
 */
package com.linecorp.linesdk;

public class LineAccessToken {
    private final String mAccessToken;

    public LineAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
