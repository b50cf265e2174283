/*
 * Stand-in for the LINE login SDK, which no registry serves: only the members the account SDK
 * calls. The credential of a finished LINE login.
 */
package com.linecorp.linesdk;

public class LineCredential {
    private final LineAccessToken mAccessToken;

    public LineCredential(LineAccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return mAccessToken;
    }
}
