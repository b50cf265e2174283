/*
 * Runs the Xiaomi OAuth login and then exchanges or refreshes its code for a third-party token on
 * the server. getOAuthCode turns the configured scopes into ints and starts the Xiaomi authorize
 * flow. It waits for the result on an AsyncTask and maps the outcome to a success or to one of
 * several error codes. getAccessToken and refreshToken pass a code to WebAPI and forward its reply
 * to the same kind of callback, so the OAuth code from the first step is what the token calls
 * need.
 */
package com.normezo.passport.api;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.normezo.passport.AccountApi;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.PanLog;
import com.normezo.passport.entity.ThirdPartyToken;
import com.normezo.passport.entity.TpaConfig;
import com.normezo.passport.net.WebAPI;
import com.normezo.passport.utils.Utils;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.IOException;
import java.util.List;

public class XiaoMiHelper {

    /**
     * Reports exactly one error or success through callback; a setup failure returns before any
     * AsyncTask is started.
     */
    public static void getOAuthCode(final Activity sourceActivity, TpaConfig tpaConfig,
                                    final IAccount.Callback<XiaomiOAuthResults, ErrorCode> callback) {
        int[] scope;
        try {
            // Each scope string must parse as an int: for example ["1","3"] becomes {1,3}, while
            // "abc" throws NumberFormatException and reports C030001.
            List<String> scopes = tpaConfig.getScope();
            scope = new int[scopes.size()];
            for (int i = 0; i < scope.length; i++) {
                scope[i] = Integer.parseInt(scopes.get(i));
            }
        } catch (Exception e) {
            AccountApi.onErrorCallback(callback, ErrorCode.builder("C030001"));
            return;
        }
        boolean noMiui = Utils.isNoMiui(sourceActivity.getApplicationContext());

        try {
            // Long.parseLong on the app id and the SDK start call both sit in this try, so a
            // non-numeric app id or a failure to start reports C030010 from the outer catch.
            final XiaomiOAuthFuture future = new XiaomiOAuthorize()
                    .setAppId(Long.parseLong(tpaConfig.getAppId()))
                    .setRedirectUrl(tpaConfig.getRedirectUrl())
                    .setScope(scope)
                    .setKeepCookies(tpaConfig.isKeepCookies())
                    .setNoMiui(noMiui)
                    .setSkipConfirm(tpaConfig.isSkipConfirm())
                    .startGetOAuthCode(sourceActivity);

            new AsyncTask<Void, Void, XiaomiOAuthResults>() {
                // Set on the background thread when getResult fails, and read later by
                // onPostExecute to choose the error code; it stays null on success.
                Exception e;

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected XiaomiOAuthResults doInBackground(Void... params) {
                    XiaomiOAuthResults result = null;
                    try {
                        // getResult blocks until the user finishes or cancels the Xiaomi flow,
                        // which is why it runs in doInBackground and not on the main thread.
                        result = (XiaomiOAuthResults) future.getResult();
                    } catch (IOException | OperationCanceledException | XMAuthericationException e) {
                        this.e = e;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(XiaomiOAuthResults result) {
                    if (result != null) {
                        String code = result.getCode();
                        if (PanLog.isLoggable()) {
                            PanLog.d("Mi sdk success");
                        }
                        // An SDK-level error is checked before the code, so a result that carries
                        // an error reports C030010 even if it also holds a code.
                        if (result.hasError()) {
                            AccountApi.onErrorCallback(callback, ErrorCode.builder("C030010"));
                            PanLog.e("Mi sdk get oauth_code error:" + result.getErrorCode() + " error_msg:" + result.getErrorMessage());
                        } else if (!TextUtils.isEmpty(code)) {
                            AccountApi.onSuccessCallback(callback, result);
                        } else {
                            PanLog.d("mi oauth code is null");
                            AccountApi.onErrorCallback(callback, ErrorCode.builder("C020004"));
                        }
                    } else if (e != null) {
                        // At most one of these three checks matches, because e holds one of the
                        // three exception types caught in doInBackground.
                        if (e instanceof OperationCanceledException) {
                            AccountApi.onErrorCallback(callback, ErrorCode.builder("C010000"));
                        }
                        if (e instanceof XMAuthericationException) {
                            AccountApi.onErrorCallback(callback, ErrorCode.builder("C040000"));
                        }
                        // An IO failure while waiting for the result reports C040001.
                        if (e instanceof IOException) {
                            AccountApi.onErrorCallback(callback, ErrorCode.builder("C040001"));
                        }
                    } else {
                        // A null result with no stored exception still reports C040001, so the
                        // callback is always answered.
                        AccountApi.onErrorCallback(callback, ErrorCode.builder("C040001"));
                    }
                }
            }.execute();
        } catch (Exception e) {
            AccountApi.onErrorCallback(callback, ErrorCode.builder("C030010"));
        }
    }

    public static void getAccessToken(final Context context, final String party, final String region, final String code,
                                      final IAccount.Callback<ThirdPartyToken, ErrorCode> callback) {
        // Server failures reach onFailure and are turned into an ErrorCode through
        // WebAPI.getError.
        WebAPI.getThirdPartyAccessToken(context, party, region, code, new WebAPI.HttpCallback<ThirdPartyToken>() {
            @Override
            public void onSuccess(ThirdPartyToken result) {
                if (callback != null) {
                    // A reply that arrives successfully can still carry an error in its body, and
                    // its own error code is passed on to the callback.
                    if (result.hasError()) {
                        AccountApi.onErrorCallback(callback, ErrorCode.builder(result.getErrorCode()));
                    } else {
                        AccountApi.onSuccessCallback(callback, result);
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                AccountApi.onErrorCallback(callback, ErrorCode.builder(WebAPI.getError(error)));
            }
        });
    }

    public static void refreshToken(final Context context, final String party, final String region,
                                    final String code, final IAccount.Callback<ThirdPartyToken, ErrorCode> callback) {
        // Works the same way as getAccessToken, but calls the refresh endpoint; the code argument
        // is what is sent for the refresh.
        WebAPI.thirdPartyRefreshToken(context, party, region, code, new WebAPI.HttpCallback<ThirdPartyToken>() {
            @Override
            public void onSuccess(ThirdPartyToken result) {
                if (callback != null) {
                    if (result.hasError()) {
                        AccountApi.onErrorCallback(callback, ErrorCode.builder(result.getErrorCode()));
                    } else {
                        AccountApi.onSuccessCallback(callback, result);
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                AccountApi.onErrorCallback(callback, ErrorCode.builder(WebAPI.getError(error)));
            }
        });
    }
}
