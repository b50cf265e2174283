/*
 * Stand-in for the LINE login SDK, which no registry serves: only the members the account SDK
 * calls. The outcome of a LINE login.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineCredential;

public class LineLoginResult {
    public enum ResponseCode { SUCCESS, CANCEL, INTERNAL_ERROR }

    private final ResponseCode mResponseCode;
    private final LineCredential mCredential;

    public LineLoginResult(ResponseCode responseCode, LineCredential credential) {
        mResponseCode = responseCode;
        mCredential = credential;
    }

    public ResponseCode getResponseCode() {
        return mResponseCode;
    }

    public LineCredential getLineCredential() {
        return mCredential;
    }

    public String getErrorData() {
        return mResponseCode.name();
    }
}
