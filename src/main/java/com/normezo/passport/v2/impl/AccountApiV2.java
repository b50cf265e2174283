/*
 * Logs users in through one of five third-party providers (Xiaomi, WeChat, Facebook, Google, LINE)
 * and handles user region and profile for the signed-in account. regLogin checks the provider and
 * its config on mExecutor, then starts that provider's SDK flow; the code or token it returns goes
 * to loginV2, which sends it to the server with device and app details and passes the result to
 * refreshLoginToken. Profile and region calls first get an access token through getToken, then
 * call the network helpers; profile fetches run on the single-thread mUserExecutor and report back
 * on the main looper. mProvider, mTpac and the helper fields are shared between regLogin and
 * onActivityResult, so onActivityResult only forwards correctly for the login started last.
 */
package com.normezo.passport.v2.impl;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.normezo.passport.AccountApi;
import com.normezo.passport.Configs;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.Keeper;
import com.normezo.passport.PanLog;
import com.normezo.passport.WXEntryProxyActivity;
import com.normezo.passport.api.GoogleHelper;
import com.normezo.passport.api.LineHelper;
import com.normezo.passport.entity.AppInfo;
import com.normezo.passport.entity.Device;
import com.normezo.passport.entity.LoginToken;
import com.normezo.passport.entity.Profile;
import com.normezo.passport.entity.Token;
import com.normezo.passport.entity.TpaConfig;
import com.normezo.passport.entity.UserInfo;
import com.normezo.passport.entity.UserRegion;
import com.normezo.passport.net.ProfileAPI;
import com.normezo.passport.net.WebAPI;
import com.normezo.passport.utils.Utils;
import com.normezo.passport.v2.IAccountV2;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountApiV2 extends AccountApi implements IAccountV2 {

    /**
     * Created lazily on the main looper the first time LINE login is used, then reused;
     * onActivityResult forwards results to it only while mProvider is "line".
     */
    protected LineHelper mLineHelper;
    /**
     * Has one worker thread, so profile fetches and the token-cache writes inside
     * getProfile(userId, appToken) run one after another, in submission order.
     */
    protected final ExecutorService mUserExecutor = Executors.newSingleThreadExecutor();

    public AccountApiV2(Context context) {
        super(context);
        try {
            // Any Throwable from Facebook SDK setup is only printed, so the constructor always
            // finishes; Facebook login may still fail later.
            FacebookSdk.sdkInitialize(context);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Sends a provider code or token to the server and reports a LoginToken or an ErrorCode to
     * callback. The grantType tells the server what kind of credential oAuthCode is: regLogin
     * sends "request_token" for Xiaomi codes and Google ID tokens, and "access_token" for Facebook
     * and LINE tokens.
     */
    public static void loginV2(
            final Context context,
            final String channel,
            final String grantType,
            final String thirdName,
            final String oAuthCode,
            String countryCode,
            boolean autoRegister,
            boolean needToken,
            final Callback<LoginToken, ErrorCode> callback
    ) {
        Device device = Utils.getDeviceCache(context);
        AppInfo appInfo = Utils.getAppInfo(context);
        String appId = appInfo.getAppId();
        String deviceId = device.getDeviceid();
        String systemType = device.getDeviceModel();
        String appVersion = appInfo.getVersionName();
        // Despite its name, systemVersion holds the default locale's language code (for example
        // "en"), or "unknown" when that is empty.
        String systemVersion = Locale.getDefault().getLanguage();
        String cookie = appInfo.buildParams();
        String host = Configs.getDomain();
        if (TextUtils.isEmpty(systemVersion)) {
            systemVersion = "unknown";
        }

        // An empty or null countryCode falls back to the default locale's country (for example
        // "US"), then to "unknown". A non-empty countryCode is sent unchanged.
        String countryISO;
        if (TextUtils.isEmpty(countryCode)) {
            countryISO = Locale.getDefault().getCountry();
            if (TextUtils.isEmpty(countryISO)) {
                countryISO = "unknown";
            }
        } else {
            countryISO = countryCode;
        }
        WebAPI.loginV2(context, channel, thirdName, appId, grantType, oAuthCode,
                deviceId, systemType, appVersion, countryISO, systemVersion, cookie, host,
                autoRegister, needToken,
                new WebAPI.HttpCallback<LoginToken>() {

                    @Override
                    public void onFailure(VolleyError volleyError) {
                        String errorCode = WebAPI.getError(volleyError);
                        PanLog.d("loginV2 error" + errorCode);
                        // Transport failures reach the caller as the string code that
                        // WebAPI.getError extracts from the Volley error.
                        onErrorCallback(callback, errorCode);
                    }

                    @Override
                    public void onSuccess(LoginToken entity) {
                        // An HTTP success can still carry a server error code. That case goes to
                        // the error path and the token is never refreshed.
                        if (!TextUtils.isEmpty(entity.getErrorCode())) {
                            ErrorCode errorCode = entity2Error(entity);
                            onErrorCallback(callback, errorCode);
                            return;
                        }
                        refreshLoginToken(context, entity, callback);
                    }
                });
    }

    /**
     * Looks up the current uid, gets an access token without forcing a refresh, then delegates to
     * the overload that takes the token. A null token gives error C030004.
     */
    public void checkUserTransferCountry(Context context, String countryCode, final Callback<UserRegion, ErrorCode> callback) {
        // The uid is read before the asynchronous token request, so it is the user signed in when
        // this call was made.
        String uid = getCurrentUid();
        getToken(false, new Callback<Token, ErrorCode>() {

            @Override
            public void onSuccess(Token token) {
                if (token == null) {
                    String errorCode = "C030004";
                    PanLog.e("checkUserTransferCountry error--token is null");
                    onErrorCallback(callback, errorCode);
                    return;
                }
                checkUserTransferCountry(context, uid, token.getAccessToken(), countryCode, callback);
            }

            @Override
            public void onError(ErrorCode error) {
                onErrorCallback(callback, error);
            }
        });
    }

    /**
     * Calls the region-transfer check directly with the given credentials; the server answer is
     * passed on as a UserRegion or an ErrorCode.
     */
    public void checkUserTransferCountry(Context context, String userId, String appToken, String countryCode, final Callback<UserRegion, ErrorCode> callback) {
        WebAPI.checkUserTransferCountry(context, userId, appToken, countryCode, new WebAPI.HttpCallback<UserRegion>() {
            @Override
            public void onFailure(VolleyError volleyError) {
                String errorCode = WebAPI.getError(volleyError);
                PanLog.d("checkUserTransferCountry error" + errorCode);
                onErrorCallback(callback, errorCode);
            }

            @Override
            public void onSuccess(UserRegion userRegion) {
                // As with login, a parsed response with a non-empty error code becomes an error,
                // not a success.
                if (!TextUtils.isEmpty(userRegion.getErrorCode())) {
                    ErrorCode errorCode = entity2Error(userRegion);
                    onErrorCallback(callback, errorCode);
                    return;
                }
                if (null != callback) {
                    callback.onSuccess(userRegion);
                }
            }
        });
    }

    /**
     * Reads the registration country from the cached user info. Returns null when there is no user
     * info or no registration info.
     */
    public String getCountryCode() {
        final UserInfo.RegistInfo registInfo;

        UserInfo userInfo = getUserInfo();
        if (userInfo == null || (registInfo = userInfo.getRegistInfo()) == null) {
            return null;
        }
        return registInfo.getCountryCode();
    }

    /**
     * Synchronous variant that uses the current token. Unlike getProfile(userId, appToken), it
     * does not write the returned country or region back to the cached token. Returns null when no
     * token is available.
     */
    public Profile getProfile() {
        String userId = getCurrentUid();
        Token token = getToken();
        if (token == null) {
            PanLog.e("getProfile error--token is null");
            return null;
        }
        String appToken = token.getAccessToken();
        return ProfileAPI.getProfile(mContext, userId, appToken);
    }

    /**
     * Fetches the profile and, when it is non-null, copies its country code and region into the
     * cached LoginToken's registration info, then saves the token again. This keeps
     * getCountryCode-style reads in line with the server.
     */
    public Profile getProfile(String userId, String appToken) {
        Profile profile = ProfileAPI.getProfile(mContext, userId, appToken);
        if (profile != null) {
            LoginToken loginToken = Keeper.getTokenCache(mContext);
            UserInfo.RegistInfo registInfo = loginToken.getRegistInfo();
            String countryCode = profile.getCountryCode();
            String region = profile.getRegion();
            if (registInfo != null) {
                registInfo.setCountryCode(countryCode);
                registInfo.setRegion(region);
            }
            // The token is saved even when registInfo is null; in that case nothing in it has
            // changed.
            Keeper.saveToken(mContext, loginToken);
            PanLog.d("update countryCode:" + countryCode + " region:" + region);
        }
        return profile;
    }

    /**
     * Gets a token without forcing a refresh, then runs the executor-based fetch. A null token or
     * an empty access token gives C050005 without any profile request.
     */
    public void getProfile(final Callback<Profile, ErrorCode> callback) {
        final String uid = getCurrentUid();
        Callback<Token, ErrorCode> innerCallback = new Callback<Token, ErrorCode>() {

            @Override
            public void onSuccess(Token token) {
                if (null == token || TextUtils.isEmpty(token.getAccessToken())) {
                    PanLog.e("getProfile error--token is null");
                    callback.onError(ErrorCode.builder("C050005"));
                    return;
                }
                // The uid captured before the token request is used, as in
                // checkUserTransferCountry.
                getProfile(uid, token.getAccessToken(), callback);
            }

            @Override
            public void onError(ErrorCode error) {
                if (null != callback) {
                    callback.onError(error);
                }
            }
        };
        getToken(false, innerCallback);

    }

    /**
     * Runs the fetch on mUserExecutor and delivers the result on the main looper. A null profile
     * maps to C050005. A profile that carries an error code is reported with its nextActions
     * attached. Any other profile is a success.
     */
    public void getProfile(final String userId, final String appToken, final Callback<Profile, ErrorCode> callback) {
        mUserExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // With a null callback the fetch is skipped entirely, so the cached country and
                // region are not refreshed either.
                if (null != callback) {
                    final Profile profile = getProfile(userId, appToken);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (null == profile) {
                                callback.onError(ErrorCode.builder("C050005"));
                                return;
                            }
                            if (!TextUtils.isEmpty(profile.getErrorCode())) {
                                callback.onError(ErrorCode.builder(profile.getErrorCode(), profile.getNextActions()));
                                return;
                            }
                            callback.onSuccess(profile);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void login(Activity activity, String channel, String countryCode, Callback<LoginToken, ErrorCode> callback) {
        // Defaults to auto-registration, so a new third-party user is registered rather than
        // rejected.
        login(activity, channel, countryCode, true, callback);
    }

    @Override
    public void login(Activity activity, String channel, String countryCode, boolean isAutoRegister, Callback<LoginToken, ErrorCode> callback) {
        // Callers of the interface always get needToken set to true; only a direct call to
        // regLogin can pass false.
        regLogin(activity, channel, countryCode, isAutoRegister, true, callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base handling runs first. LINE results are then forwarded only when the most recent
        // login used the "line" provider and its helper exists.
        super.onActivityResult(requestCode, resultCode, data);
        if (TextUtils.equals(mProvider, "line") && mLineHelper != null) {
            mLineHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts a third-party login. An unsupported provider fails at once on the caller's thread
     * with C030005. All further checks run on mExecutor, in this order: network (C020007), config
     * read (C030000), null config map (C030002), provider config missing or rejected by
     * verifyParamByTpac (C030001), null activity (C020005). Only after these pass does the
     * provider branch start.
     */
    public void regLogin(
            final Activity activity,
            final String provider,
            final String countryCode,
            final boolean isAutoRegister,
            final boolean needToken,
            final Callback<LoginToken, ErrorCode> callback
    ) {
        // mProvider is set before the provider is checked, so even a rejected provider replaces
        // the value onActivityResult tests.
        mProvider = provider;
        PanLog.d("Login provider:" + provider + " CountryCode:" + countryCode);

        if (!TextUtils.equals(provider, "wechat") &&
                !TextUtils.equals(provider, "xiaomi") &&
                !TextUtils.equals(provider, "facebook") &&
                !TextUtils.equals(provider, "google") &&
                !TextUtils.equals(provider, "line")) {
            onErrorCallback(callback, "C030005");
            return;
        }

        mExecutor.execute(new Runnable() {
            public void run() {
                if (!Utils.isNetworkAvailable(mContext)) {
                    PanLog.e("No connection error");
                    onErrorCallback(callback, "C020007");
                    return;
                }
                final Map<String, TpaConfig> tpaConfigMap;
                try {
                    tpaConfigMap = Utils.getTpaConfigs(mContext);
                } catch (IOException e) {
                    PanLog.e("Tpac not found");
                    onErrorCallback(callback, "C030000");
                    return;
                }

                if (null == tpaConfigMap) {
                    PanLog.d("C030002");
                    onErrorCallback(callback, "C030002");
                    return;
                }

                // mTpac is an instance field that the provider callbacks below read later. A
                // second login started before the first finishes replaces it for both.
                mTpac = tpaConfigMap.get(provider);
                if (null == mTpac || !Utils.verifyParamByTpac(provider, mTpac)) {
                    onErrorCallback(callback, "C030001");
                    PanLog.e("read Tpac config error");
                    return;
                }

                if (activity == null) {
                    PanLog.e("Login error {activity is null}");
                    onErrorCallback(callback, "C020005");
                    return;
                }
                // Every loginV2 call below gets the application context, not the Activity.
                final Context ctx = activity.getApplicationContext();

                // The provider branches are separate ifs, but provider has already been checked
                // against the five names, so exactly one branch runs.
                if (TextUtils.equals(provider, "xiaomi")) {
                    // The config lists scopes as strings, and each must parse as an int; for
                    // example ["1", "3"] becomes {1, 3}. A null list or any non-numeric entry
                    // gives C030001.
                    int[] scope;
                    try {
                        List<String> scopeList = mTpac.getScope();
                        int length = scopeList.size();
                        scope = new int[length];
                        for (int i = 0; i < length; i++) {
                            String str = scopeList.get(i);
                            scope[i] = Integer.parseInt(str);
                        }
                    } catch (Exception e) {
                        onErrorCallback(callback, "C030001");
                        return;
                    }

                    boolean isNoMiui = Utils.isNoMiui(mContext);
                    try {
                        // The config appId must parse as a long. A parse failure, or any exception
                        // while the OAuth request starts, is caught below and gives C030010.
                        XiaomiOAuthFuture mFuture = new XiaomiOAuthorize()
                                .setAppId(Long.parseLong(mTpac.getAppId()))
                                .setRedirectUrl(mTpac.getRedirectUrl())
                                .setScope(scope)
                                .setKeepCookies(false)
                                .setNoMiui(isNoMiui)
                                .setSkipConfirm(mTpac.isSkipConfirm())
                                .startGetOAuthCode(activity);

                        // getResult is called in doInBackground, so the wait for the Xiaomi result
                        // does not happen on the main thread. The exception is kept in a field so
                        // onPostExecute can map it to an error code.
                        new AsyncTask<Void, Void, XiaomiOAuthResults>() {
                            Exception e;

                            @Override
                            protected void onPreExecute() {

                            }

                            @Override
                            protected XiaomiOAuthResults doInBackground(Void... params) {
                                XiaomiOAuthResults results = null;
                                try {
                                    results = (XiaomiOAuthResults) mFuture.getResult();
                                } catch (IOException | OperationCanceledException | XMAuthericationException e) {
                                    this.e = e;
                                }
                                return results;
                            }

                            @Override
                            protected void onPostExecute(XiaomiOAuthResults result) {
                                // A non-empty code is exchanged with grant "request_token", and an
                                // empty code gives C020004. User cancel gives C010000, an
                                // authentication failure gives C040000, and an I/O failure or no
                                // result with no exception gives C040001.
                                if (result != null) {
                                    String oAuthCode = result.getCode();
                                    if (PanLog.isLoggable()) {
                                        PanLog.d("Mi sdk success");
                                    }
                                    if (!TextUtils.isEmpty(oAuthCode)) {
                                        loginV2(ctx, provider, "request_token", mTpac.getThirdName(), oAuthCode, countryCode, isAutoRegister, needToken, callback);
                                    } else {
                                        PanLog.d("mi oauth code is null");
                                        onErrorCallback(callback, "C020004");
                                    }
                                } else if (null != e) {
                                    // Each exception type is checked separately; the IOException,
                                    // OperationCanceledException and XMAuthericationException
                                    // types are separate catch alternatives, so each case maps to
                                    // a single error code.
                                    if (e instanceof OperationCanceledException) {
                                        onErrorCallback(callback, "C010000");
                                    }
                                    if (e instanceof XMAuthericationException) {
                                        onErrorCallback(callback, "C040000");
                                    }
                                    if (e instanceof IOException) {
                                        onErrorCallback(callback, "C040001");
                                    }
                                } else {
                                    onErrorCallback(callback, "C040001");
                                }
                            }
                        }.execute();
                    } catch (Exception e) {
                        onErrorCallback(callback, "C030010");
                    }
                }

                if (TextUtils.equals(provider, "wechat")) {
                    try {
                        // The callback and request details are stored on WXEntryProxyActivity
                        // before the request is sent. The WeChat result is handled there, so this
                        // method never calls loginV2 for WeChat.
                        WXEntryProxyActivity.setCallback(callback);
                        WXEntryProxyActivity.setRequestInfo(1, countryCode, mTpac, isAutoRegister, needToken);

                        IWXAPI api = WXAPIFactory.createWXAPI(activity, mTpac.getAppId(), false);

                        // When WeChat is not installed the login fails with C030003 before the app
                        // is registered or any request is sent.
                        if (!api.isWXAppInstalled()) {
                            onErrorCallback(callback, "C030003");
                            return;
                        }
                        api.registerApp(mTpac.getAppId());
                        final SendAuth.Req req = new SendAuth.Req();
                        // Only the first configured scope is used. An empty scope list throws here
                        // and is reported as C030002 by the catch below.
                        req.scope = mTpac.getScope().get(0);
                        req.state = Configs.WechatConfig.state;
                        api.sendReq(req);
                    } catch (Exception e) {
                        onErrorCallback(callback, "C030002");
                        return;
                    }
                }
                if (TextUtils.equals(provider, "facebook")) {
                    // A new CallbackManager is created for every Facebook login and stored in the
                    // shared field, so only the latest login's manager is held there.
                    mFacebookCallbackManager = CallbackManager.Factory.create();
                    LoginManager manager = LoginManager.getInstance();
                    manager.registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onCancel() {
                            PanLog.d("facebook onCancel");
                            onErrorCallback(callback, "C010000");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            String error = exception.getMessage();
                            PanLog.d("facebook error " + error);
                            onErrorCallback(callback, "C040002");
                        }

                        @Override
                        public void onSuccess(LoginResult result) {
                            PanLog.d("Facebook success");
                            if (result == null) {
                                onErrorCallback(callback, "C040002");
                                return;
                            }
                            AccessToken accessToken = result.getAccessToken();
                            // The login counts as valid only when the token string and the user id
                            // are both non-empty. A missing result or token gives C040002.
                            if (accessToken == null || TextUtils.isEmpty(accessToken.getToken())
                                    || TextUtils.isEmpty(accessToken.getUserId())) {
                                onErrorCallback(callback, "C040002");
                                return;
                            }
                            String accessTokenStr = accessToken.getToken();
                            String userId = accessToken.getUserId();
                            // The expiry flag is only logged; an expired token is still sent to
                            // the server.
                            boolean isExpired = accessToken.isExpired();
                            PanLog.d("Facebook UserId:" + userId
                                    + " isExpired:" + isExpired);
                            loginV2(ctx, provider, "access_token", mTpac.getThirdName(), accessTokenStr, countryCode, isAutoRegister, needToken, callback);
                        }
                    });
                    PanLog.d("facebook scope " + mTpac.getScope());
                    List<String> listScopes = mTpac.getScope();
                    manager.logInWithReadPermissions(activity, listScopes);
                }
                if (TextUtils.equals(provider, "google")) {
                    // Google sign-in needs the Activity to be a FragmentActivity. Any other Activity fails with
                    // C030007 before anything is posted.
                    if (!(activity instanceof FragmentActivity)) {
                        onErrorCallback(callback, "C030007");
                        return;
                    }
                    // The Google sign-in work is posted to the main looper, because regLogin runs
                    // this part on mExecutor.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The helper is created once and reused for later Google logins.
                            if (mGoogleHelper == null) {
                                mGoogleHelper = new GoogleHelper();
                            }
                            // When Google Play services are missing the login fails with C030003
                            // and sign-in does not start.
                            if (!mGoogleHelper.isGmsInstalled(activity.getApplicationContext())) {
                                onErrorCallback(callback, "C030003");
                            } else {
                                mGoogleHelper.getAuthCode((FragmentActivity) activity, new IAccount.Callback<GoogleSignInAccount, String>() {
                                    @Override
                                    public void onSuccess(GoogleSignInAccount result) {
                                        PanLog.d("result:" + result);
                                        // The Google ID token is sent as the credential with grant
                                        // "request_token", the same grant Xiaomi codes use.
                                        loginV2(ctx, provider, "request_token", mTpac.getThirdName(), result.getIdToken(),
                                                countryCode, isAutoRegister, needToken, callback);
                                    }

                                    @Override
                                    public void onError(String errorCode) {
                                        // Helper errors are already string codes and are passed
                                        // through unchanged.
                                        onErrorCallback(callback, errorCode);
                                    }
                                });
                            }
                        }
                    });
                }
                if (TextUtils.equals(provider, "line")) {
                    // The LINE flow is also posted to the main looper. Its result arrives through
                    // onActivityResult, which forwards it to mLineHelper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mLineHelper == null) {
                                mLineHelper = new LineHelper();
                            }
                            mLineHelper.getAccessToken(activity, mTpac, new IAccount.Callback<LineLoginResult, String>() {
                                @Override
                                public void onSuccess(LineLoginResult result) {
                                    // The access token stays null when the result has no
                                    // credential, and that case ends in C040002 below.
                                    String oAuthCode = null;
                                    LineCredential lineCredential = result.getLineCredential();
                                    if (lineCredential != null) {
                                        oAuthCode = lineCredential.getAccessToken().getAccessToken();
                                    }
                                    if (!TextUtils.isEmpty(oAuthCode)) {
                                        // A non-empty LINE access token is sent with grant
                                        // "access_token", like the Facebook token.
                                        loginV2(ctx, provider, "access_token", mTpac.getThirdName(), oAuthCode,
                                                countryCode, isAutoRegister, needToken, callback);
                                        PanLog.i("line obtain access_token");
                                    } else {
                                        PanLog.e("line obtain access_token error");
                                        onErrorCallback(callback, "C040002");
                                    }
                                }

                                @Override
                                public void onError(String errorCode) {
                                    onErrorCallback(callback, errorCode);
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
