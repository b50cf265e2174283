/*
 * Runs a Xiaomi account authorization and returns an access token string or an error code through
 * an IAccount.Callback. miSSO reads the "xiaomi" entry from the tpac.json asset, turns its scope
 * strings into ints and starts the SDK's token request. It then hands the returned future to
 * waitAndShowFutureResult, which waits for it off the main thread. Errors go through onError,
 * which posts the callback to the main looper, and success is delivered from onPostExecute.
 */
package com.normezo.passport;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.normezo.passport.entity.TpaConfig;
import com.normezo.passport.utils.Utils;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * 第三方授权服务
 */
public class PartnerAuthHandler {

    /**
     * A null activity returns with no callback at all. Config failures post exactly one code and
     * return: C030000 when the asset read throws IOException, C030002 when parsing yields null,
     * and C030001 when there is no "xiaomi" entry.
     */
    public static void miSSO(Activity activity, final IAccount.Callback<String, String> callback) {
        Activity act = new WeakReference<>(activity).get();
        if (act == null) {
            return;
        }
        // Get configuration file information
        Context appContext = act.getApplicationContext();
        Map<String, TpaConfig> configs;
        try {
            String content = Utils.assets2String(appContext, "tpac.json");
            Gson gson = new GsonBuilder().create();
            // The asset must be a JSON object keyed by provider name, and Gson maps each value
            // onto a TpaConfig.
            configs = gson.fromJson(content, new TypeToken<Map<String, TpaConfig>>() {
            }.getType());
        } catch (IOException e) {
            onError(callback, "C030000");
            return;
        }

        // Gson returns null for empty content, so an empty asset also ends here.
        if (configs == null) {
            PanLog.d("C030002");
            onError(callback, "C030002");
            return;
        }
        TpaConfig mTpaConfig = configs.get("xiaomi");
        if(mTpaConfig == null) {
            onError(callback, "C030001");
            return;
        }
        // Each scope entry must be a decimal integer string, so ["1","3"] becomes {1, 3}. A
        // non-numeric entry throws NumberFormatException out of this method.
        List<String> scopeStr = mTpaConfig.getScope();
        int len = scopeStr.size();
        int[] scope = new int[len];
        for (int i = 0; i < len; i++) {
            scope[i] = Integer.parseInt(scopeStr.get(i));
        }

        // The app id string is parsed as a long. startGetAccessToken hands back a future, and its
        // result is collected by the AsyncTask below.
        waitAndShowFutureResult(activity, new XiaomiOAuthorize()
                .setAppId(Long.parseLong(mTpaConfig.getAppId()))
                .setRedirectUrl(mTpaConfig.getRedirectUrl())
                .setScope(scope)
                .setKeepCookies(false)
                .setNoMiui(false)
                .setSkipConfirm(mTpaConfig.isSkipConfirm())
                .startGetAccessToken(activity), callback);
    }

    /**
     * The code is logged on the calling thread. The callback then runs on the UI thread even when
     * onError is called from a worker, and a null callback is skipped inside the Runnable.
     */
    public static void onError(IAccount.Callback<String, String> callback, final String code) {
        PanLog.d(code);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    private static <V> void waitAndShowFutureResult(Activity activity,
                                                    final XiaomiOAuthFuture<V> future,
                                                    final IAccount.Callback<String, String> callback) {
        // getResult blocks, so it runs in doInBackground. onPostExecute maps cancellation to
        // C010000, authentication failure to C040000, and an I/O failure or a null result with no
        // exception to C040001.
        new AsyncTask<Void, Void, V>() {
            // doInBackground can only return the result, so the caught exception is kept in this
            // field and read by onPostExecute on the main thread.
            Exception e;
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected V doInBackground(Void... params) {
                V result = null;
                try {
                    result = future.getResult();
                } catch (IOException | OperationCanceledException | XMAuthericationException e) {
                    this.e = e;
                }
                return result;
            }
            @Override
            protected void onPostExecute(V result) {
                if (result == null || !(result instanceof XiaomiOAuthResults) || (XiaomiOAuthResults) result == null) {
                    if (e != null) {
                        if (e instanceof OperationCanceledException) {
                            onError(callback, "C010000");
                        }
                        if (e instanceof XMAuthericationException) {
                            onError(callback, "C040000");
                        }
                        if (e instanceof IOException) {
                            onError(callback, "C040001");
                        }
                    } else {
                        onError(callback, "C040001");
                    }
                } else {
                    // No posting is needed here because onPostExecute already runs on the main
                    // thread.
                    XiaomiOAuthResults res = (XiaomiOAuthResults) result;
                    if (callback != null) {
                        callback.onSuccess(res.getAccessToken());
                    }
                }
            }
        }.execute();
    }
}
