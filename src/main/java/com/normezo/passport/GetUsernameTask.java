package com.normezo.passport;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * Fetches a Google OAuth token on the AsyncTask worker thread. GoogleAuthUtil.getToken blocks on
 * the network, so it must not run on the main thread.
 */
public class GetUsernameTask extends AsyncTask<Void, Void, Void> {
    Activity mActivity;
    String mScope;
    String mName;
    IAccount.Callback<String,String> mCallback;
    GetUsernameTask(Activity activity, String name, String scope,IAccount.Callback<String,String> callback) {
        this.mActivity = activity;
        this.mScope = scope;
        this.mName = name;
        this.mCallback = callback;
    }
    @Override
    protected Void doInBackground(Void... params) {
        try {
            String token = fetchToken();
            if (token != null) {
                mCallback.onSuccess(token);
            }
        } catch (IOException e) {
            // The fetchToken() method handles Google-specific exceptions,
            // so this indicates something went wrong at a higher level.
            // Examples include a Google account is failing to authenticate,
            // the device has no data connectivity, etc.
            mCallback.onError(ErrorCode.NO_NETWORK_ERROR);
        }
        return null;
    }
    /**
     * Returns null when Google auth throws either exception, after reporting it to mCallback; a
     * recoverable one also starts Google's intent that lets the user fix it. An IOException
     * propagates to doInBackground, which reports it.
     */
    protected String fetchToken() throws IOException {
        String token = null;
        try {
            token = GoogleAuthUtil.getToken(mActivity, mName, mScope);

        } catch (UserRecoverableAuthException userRecoverableException) {
            // GooglePlayServices.apk is either old, disabled, or not present, or the user has
            // not granted consent yet
            if (userRecoverableException.getIntent() != null) {
                mActivity.startActivity(userRecoverableException.getIntent());
            }
            mCallback.onError(ErrorCode.TPA_DENIED_ERROR);
        } catch (GoogleAuthException e) {
            // Some other type of unrecoverable exception has occurred.
            mCallback.onError(ErrorCode.TPA_DONE_ERROR_RESULT);
        }
        return token;
    }

}
