/*
 * Wraps Google Sign-In for an activity: it gets an auth code with a server client ID, signs out
 * and revokes access. Each public action first calls getGoogleApiClient. That method validates the
 * "google" entry of the third-party config, builds the sign-in options and a GoogleApiClient once
 * per instance, and reports "ok" when the client is connected. getAuthCode then launches the
 * sign-in intent, and the account comes back only when the host activity forwards its result to
 * onActivityResult. Per-attempt connection failures are chained through mConnectionFailedListener,
 * so every waiting request hears of a failure.
 */
package com.normezo.passport.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.normezo.passport.IAccount;
import com.normezo.passport.PanLog;
import com.normezo.passport.entity.TpaConfig;
import com.normezo.passport.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class GoogleHelper {

    /**
     * This request code ties the startActivityForResult in getAuthCode to onActivityResult. A
     * result with any other code is ignored.
     */
    private static final int RC_GET_AUTH_CODE = 9003;

    private WeakReference<FragmentActivity> mActivityRef;

    /**
     * mGoogleApiClient and mGso are built on the first successful validation and then reused.
     * Later calls keep the first options and activity even if the config or activity changes.
     */
    private GoogleApiClient mGoogleApiClient;
    private GoogleSignInOptions mGso;
    /**
     * getAuthCode sets this and onActivityResult reads it. signOut and revokeAccess never touch
     * it.
     */
    private IAccount.Callback<GoogleSignInAccount, String> mCallback;
    /**
     * Holds the failure listener for the current connect attempt. The auto-manage listener reads
     * it and clears it, so each stored chain fires at most once.
     */
    private GoogleApiClient.OnConnectionFailedListener mConnectionFailedListener;

    /**
     * Reports "ok" once the client is connected, or reports one error code. The codes are C020005
     * for a null activity, C030001 for any config problem, C020004 when the activity cannot be
     * obtained, and C040002 when a connection fails. A null callback returns with nothing
     * reported.
     */
    private void getGoogleApiClient(FragmentActivity activity, final IAccount.Callback<String, String> callback) {
        if (callback == null) {
            return;
        }

        if (activity == null) {
            callback.onError("C020005");
            return;
        }

        Map<String, TpaConfig> configs;
        try {
            configs = Utils.getTpaConfigs(activity);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("C030001");
            return;
        }

        if (configs == null) {
            PanLog.d("configs is null");
            callback.onError("C030001");
            return;
        }
        TpaConfig mTpaConfig = configs.get("google");
        // A missing entry and a failed verifyParamByTpac check both give C030001.
        if(mTpaConfig == null || !Utils.verifyParamByTpac("google", mTpaConfig)) {
            PanLog.d("tpac is null or check is not passed");
            callback.onError("C030001");
            return;
        }

        final FragmentActivity act = new WeakReference<>(activity).get();
        if (act == null) {
            PanLog.d("FragmentActivity object is null");
            callback.onError("C020004");
            return;
        }

        String serverClientId = mTpaConfig.getAppId();
        List<String> scope = mTpaConfig.getScope();
        if (TextUtils.isEmpty(serverClientId) || scope == null) {
            PanLog.d("serverClientId or scopes is null");
            callback.onError("C030001");
            return;
        }
        // Only the suffix is checked, after trimming, so " x.apps.googleusercontent.com " passes.
        if(!serverClientId.trim().endsWith(".apps.googleusercontent.com")) {
            String message = "Invalid server client ID in strings.xml, must end with " +
                    ".apps.googleusercontent.com";
            PanLog.d("Message:" + message);
            callback.onError("C030001");
            return;
        }
        PanLog.d("serverClientId:" + serverClientId);
        for (String s : scope) {
            PanLog.d("scope:" + s);
        }

        // Every config scope is requested on top of the default sign-in scopes, along with email,
        // an ID token and a server auth code for the same client ID.
        if (mGso == null) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            for (String s : scope) {
                builder.requestScopes(new Scope(s));
            }
            mGso = builder.requestEmail()
                    .requestIdToken(serverClientId)
                    .requestServerAuthCode(serverClientId)
                    .build();
        }

        if(mGoogleApiClient == null) {
            PanLog.d("GoogleApiClient object is null");
            // enableAutoManage binds the client to the activity's lifecycle. Its failure listener
            // forwards to whatever chain mConnectionFailedListener holds at that moment.
            mGoogleApiClient = new GoogleApiClient.Builder(act)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, mGso)
                    .enableAutoManage((FragmentActivity) act, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            GoogleApiClient.OnConnectionFailedListener listener = mConnectionFailedListener;
                            mConnectionFailedListener = null;
                            if (listener != null) {
                                listener.onConnectionFailed(connectionResult);
                            }
                        }
                    })
                    .build();
        }

        // When the client is already connected, success is reported at once and no callbacks are
        // registered.
        if (mGoogleApiClient.isConnected()) {
            PanLog.d("GoogleApiClient isConnected");
            callback.onSuccess("ok");
            return;
        }
        // 连接成功回调
        final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnected(Bundle bundle) {
                PanLog.d("GoogleApiClient onConnected...");
                // Clears any pending failure chain and unregisters itself, so this callback fires
                // only for the attempt it was made for.
                mConnectionFailedListener = null;
                callback.onSuccess("ok");
                mGoogleApiClient.unregisterConnectionCallbacks(this);
            }
            @Override
            public void onConnectionSuspended(int i) {
                PanLog.d("GoogleApiClient connect...");
            }
        };
        // The new listener calls the one it replaces first. If two requests wait on the same
        // connect, a failure reaches the earlier request and then this one.
        final GoogleApiClient.OnConnectionFailedListener previous = mConnectionFailedListener;
        mConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                if (previous != null) {
                    previous.onConnectionFailed(connectionResult);
                }
                mGoogleApiClient.unregisterConnectionCallbacks(connectionCallbacks);
                // A result flagged as success still counts as "ok"; anything else reports C040002.
                boolean res = connectionResult.isSuccess();
                PanLog.d("onConnectionFailed " + res);
                if(res) {
                    callback.onSuccess("ok");
                } else {
                    callback.onError("C040002");
                }
            }
        };
        // The callbacks are registered before connect so the connected event cannot be missed.
        // connect is skipped while an attempt is already in progress, so a second request waits on
        // that attempt.
        mGoogleApiClient.registerConnectionCallbacks(connectionCallbacks);
        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            PanLog.d("GoogleApiClient disconnected");
            mGoogleApiClient.connect();
        }
    }

    /**
     * Keeps the callback for onActivityResult, makes sure the client is connected, then starts the
     * sign-in intent. An exception while launching is only printed, and no callback follows. A
     * null callback returns at once.
     */
    public void getAuthCode(FragmentActivity activity, final IAccount.Callback<GoogleSignInAccount, String> callback) {
        if(callback == null) {
            return;
        }
        mCallback = callback;
        mActivityRef = new WeakReference<>(activity);
        // fa is read once here. If it is null, or no client was built, onSuccess reports C020004.
        final FragmentActivity fa = mActivityRef.get();
        getGoogleApiClient(activity, new IAccount.Callback<String, String>() {
            @Override
            public void onSuccess(String userId) {
                if (fa != null && mGoogleApiClient != null) {
                    try {
                        Intent intent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                        fa.startActivityForResult(intent, RC_GET_AUTH_CODE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    PanLog.d("getGoogleApiClient onSuccess [inner handle error]");
                    callback.onError("C020004");
                }
            }
            @Override
            public void onError(String error) {
                PanLog.d("getGoogleApiClient onError " + error);
                callback.onError(error);
            }
        });
    }

    public boolean isGmsInstalled(Context context) {
        // Delegates to Utils.checkBrowser with the Google Play services package name.
        return Utils.checkBrowser(context, "com.google.android.gms");
    }
    /**
     * 删除用户, 需要重新授权
     */
    public void revokeAccess(FragmentActivity activity, IAccount.Callback<String, String> callback) {
        signOut(activity, true, callback);
    }

    /**
     * Uses the same client setup as getAuthCode. cleanToken picks revokeAccess over signOut. A
     * successful status reports "ok", a cancelled one reports C010000, and any other reports
     * C040001.
     */
    private void signOut(FragmentActivity activity, final boolean cleanToken,
                         final IAccount.Callback<String, String> callback) {
        if(callback == null) {
            return;
        }
        mActivityRef = new WeakReference<>(activity);
        final FragmentActivity fa = mActivityRef.get();
        getGoogleApiClient(activity, new IAccount.Callback<String, String>() {
            @Override
            public void onSuccess(String userId) {
                if (fa != null && mGoogleApiClient != null) {
                    ResultCallback<Status> resultCallback = new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                callback.onSuccess("ok");
                            } else {
                                callback.onError(status.isCanceled() ?
                                        "C010000" : "C040001");
                            }
                        }
                    };
                    PendingResult<Status> pendingResult;
                    if (!cleanToken) {
                        pendingResult = Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                    } else {
                        pendingResult = Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient);
                    }
                    pendingResult.setResultCallback(resultCallback);
                } else {
                    PanLog.d("getGoogleApiClient onSuccess [inner handle error]");
                    callback.onError("C020004");
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
    /**
     * 登出, 重新连接时不需要重新授权
     */
    public void signOut(FragmentActivity activity, IAccount.Callback<String, String> callback) {
        signOut(activity, false, callback);
    }

    /**
     * Success needs both result.isSuccess() and a non-null account. A null result, a failure
     * with no status or any status but a cancel reports C040002.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mCallback == null) {
            PanLog.d("GoogleHelper onActivityResult callback is null");
            return;
        }
        if (requestCode == RC_GET_AUTH_CODE) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if(result == null) {
                mCallback.onError("C040002");
                PanLog.e("google sign in result -->error{result is null}");
                return;
            }
            PanLog.d("onActivityResult:GET_AUTH_CODE:success:" + result.isSuccess());
            GoogleSignInAccount account = result.getSignInAccount();
            Status status = result.getStatus();
            if (result.isSuccess() && account != null) {
                PanLog.d("Auth code received"
                        + "\nUID:" + account.getId());
                mCallback.onSuccess(account);
                return;
            } else {
                // Only SIGN_IN_CANCELLED maps to C010000. Every other status code maps to C040002.
                if (status != null) {
                    int code = status.getStatusCode();
                    PanLog.d("onActivityResult Google code：" + code);
                    switch (code) {
                        case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                            mCallback.onError("C010000");
                            break;
                        default:
                            mCallback.onError("C040002");
                            break;
                    }
                } else {
                    mCallback.onError("C040002");
                }
            }
        }
    }
}
