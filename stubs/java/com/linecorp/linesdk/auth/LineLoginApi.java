/*
 * Stand-in for the LINE login SDK, which no registry serves: only the members the account SDK
 * calls. The login intent names the LINE login screen (an app on the phone or a web page) with the
 * channel id; the screen answers with the extra "access_token" in its result, which
 * getLoginResultFromIntent reads. No result data means the user cancelled.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineCredential;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_WEB_LOGIN = "web_login";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent(ACTION_LOGIN).putExtra(EXTRA_CHANNEL_ID, channelId);
    }

    public static Intent getLoginIntentWithoutLineAppAuth(Context context, String channelId) {
        return getLoginIntent(context, channelId).putExtra(EXTRA_WEB_LOGIN, true);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (token == null) {
            return new LineLoginResult(LineLoginResult.ResponseCode.CANCEL, null);
        }
        return new LineLoginResult(LineLoginResult.ResponseCode.SUCCESS, new LineCredential(new LineAccessToken(token)));
    }
}
