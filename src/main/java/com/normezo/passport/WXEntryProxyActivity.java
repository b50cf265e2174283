/*
 * Receives the WeChat SDK's authorization response and turns it into a login call or an error for
 * a callback that was set earlier. The request context lives in static fields. setRequestInfo
 * stores the call type, country, config and login flags, and setCallback stores the callback.
 * handleIntent reads all of these when the activity is created or reused. With AUTH_TYPE the
 * returned code goes to AccountApiV2.loginV2, and with BIND_TYPE it is wrapped in a LoginToken and
 * returned as is.
 */
package com.normezo.passport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.normezo.passport.entity.LoginToken;
import com.normezo.passport.entity.TpaConfig;
import com.normezo.passport.v2.impl.AccountApiV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXEntryProxyActivity extends Activity {

    /**
     * Values for callType. Any other value means a successful response neither logs in nor calls
     * back.
     */
    public static final int AUTH_TYPE = 1;
    public static final int BIND_TYPE = 2;

    /**
     * These are static so that values set before the SDK launches this activity reach the new
     * instance. They persist across requests until they are overwritten, and clear resets only the
     * callback and config.
     */
    private static String countryCode;
    private static boolean allowFastLogin;
    private static boolean isLogin;
    private static int callType;
    private static IAccount.Callback<LoginToken, ErrorCode> mCallback;
    private static TpaConfig mTpaConfig;

    public static void clear() {
        mCallback = null;
        mTpaConfig = null;
    }

    /**
     * The whole response, including openId and the other fields, is logged only when PanLog is
     * loggable.
     */
    private void debugInfo(SendAuth.Resp resp){

        if (PanLog.isLoggable()) {
            PanLog.d("OK ErrCode:" + resp.errCode
                    + "\nerrStr:" + resp.errStr
                    + "\ntransaction:" + resp.transaction
                    + "\nopenId:" + resp.openId
                    + "\nstate:" + resp.state
                    + "\nurl:" + resp.url
                    + "\nlang:" + resp.lang
                    + "\ncountry:" + resp.country);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PanLog.d("onCreate");
        // onCreate and onNewIntent both route through handleIntent, so a response delivered to an
        // existing instance is handled the same as one that creates it.
        handleIntent(getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PanLog.d("destroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PanLog.d("onNewIntent");
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        PanLog.d(intent+"");
        SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());
        // A response that is not a SendAuth type is ignored, and the activity stays open.
        if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
            return;
        }

        PanLog.d("###############" + resp.errCode);
        debugInfo(resp);
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            if (!TextUtils.isEmpty(resp.code)) {
                // The activity finishes before the callback and config checks, so it closes even
                // when there is nothing to notify.
                finish();
                if (mCallback == null) {
                    PanLog.e("wechat callback is null");
                    return;
                }
                if(mTpaConfig != null) {
                    if (callType == AUTH_TYPE) {
                        AccountApiV2.loginV2(getApplicationContext(), "wechat", "request_token",
                            mTpaConfig.getThirdName(), resp.code, countryCode, allowFastLogin, isLogin, mCallback);
                    } else if(callType == BIND_TYPE) {
                        LoginToken code = new LoginToken();
                        code.setResult(resp.code);
                        AccountApiV2.onSuccessCallback(mCallback, code);
                    }
                } else {
                    PanLog.e("wechat callback error [TpaConfig is null]");
                    AccountApiV2.onErrorCallback(mCallback, "C020004");
                }
            } else {
                PanLog.e("wechat callback error [code is empty]");
                finishForErrorCallback(mCallback, "C040003");
            }
        } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            PanLog.e("wechat callback error [code is empty]");
            finishForErrorCallback(mCallback, "C040000");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            PanLog.e("wechat callback error [user cancel]");
            finishForErrorCallback(mCallback, "C010000");
        } else {
            PanLog.e("wechat callback error [TPA_DONE_NO_RESULT]");
            finishForErrorCallback(mCallback, "C040001");
        }
    }

    /**
     * Finishes the activity, then posts the error through AccountApiV2.onErrorCallback to the
     * static mCallback. The callback argument is only written to the debug log.
     */
    private void finishForErrorCallback(IAccount.Callback<LoginToken, ErrorCode> callback, String code) {
        if (PanLog.isLoggable()) {
            PanLog.d("finishForErrorCallback callback " + (callback == null ? "is null" : callback));
            PanLog.d("##Callback Error " + code);
        }
        finish();
        AccountApiV2.onErrorCallback(mCallback, code);
    }

    /**
     * Call this together with setCallback before the SDK response arrives, or handleIntent will
     * read values left from an earlier request. The type and config are stored through
     * setTpaConfig.
     */
    public static void setRequestInfo(int type, String country, TpaConfig tpaConfig, boolean af, boolean autoLogin) {
        countryCode = country;
        setTpaConfig(tpaConfig, type);
        allowFastLogin = af;
        isLogin = autoLogin;
    }

    public static void setCallback(IAccount.Callback<LoginToken, ErrorCode> callback) {
        mCallback = callback;
    }

    public static IAccount.Callback<LoginToken, ErrorCode> getCallback() {
        return mCallback;
    }

    public static void setTpaConfig(TpaConfig tpaConfig, int type) {
        callType = type;
        mTpaConfig = tpaConfig;
    }
}
