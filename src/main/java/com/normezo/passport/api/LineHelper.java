/*
 * Starts LINE login with startActivityForResult and maps the result back through a stored
 * callback. getAccessToken checks the config with Utils.verifyParamByTpac. It chooses app login
 * when the LINE app package is installed and web login otherwise, then launches with
 * LINE_REQUEST_CODE. The host activity must forward onActivityResult here, where SUCCESS, CANCEL
 * and other response codes are reported.
 */
package com.normezo.passport.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.normezo.passport.IAccount;
import com.normezo.passport.PanLog;
import com.normezo.passport.entity.TpaConfig;
import com.normezo.passport.utils.Utils;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.lang.ref.WeakReference;

public class LineHelper {
    private static final int LINE_REQUEST_CODE = 9004;

    private WeakReference<android.app.Activity> mActivityRef;
    private IAccount.Callback<LineLoginResult, String> mCallback;

    /**
     * Shortcut that passes is3Party as true.
     */
    public void getAccessToken(Activity activity, TpaConfig tpaConfig, final IAccount.Callback<LineLoginResult, String> callback) {
        getAccessToken(activity, true, tpaConfig, callback);
    }

    public void getAccessToken(Activity activity,
                               boolean is3Party,
                               TpaConfig mTpaConfig,
                               final IAccount.Callback<LineLoginResult, String> callback) {
        if(callback == null) {
            return;
        }
        // The callback is stored before validation, so a later onActivityResult can still reach it
        // even when this call fails with C030001.
        mCallback = callback;

        // In both branches the activity must be non-null, since it is dereferenced below.
        if (is3Party) {
            mActivityRef = new WeakReference<>(activity);

            activity = mActivityRef.get();
        }

        if(mTpaConfig == null || !Utils.verifyParamByTpac("line", mTpaConfig)) {
            PanLog.d("config is null or check is not passed");
            callback.onError("C030001");
            return;
        }
        boolean webLoginPreferred = true;
        // getPackageInfo throws when the LINE app is missing. Catching Throwable keeps web login
        // as the fallback for any lookup failure.
        try {
            activity.getPackageManager().getPackageInfo("jp.naver.line.android", PackageManager.GET_ACTIVITIES);
            webLoginPreferred = false;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Intent intent;
        if(webLoginPreferred) {
            // Account web login(For devices without LINE app or online users not yet authorized with LINE app.)
            intent = LineLoginApi.getLoginIntentWithoutLineAppAuth(activity.getApplicationContext(), mTpaConfig.getAppId());
        } else {
            // LINE app login
            intent = LineLoginApi.getLoginIntent(activity.getApplicationContext(), mTpaConfig.getAppId());
        }
        activity.startActivityForResult(intent, LINE_REQUEST_CODE/* Request code */);
        PanLog.i("LineHelper start success -->webLogin:" + webLoginPreferred);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mCallback == null) {
            PanLog.e("LineHelper onActivityResult callback is null");
            return;
        }
        if (requestCode == LINE_REQUEST_CODE) {
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
            String msg;
            // SUCCESS passes the whole result. CANCEL reports C010000, and any other code reports
            // C040002 after its error data is logged.
            switch (result.getResponseCode()) {
                case SUCCESS:
                    mCallback.onSuccess(result);
                    break;
                case CANCEL:
                    mCallback.onError("C010000");
                    msg = "LINE Login Canceled by user!!";
                    PanLog.e(msg);
                    break;
                default:
                    mCallback.onError("C040002");
                    msg = "LINE Login FAILED:" + result.getErrorData().toString();
                    PanLog.e(msg);
                    break;
            }
        }
    }
}
