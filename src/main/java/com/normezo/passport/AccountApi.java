/*
 * Manages a user's passport session on Android. It signs in through the WeChat, Xiaomi, Facebook
 * or Google SDKs, or with a caller-supplied token, exchanges the resulting credential with an id
 * server, and keeps the returned login token in the Keeper cache. Later calls read that cache to
 * hand out an app token, to bind, unbind or list linked accounts, and to log out. Login and app
 * tokens are renewed once their age passes a fraction of their ttl. Token work runs on a
 * single-thread executor, and most results reach callers through onSuccessCallback and
 * onErrorCallback, which post to the main looper and reset shared SDK state first. The host must
 * forward activity results to onActivityResult for the Facebook and Google login flows to finish.
 */
package com.normezo.passport;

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
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.normezo.passport.api.GoogleHelper;
import com.normezo.passport.entity.AccessToken;
import com.normezo.passport.entity.AppInfo;
import com.normezo.passport.entity.BindAccount;
import com.normezo.passport.entity.BindList;
import com.normezo.passport.entity.BindResult;
import com.normezo.passport.entity.Device;
import com.normezo.passport.entity.Domain;
import com.normezo.passport.entity.Entity;
import com.normezo.passport.entity.LoginToken;
import com.normezo.passport.entity.NextActions;
import com.normezo.passport.entity.Token;
import com.normezo.passport.entity.TokenInfo;
import com.normezo.passport.entity.TpaConfig;
import com.normezo.passport.entity.UserInfo;
import com.normezo.passport.net.WebAPI;
import com.normezo.passport.utils.Utils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountApi implements IAccount {

    /**
     * Provider config picked by the latest bindAccount, login or unbindAccount call, and read
     * again from their later asynchronous callbacks.
     */
    protected TpaConfig mTpac;
    protected Context mContext;
    /**
     * Single worker thread: getToken(boolean, Callback) and login queue their work here, so token
     * renewals run one at a time in submission order.
     */
    protected final ExecutorService mExecutor;
    /**
     * Created lazily by login, offlineLogout and signOutForGoogle and then reused, so the helper
     * that started a Google flow is the one onActivityResult forwards results to.
     */
    protected GoogleHelper mGoogleHelper;
    /**
     * Static, so the Facebook callback manager registered by login is still there when
     * onActivityResult runs; clear() drops it after any result is delivered through
     * onSuccessCallback or onErrorCallback.
     */
    protected static CallbackManager mFacebookCallbackManager;
    /**
     * Set only by login; onActivityResult uses it to choose which SDK receives activity results.
     */
    protected String mProvider;

    public AccountApi(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Keeps the application context rather than the caller's, so a long-lived instance holds
        // no activity reference.
        mContext = context.getApplicationContext();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Drops the static Facebook callback manager. Both callback posters call this before handing
     * any result to the caller, so an activity result that arrives afterwards is ignored by
     * onActivityResult.
     */
    public static void clear() {
        if (mFacebookCallbackManager != null) {
            mFacebookCallbackManager = null;
        }
    }

    /**
     * Turns a server entity's error fields into an ErrorCode. A null entity becomes C020000, and
     * the mutime values are copied only when the code is "0108". Next actions and user id always
     * travel with it. Callers such as getInnerToken pass a possibly null reply here, which covers
     * both a missing response and a failed one.
     */
    public static ErrorCode entity2Error(Entity entity) {
        if (entity == null) {
            PanLog.e("entity2Error -> entity is null");
            return ErrorCode.builder("C020000");
        }

        ErrorCode error = new ErrorCode(entity.getErrorCode());
        if (TextUtils.equals("0108", entity.getErrorCode())) {
            error.setMutime(entity.getMutime());
            error.setMutimeLong(entity.getMutimeLong());
        }

        error.setNextActions(entity.getNextActions());
        error.setUserId(entity.getUserId());
        return error;
    }

    /**
     * Synchronous variant used by getInnerToken when no renewal is due. It reports success only
     * when the cached token has a non-empty app token, and otherwise C050005, calling back on the
     * current thread.
     */
    private void getLocalToken(final Callback<Token, ErrorCode> callback) {

        if (callback == null) {
            return;
        }

        Token token = getLocalToken();
        if (token != null && !TextUtils.isEmpty(token.getAccessToken())) {
            callback.onSuccess(token);
        } else {
            // C050005-未登录
            callback.onError(new ErrorCode("C050005"));
        }
    }

    /**
     * Login through the id server with a third-party credential
     *
     * @param context       context
     * @param loginProvider third login source, e.g. facebook, google, xiaomi, normezo or normezo_phone
     * @param thirdUid      user's ID at the third party, used as key of the domain cache
     * @param thirdName     third's name
     * @param thirdToken    third Oauth token or code
     * @param region        user region
     * @param callback      results
     */
    @Deprecated
    public static void loginIdAuth(final Context context, final String loginProvider, String thirdUid, final String thirdName, final String thirdToken, final String region, final Callback<LoginToken, ErrorCode> callback) {
        // The static method keeps only the application context for its asynchronous steps.
        final Context ctx = context.getApplicationContext();
        if (PanLog.isLoggable()) {
            PanLog.d("loginIdAuth provider[" + loginProvider + "] thirdPartyUid[" + thirdUid + "] thirdName[" + thirdName + "] region[" + region + "]");
        }
        // Device and app info are read once and reused by both the search and the login request,
        // so both carry the same device and app fields.
        final Device device = Utils.getDeviceCache(ctx);
        final AppInfo appInfo = Utils.getAppInfo(ctx);

        // Shared end step of every path. A transport failure maps through WebAPI.getError, and a
        // response carrying an error code goes through entity2Error. A clean response is stamped,
        // saved and delivered by refreshLoginToken.
        WebAPI.HttpCallback<LoginToken> loginCallback = new WebAPI.HttpCallback<LoginToken>() {
            @Override
            public void onFailure(VolleyError error) {
                String errorCode = WebAPI.getError(error);
                PanLog.d("thirdPartyLogin error" + errorCode);
                onErrorCallback(callback, errorCode);
            }

            @Override
            public void onSuccess(LoginToken result) {
                if (!TextUtils.isEmpty(result.getErrorCode())) {
                    AccountApi.onErrorCallback(callback, entity2Error(result));
                } else {
                    refreshLoginToken(ctx, result, callback);
                }
            }
        };

        // Facebook and Google sign-ins first look for an id server URL cached under a key built
        // from the provider and thirdUid, so a returning account skips the search request; the
        // debug flag selects a separate cache map. On a miss these providers fall through to the
        // search below, since the "normezo" check does not match them.
        if (TextUtils.equals(loginProvider, "facebook")
                || TextUtils.equals(loginProvider, "google")) {
            // Host support for mapping
            PanLog.d("Read domain cache for " + loginProvider);
            @SuppressWarnings("unchecked")
            Map<String, String> domainCache = Keeper.readEntity(ctx, Configs.isDebugMode ? "domain_debug_mapping_key" : "domain_mapping_key", Map.class);
            String idServerUrl = null;
            if (domainCache != null) {
                // Logins started by login pass the SDK's user or account id as thirdUid, so each
                // account gets its own cached host.
                idServerUrl = domainCache.get(Keeper.buildKeyForDomainCache(loginProvider, thirdUid));
            }

            // Facebook forced point to us server when configured
            if (Configs.facebookForcePointToUs && TextUtils.equals(loginProvider, "facebook")) {
                // A forced host replaces any cached value for that provider.
                idServerUrl = Configs.isDebugMode ? Configs.ID_SERVER_US_TEST : Configs.ID_SERVER_US_PRODUCT;
                PanLog.d("facebook point to us -> url:" + idServerUrl);
            }

            if (Configs.googleForcePointToUs && TextUtils.equals(loginProvider, "google")) {
                idServerUrl = Configs.isDebugMode ? Configs.ID_SERVER_US_TEST : Configs.ID_SERVER_US_PRODUCT;
                PanLog.d("google point to us -> url:" + idServerUrl);
            }

            // The chosen Domain is written under "domain_key" before the login request. If the
            // write fails, the caller gets C020004 and no request is sent. A null token id is
            // passed, so thirdPartyLogin omits third_token_id; only the search path supplies one.
            if (!TextUtils.isEmpty(idServerUrl)) {
                PanLog.d("Hit domain cache");
                Domain d = new Domain(idServerUrl);
                if (Keeper.writeEntity(ctx, "domain_key", d)) {
                    PanLog.d("Get id server url " + idServerUrl);
                    thirdPartyLogin(ctx, device, appInfo, thirdName, loginProvider, thirdToken, null, region, loginCallback);
                } else {
                    AccountApi.onErrorCallback(callback, "C020004");
                }
                return;
            }
        }

        // normezo logins always use the US id server, with no search.
        if (TextUtils.equals(loginProvider, "normezo")) {
            // The Domain is built locally from the debug flag. As on the cached path, a failed
            // write of "domain_key" ends with C020004.
            Domain domain = new Domain();
            domain.setIdDns(Configs.isDebugMode ? Configs.ID_SERVER_US_TEST : Configs.ID_SERVER_US_PRODUCT);
            String idServerUrl = domain.getIdDns();
            PanLog.d("No search domain:" + domain);
            if (Keeper.writeEntity(ctx, "domain_key", domain)) {
                PanLog.d("Get id server url " + idServerUrl);
                thirdPartyLogin(ctx, device, appInfo, thirdName, loginProvider, thirdToken, null, region, loginCallback);
            } else {
                AccountApi.onErrorCallback(callback, "C020004");
            }
            return;
        }

        // The start time is kept only to log how long the search and domain write took before the
        // login request.
        final long startTime = System.currentTimeMillis();
        // Every other case first asks the search endpoint which id server holds the account. That
        // covers xiaomi, normezo_phone, and Facebook or Google on a cache miss. The response
        // carries the Domain and an AccessToken to log in with.
        searchExistingUserAccount(ctx, loginProvider, device, appInfo, thirdName, thirdToken, region, new WebAPI.HttpCallback<com.normezo.passport.entity.Result>() {
            @Override
            public void onFailure(VolleyError error) {
                String errorCode = WebAPI.getError(error);
                PanLog.d("searchExistingUserAccount error" + errorCode);
                onErrorCallback(callback, errorCode);
            }

            @Override
            public void onSuccess(com.normezo.passport.entity.Result result) {
                // A search response with an error code is reported as that raw code, not through
                // entity2Error, so mutime and next actions from it are not passed on.
                if (!TextUtils.isEmpty(result.getErrorCode())) {
                    AccountApi.onErrorCallback(callback, result.getErrorCode());
                } else if (TextUtils.equals(result.getResult(), "ok") && (result.getDomain() != null)) {
                    Domain domain = result.getDomain();
                    String idServerUrl = domain.getIdDns();
                    PanLog.d("search domain:" + domain);
                    AccessToken token = result.getAccessToken();
                    if (!TextUtils.isEmpty(idServerUrl)) {
                        Map<String, String> domainCache;

                        // For Facebook and Google, the found host is stored in the persisted map
                        // (debug or production) under the provider and thirdUid key, creating the
                        // map on first use. The next login by the same account then takes the
                        // cache path above. The caller's own token then replaces the one from the
                        // search.
                        if (TextUtils.equals(loginProvider, "facebook")
                                || TextUtils.equals(loginProvider, "google")) {
                            if (Configs.isDebugMode) {
                                domainCache = Keeper.readEntity(ctx, "domain_debug_mapping_key", Map.class);
                                if (domainCache == null) {
                                    domainCache = new HashMap<>();
                                }

                                domainCache.put(Keeper.buildKeyForDomainCache(loginProvider, thirdUid), idServerUrl);
                                Keeper.writeEntity(ctx, "domain_debug_mapping_key", domainCache);
                            } else {
                                domainCache = Keeper.readEntity(ctx, "domain_mapping_key", Map.class);
                                if (domainCache == null) {
                                    domainCache = new HashMap<>();
                                }

                                domainCache.put(Keeper.buildKeyForDomainCache(loginProvider, thirdUid), idServerUrl);
                                Keeper.writeEntity(ctx, "domain_mapping_key", domainCache);
                            }
                            token.setToken(thirdToken);
                            PanLog.d("cache domain url for " + loginProvider);
                        }

                        // normezo_phone also logs in with the caller's token. Other providers, such
                        // as xiaomi, use the token from the search result.
                        if (TextUtils.equals(loginProvider, "normezo_phone")) {
                            token.setToken(thirdToken);
                        }

                        // The found Domain is written before logging in, the same order as on the
                        // cached path. The login runs only when that write succeeds, with the
                        // search token and its token id; otherwise control reaches C020004 below.
                        if (Keeper.writeEntity(ctx, "domain_key", domain)) {
                            if (PanLog.isLoggable()) {
                                PanLog.d("Search get id server url " + idServerUrl + " cost time " + (System.currentTimeMillis() - startTime));
                            }
                            thirdPartyLogin(ctx, device, appInfo, thirdName, loginProvider, token.getToken(), token.getTokenId(), region, loginCallback);
                            return;
                        }
                    }
                    AccountApi.onErrorCallback(callback, "C020004");
                } else {
                    AccountApi.onErrorCallback(callback, "C020004");
                }
            }
        });
    }

    /**
     * Always posts to the main looper, even from the executor or network threads, so callers get
     * errors on the UI thread. The Facebook manager and WeChat proxy state are reset before the
     * callback runs, and are still reset when callback is null.
     */
    public static <S> void onErrorCallback(final Callback<S, ErrorCode> callback, final ErrorCode error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccountApi.clear();
                WXEntryProxyActivity.clear();
                if (callback != null) {
                    PanLog.d("##Callback Error " + String.valueOf(error));
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Builds the ErrorCode from a bare code with ErrorCode.builder and posts it like the overload
     * above.
     */
    public static <S> void onErrorCallback(Callback<S, ErrorCode> callback, String errorCode) {
        onErrorCallback(callback, ErrorCode.builder(errorCode));
    }

    /**
     * Main-thread counterpart of onErrorCallback. Here the WeChat proxy is cleared after the
     * caller's onSuccess, whereas the error path clears it before onError.
     */
    public static <S> void onSuccessCallback(final Callback<S, ErrorCode> callback, final S result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccountApi.clear();

                if (callback != null) {
                    PanLog.d("##Callback Success");
                    callback.onSuccess(result);
                }

                WXEntryProxyActivity.clear();
            }
        });
    }

    /**
     * Final step of a successful id-server login. Both update stamps are set to now, which
     * restarts the staleness clocks that getInnerToken compares against the ttl and app ttl.
     * Non-empty next actions are detached while the token is saved and then reattached to the
     * object handed to the caller, so they reach this callback but are not written to the cache;
     * an empty list is saved as is. A failed save, or any exception in these steps, ends with
     * C020004.
     */
    public static void refreshLoginToken(Context context, LoginToken result, Callback<LoginToken, ErrorCode> callback) {
        try {
            PanLog.d(String.valueOf(result));
            long lastUpdateTimestamp = System.currentTimeMillis();
            TokenInfo tokenInfo = result.getTokenInfo();
            tokenInfo.setLastUpdateAppTtl(lastUpdateTimestamp);
            tokenInfo.setLastUpdateTtl(lastUpdateTimestamp);
            UserInfo userInfo = result.getUserInfo();
            if (userInfo != null && !TextUtils.isEmpty(userInfo.getNickName())) {
                try {
                    // The nickname is URL-decoded as UTF-8, e.g. "Ann%20Lee" becomes "Ann Lee"; a
                    // decode failure leaves the encoded form in place and the login still
                    // proceeds.
                    userInfo.setNickName(URLDecoder.decode(userInfo.getNickName(), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            List<NextActions> nextActions = result.getNextActions();

            if (nextActions != null && nextActions.size() > 0) {
                result.setNextActions(null);
            }

            if (Keeper.saveToken(context, result)) {
                result.setNextActions(nextActions);
                AccountApi.onSuccessCallback(callback, result);
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        PanLog.d("LoginTken save error");
        AccountApi.onErrorCallback(callback, "C020004");
    }

    /**
     * Builds the form for the search endpoint. The region falls back to the device locale's
     * country only when userRegion is null; an empty string is sent as is. thirdPartyLogin, by
     * contrast, sends user_region only when it is non-empty.
     */
    private static void searchExistingUserAccount(Context context, String loginProvider, Device device, AppInfo appInfo, String thirdName, String thirdToken, String userRegion, WebAPI.HttpCallback<com.normezo.passport.entity.Result> callback) {
        Map<String, String> params = new HashMap<>();

        params.put("third_name", thirdName);
        params.put("app_name", appInfo.getAppId());
        params.put("device_id_type", device.getDeviceidType());
        params.put("device_id", device.getDeviceid());
        params.put("region", userRegion == null ? Locale.getDefault().getCountry() : userRegion); // userRegion if given, else the device country
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("source", appInfo.buildParams());
        params.put("device_model", device.getDeviceModel());
        params.put("os_version", Configs.SDK_VERSION);

        // Only facebook, normezo_phone and google send a grant_type to the search. Other providers
        // send none.
        if (TextUtils.equals(loginProvider, "facebook")
                || TextUtils.equals(loginProvider, "normezo_phone")) {
            params.put("grant_type", "access_token");
        }
        if (TextUtils.equals(loginProvider, "google")) {
            params.put("grant_type", "request_token");
        }

        params.put("third_token", thirdToken);
        WebAPI.searchExistingUserAccount(context, loginProvider, params, callback);
    }

    /**
     * Ends the Facebook SDK session only; callers clear the cached passport token separately.
     */
    private void signOutForFacebook() {
        // Logout from Facebook
        LoginManager.getInstance().logOut();
    }

    /**
     * Third authorization
     *
     * @param context
     * @param loginProvider
     * @param thirdToken
     * @param thirdTokenId
     * @param callback
     */
    private static void thirdPartyLogin(Context context, Device device, AppInfo appInfo, String thirdName, String loginProvider, String thirdToken, String thirdTokenId, String userRegion, WebAPI.HttpCallback<LoginToken> callback) {
        // Builds the form for the id-server login. grant_type is first set to "access_token" and
        // then replaced by "request_token" for Google, since a second put on the same key
        // overwrites the first. third_token_id and user_region are included only when non-empty,
        // so the cached-host and "normezo" paths, which pass a null token id, omit it.
        Map<String, String> params = new HashMap<>();

        params.put("third_name", thirdName);
        params.put("app_name", appInfo.getAppId());
        params.put("device_id_type", device.getDeviceidType());
        params.put("device_id", device.getDeviceid());
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("source", appInfo.buildParams());
        params.put("device_model", device.getDeviceModel());
        params.put("os_version", Configs.SDK_VERSION);
        params.put("grant_type", "access_token");

        params.put("third_token", thirdToken);
        if (!TextUtils.isEmpty(thirdTokenId)) {
            params.put("third_token_id", thirdTokenId);
        }

        if (TextUtils.equals(loginProvider, "google")) {
            params.put("grant_type", "request_token");
        }
        if (!TextUtils.isEmpty(userRegion)) {
            params.put("user_region", userRegion);
        }

        WebAPI.thirdPartyLogin(context, loginProvider, params, callback);
    }

    /**
     * {@link AccountApi#bindAccount(Activity, String, String, String, Callback)}
     */
    @Override
    public void bindAccount(final Activity activity, final String provider, final Callback<BindResult, ErrorCode> callback) {
        // Convenience form with no verification code or region, which is enough for WeChat and
        // Xiaomi. A normezo_phone bind through this overload ends with C020004, because verifyCode
        // is null.
        bindAccount(activity, provider, null, null, callback);
    }

    @Override
    public void bindAccount(final Activity activity, final String provider, final String verifyCode, final String verifyRegion, final Callback<BindResult, ErrorCode> callback) {
        // A null callback or an empty provider returns silently, since there is nobody to report
        // to; every later failure goes through onErrorCallback on the main thread.
        if (callback == null || TextUtils.isEmpty(provider)) {
            PanLog.e("bindAccount callback or provider is null");
            return;
        }

        PanLog.d("bindAccount provider " + provider);

        Map<String, TpaConfig> tpacs = null;
        try {
            // An IOException while reading the configs gives C030000, and a null map gives
            // C030002. An unknown or unverified provider entry then gives C030001.
            tpacs = Utils.getTpaConfigs(mContext);
        } catch (IOException e) {
            AccountApi.onErrorCallback(callback, "C030000");
            return;
        }

        if (tpacs == null) {
            PanLog.d("C030002");
            AccountApi.onErrorCallback(callback, "C030002");
            return;
        }

        mTpac = tpacs.get(provider);

        if (mTpac == null || !Utils.verifyParamByTpac(provider, mTpac)) {
            AccountApi.onErrorCallback(callback, "C030001");
            return;
        }

        // The activity is checked after the config, so a bad provider is reported first.
        if (activity == null) {
            PanLog.e("bindAccount error {activity is null}");
            AccountApi.onErrorCallback(callback, "C020005");
            return;
        }

        // Binding needs the current app token, which is fetched on the executor. The bind request
        // sends it as the user's credential, and any token failure is passed on unchanged.
        getToken(false, new Callback<Token, ErrorCode>() {
            @Override
            public void onError(ErrorCode error) {
                AccountApi.onErrorCallback(callback, error);
            }

            @Override
            public void onSuccess(final Token token) {
                // WeChat replies asynchronously through WXEntryProxyActivity. The callback set
                // here receives a LoginToken whose result field carries the code, which is then
                // bound with the "request_token" grant. The proxy is set up before sendReq so the
                // reply finds it. setTpaConfig takes 2 here and 1 in login.
                if (TextUtils.equals("wechat", provider)) {
                    try {
                        WXEntryProxyActivity.setCallback(new Callback<LoginToken, ErrorCode>() {
                            @Override
                            public void onError(ErrorCode error) {
                                onErrorCallback(callback, error);
                            }

                            @Override
                            public void onSuccess(LoginToken result) {
                                WebAPI.bindAccount(
                                        mContext, mTpac.getThirdName(),
                                        result.getResult(),
                                        "request_token",
                                        token.getAccessToken(),
                                        verifyRegion,
                                        new WebAPI.HttpCallback<BindResult>() {
                                            @Override
                                            public void onFailure(VolleyError error) {
                                                String errorCode = WebAPI.getError(error);
                                                PanLog.d("bindAccount error" + errorCode);
                                                onErrorCallback(callback, errorCode);
                                            }

                                            @Override
                                            public void onSuccess(BindResult result) {
                                                AccountApi.onSuccessCallback(callback, result);
                                            }
                                        });
                            }
                        });

                        WXEntryProxyActivity.setTpaConfig(mTpac, 2);

                        // A missing WeChat app gives C030003; otherwise only the first configured
                        // scope is sent. Any exception, such as one from an empty scope list,
                        // gives C030002.
                        IWXAPI api = WXAPIFactory.createWXAPI(activity, mTpac.getAppId(), false);
                        if (!api.isWXAppInstalled()) {
                            AccountApi.onErrorCallback(callback, "C030003");
                        } else {
                            api.registerApp(mTpac.getAppId());
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = mTpac.getScope().get(0);
                            req.state = Configs.WechatConfig.state;
                            api.sendReq(req);
                        }
                    } catch (final Exception e) {
                        onErrorCallback(callback, "C030002");
                    }
                } else if (TextUtils.equals("xiaomi", provider)) {
                    // Xiaomi scopes are configured as strings and parsed to ints, e.g. ["1","3"]
                    // becomes {1, 3}. A non-numeric or missing entry gives C030001 before the SDK
                    // is started.
                    int[] scopes;
                    try {
                        List<String> tpacScope = mTpac.getScope();
                        int count = tpacScope.size();
                        scopes = new int[count];
                        for (int i = 0; i < count; i++) {
                            scopes[i] = Integer.parseInt(tpacScope.get(i));
                        }
                    } catch (final Exception e) {
                        PanLog.e("Resolved permission scope profile failed");
                        AccountApi.onErrorCallback(callback, "C030001");
                        return;
                    }

                    try {
                        // setNoMiui is false here, while login asks Utils.isNoMiui. A non-numeric
                        // app id or any SDK start error gives C030010.
                        final XiaomiOAuthFuture future = new XiaomiOAuthorize()
                                .setAppId(Long.parseLong(mTpac.getAppId()))
                                .setRedirectUrl(mTpac.getRedirectUrl())
                                .setScope(scopes)
                                .setKeepCookies(false)
                                .setNoMiui(false)
                                .setSkipConfirm(mTpac.isSkipConfirm())
                                .startGetOAuthCode(activity);
                        // Wait for the result off the main thread
                        new AsyncTask<Void, Void, XiaomiOAuthResults>() {
                            // Set in doInBackground and read in onPostExecute, so the failure
                            // cause is carried from the background step to the result step.
                            Exception e;

                            @Override
                            protected void onPreExecute() {
                            }

                            @Override
                            protected XiaomiOAuthResults doInBackground(Void... params) {
                                XiaomiOAuthResults result = null;
                                try {
                                    // getResult blocks until the user finishes authorizing, which
                                    // is why it runs in doInBackground.
                                    result = (XiaomiOAuthResults) future.getResult();
                                } catch (IOException | OperationCanceledException | XMAuthericationException ex) {
                                    e = ex;
                                }
                                return result;
                            }

                            @Override
                            protected void onPostExecute(XiaomiOAuthResults value) {
                                // Cancellation maps to C010000, a Xiaomi authentication failure to
                                // C040000, and an I/O failure or a null result with no exception
                                // to C040001.
                                if (value == null) {
                                    if (e != null) {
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
                                } else {
                                    // A non-empty authorization code is bound with the
                                    // "request_token" grant; an empty code gives C020004.
                                    String code = value.getCode();
                                    PanLog.d("Mi sdk success");
                                    if (!TextUtils.isEmpty(code)) {
                                        WebAPI.bindAccount(
                                                mContext, mTpac.getThirdName(),
                                                code,
                                                "request_token",
                                                token.getAccessToken(),
                                                verifyRegion,
                                                new WebAPI.HttpCallback<BindResult>() {
                                                    @Override
                                                    public void onFailure(VolleyError error) {
                                                        String errorCode = WebAPI.getError(error);
                                                        PanLog.d("bindAccount error" + errorCode);
                                                        AccountApi.onErrorCallback(callback, errorCode);
                                                    }

                                                    @Override
                                                    public void onSuccess(BindResult result) {
                                                        AccountApi.onSuccessCallback(callback, result);
                                                    }
                                                });
                                    } else {
                                        PanLog.d("mi oauth code is null");
                                        AccountApi.onErrorCallback(callback, "C020004");
                                    }
                                }
                            }
                        }.execute();
                    } catch (Exception e) {
                        AccountApi.onErrorCallback(callback, "C030010");
                    }
                } else if (TextUtils.equals("normezo_phone", provider)) {
                    // normezo_phone binds with the caller's verification code under the access_token
                    // grant and needs no third-party SDK.
                    if (!TextUtils.isEmpty(verifyCode)) {
                        WebAPI.bindAccount(
                                mContext, mTpac.getThirdName(),
                                verifyCode,
                                "access_token",
                                token.getAccessToken(),
                                verifyRegion,
                                new WebAPI.HttpCallback<BindResult>() {
                                    @Override
                                    public void onFailure(VolleyError error) {
                                        String errorCode = WebAPI.getError(error);
                                        PanLog.d("mobile bindAccount error" + errorCode);
                                        AccountApi.onErrorCallback(callback, errorCode);
                                    }

                                    @Override
                                    public void onSuccess(BindResult result) {
                                        AccountApi.onSuccessCallback(callback, result);
                                    }
                                });
                    } else {
                        PanLog.d("moblie oauth code is null");
                        AccountApi.onErrorCallback(callback, "C020004");
                    }
                } else {
                    // Any other provider, including facebook and google, is reported as C030009,
                    // and only after the config check and the token fetch have succeeded.
                    AccountApi.onErrorCallback(callback, "C030009");
                }
            }
        });
    }

    /**
     * Synchronous check that answers on the caller's thread. A cache holding token info counts as
     * logged in even when LoginToken.isLogin() is false or the tokens are stale, unlike in
     * getInnerToken. A null callback throws.
     */
    public void checkLogin(Callback<String, ErrorCode> callback) {
        PanLog.d("checkLogin version " + Configs.SDK_VERSION);
        if (callback == null) {
            throw new IllegalArgumentException("callback should not be null");
        }

        LoginToken loginToken = Keeper.getTokenCache(mContext);
        if (loginToken == null) {
            callback.onError(ErrorCode.builder("C050005"));
            return;
        }

        TokenInfo tokenInfo = loginToken.getTokenInfo();
        if (tokenInfo == null) {
            callback.onError(ErrorCode.builder("C050005"));
            return;
        }

        callback.onSuccess("ok");
    }

    /**
     * Blocking wrapper: through getToken() it throws on the main thread. It returns "" rather than
     * null when no app token could be obtained, so callers test for empty.
     */
    public String getAccessToken() {
        Token token = getToken();
        return token != null && !TextUtils.isEmpty(token.getAccessToken()) ? token.getAccessToken() : "";
    }

    /**
     * The region comes from the registration info that getUserInfo attaches; it is null when
     * logged out or when none was saved.
     */
    public String getCurrentRegion() {
        UserInfo userInfo = getUserInfo();
        String region = null;
        if (userInfo != null && userInfo.getRegistInfo() != null) {
            region = userInfo.getRegistInfo().getRegion();
        }
        return region;
    }

    /**
     * Reads the user id straight from the cached token info without any renewal, so it may name a
     * user whose tokens are stale.
     */
    public String getCurrentUid() {
        LoginToken loginToken = Keeper.getTokenCache(mContext);
        if (loginToken == null) {
            return null;
        }

        TokenInfo tokenInfo = loginToken.getTokenInfo();
        if (tokenInfo == null) {
            return null;
        }

        return tokenInfo.getUserId();
    }

    /**
     * Core token routine, synchronized so concurrent callers run one renewal at a time. It checks
     * the cache, then renews the login token through syncLoginToken once a quarter of its ttl has
     * passed, and the app token once half of its app ttl has passed. Otherwise it returns the
     * cached app token. The callback is invoked directly on the calling thread, not through the
     * main-thread posters.
     */
    public synchronized void getInnerToken(boolean forceUpdate, final Callback<Token, ErrorCode> callback) {

        if (callback == null) {
            return;
        }

        LoginToken loginToken = Keeper.getTokenCache(mContext);
        if (loginToken == null
                || loginToken.getTokenInfo() == null) {
            callback.onError(ErrorCode.builder("C050005"));
            return; // C050005-未登录
        }

        if (!loginToken.isLogin()) {
            callback.onError(ErrorCode.builder("C050005"));
            return; // C050005-未登录
        }

        TokenInfo tempInfo = loginToken.getTokenInfo();

        // Stamps are stored in milliseconds and the ttl is compared as seconds. With ttl 86400,
        // the login token is renewed once more than 21600 s have passed since lastUpdateTtl, e.g.
        // 30000 s later.
        long intervalUpdateLoginTs = (System.currentTimeMillis() / 1000) - (tempInfo.getLastUpdateTtl() / 1000);
        long intervalUpdateLoginTknTs = tempInfo.getTtl() / 4;

        if (forceUpdate || intervalUpdateLoginTs > intervalUpdateLoginTknTs) {
            PanLog.d("renew login token");
            // syncLoginToken updates tempInfo in place and saves the cache, so the app-token step
            // below uses the new login token. Any result other than "ok" stops here with its
            // error.
            ErrorCode error = syncLoginToken(tempInfo, loginToken);
            if (!TextUtils.equals(error.getResult(), "ok")) {
                PanLog.e("renew login token failure");
                callback.onError(error);
                return;
            }
        }

        // Same rule at half the app ttl: with appTtl 7200, a new app token is fetched once more
        // than 3600 s have passed since lastUpdateAppTtl.
        long intervalUpdateAppTs = System.currentTimeMillis() / 1000 - tempInfo.getLastUpdateAppTtl() / 1000;
        long intervalUpdateAppTknTs;
        intervalUpdateAppTknTs = tempInfo.getAppTtl() / 2;
        if (forceUpdate || intervalUpdateAppTs > intervalUpdateAppTknTs) {
            // Called synchronously with the possibly just-renewed login token. A null reply, an
            // error code or missing token info is a failure, and entity2Error maps a null reply to
            // C020000.
            LoginToken token = WebAPI.getAppToken(mContext, tempInfo.getLoginToken());
            if (token == null || !TextUtils.isEmpty(token.getErrorCode()) || token.getTokenInfo() == null) {
                PanLog.e("get app token failure " + (token != null ? token.getErrorCode() : ""));
                callback.onError(entity2Error(token));
            } else {
                // The new app token, its ttl and the user id are written into the cached token
                // info, whose app stamp restarts now. The domains list is replaced by the reply's
                // before saving.
                TokenInfo appTokenInfo = token.getTokenInfo();
                tempInfo.setAppToken(appTokenInfo.getAppToken());
                tempInfo.setAppTtl(appTokenInfo.getAppTtl());
                tempInfo.setUserId(appTokenInfo.getUserId());
                tempInfo.setLastUpdateAppTtl(System.currentTimeMillis());
                List<NextActions> nextActions = token.getNextActions();

                // When the reply carries next actions, those on the cached token are cleared
                // before saving, and the reply's list goes out on the returned Token instead.
                if (nextActions != null && nextActions.size() > 0) {
                    loginToken.setNextActions(null);
                }

                loginToken.setDomains(token.getDomains());
                Keeper.saveToken(mContext, loginToken);
                PanLog.d("save login token " + loginToken);

                Token tk = new Token();
                tk.setProvider(loginToken.getProvider());
                tk.setAccessToken(tempInfo.getAppToken());
                tk.setUid(tempInfo.getUserId());
                tk.setNextActions(nextActions);
                PanLog.d("get app token success");
                callback.onSuccess(tk);
            }
        } else {
            // No renewal is due, so the answer comes from the cache; it fails with C050005 when
            // the app token is empty.
            getLocalToken(callback);
            PanLog.d("Not refresh Token");
        }
    }

    /**
     * Builds a Token from the cache alone, with no server call; the app token, not the login
     * token, becomes the access token. Returns null when logged out.
     */
    public Token getLocalToken() {
        LoginToken loginToken = Keeper.getTokenCache(mContext);
        if (loginToken == null) {
            return null;
        }
        TokenInfo tokenInfo = loginToken.getTokenInfo();
        if (tokenInfo == null) {
            return null;
        }

        Token token = new Token();
        token.setProvider(loginToken.getProvider());
        token.setAccessToken(tokenInfo.getAppToken());
        token.setUid(tokenInfo.getUserId());
        return token;
    }

    /**
     * {@link AccountApi#getToken(boolean, Callback)}
     */
    public Token getToken() {
        // getToken(false) can block on renewal requests, so this form refuses the main thread with
        // a RuntimeException.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Please don't call in the UI thread");
        }
        return getToken(false);
    }

    /**
     * {@link AccountApi#getToken(boolean, Callback)}
     */
    @Override
    public Token getToken(final boolean force) {
        // Synchronous form: getInnerToken runs on the current thread and calls back before
        // returning, so tk is complete when it is returned. Success fills it and sets result "ok".
        // Failure does not set result; it fills the error code, the ErrorCode and next actions,
        // plus mutime for "0108". The returned object is never null.
        final Token tk = new Token();
        getInnerToken(force, new Callback<Token, ErrorCode>() {
            @Override
            public void onError(ErrorCode error) {
                tk.setErrorCode(error.getErrorCode());
                if (TextUtils.equals("0108", error.getErrorCode())) {
                    tk.setMutime(error.getMutime());
                    tk.setMutimeLong(error.getMutimeLong());
                }

                tk.setError(error);
                tk.setNextActions(error.getNextActions());
                PanLog.e("getToken onError force:" + force + "token" + String.valueOf(tk));
            }

            @Override
            public void onSuccess(Token token) {
                if (token != null) {
                    tk.setNextActions(token.getNextActions());
                    tk.setProvider(token.getProvider());
                    tk.setUid(token.getUid());
                    tk.setAccessToken(token.getAccessToken());
                    tk.setResult("ok");
                }

                if (PanLog.isLoggable()) {
                    PanLog.d("getToken onSuccess force:" + force + " token:" + tk.toString());
                }
            }
        });
        return tk;
    }

    /**
     * Get the app token on the executor, renewing the login and app tokens
     * when they are stale or when a refresh is forced
     *
     * @param forceRefresh Update userToken
     * @param listener     result callback
     */
    @Override
    public void getToken(final boolean forceRefresh, final Callback<Token, ErrorCode> listener) {
        // Asynchronous form: the work is queued on the single executor, so the listener runs on
        // that worker thread, not the main thread. bindAccount, listAccount and unbindAccount
        // continue their requests from there.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getInnerToken(forceRefresh, listener);
            }
        });
    }

    @Override
    public UserInfo getUserInfo() {
        LoginToken loginToken = Keeper.getTokenCache(mContext);

        if (loginToken == null) {
            return null;
        }

        UserInfo userInfo = loginToken.getUserInfo();

        if (userInfo == null) {
            return null;
        }

        // Attaches the registration info saved on the LoginToken to the returned UserInfo,
        // changing the cached object itself; getCurrentRegion relies on this.
        userInfo.setRegistInfo(loginToken.getRegistInfo());

        return userInfo;
    }

    @Override
    public boolean isLogin() {

        PanLog.d("sdk version " + Configs.SDK_VERSION);

        // Unlike checkLogin, this honours LoginToken.isLogin(); a missing cache means false.
        LoginToken loginToken = Keeper.getTokenCache(mContext);
        if (loginToken == null) {
            return false;
        }
        return loginToken.isLogin();
    }

    /**
     * Get third-party bindings account information
     *
     * @param callback receive the value of the bind account information
     */
    @Override
    public void listAccount(final Callback<List<BindAccount>, ErrorCode> callback) {
        // Defaults to allowing cached results, passing shouldCache true on to WebAPI.listAccount.
        listAccount(true, callback);
    }

    @Override
    public void listAccount(final boolean shouldCache, final Callback<List<BindAccount>, ErrorCode> callback) {
        if (callback == null) {
            PanLog.d("listAccount callback is null");
            return;
        }

        PanLog.d("listAccount");

        // Uses the current app token from getToken; success delivers only the account list of the
        // BindList, posted to the main thread.
        getToken(false, new Callback<Token, ErrorCode>() {
            @Override
            public void onSuccess(Token token) {
                WebAPI.listAccount(mContext, token.getAccessToken(), Configs.SDK_VERSION, shouldCache,
                        new WebAPI.HttpCallback<BindList>() {
                            @Override
                            public void onFailure(VolleyError error) {
                                PanLog.e("listAccount " + error);
                                onErrorCallback(callback, WebAPI.getError(error));
                            }

                            @Override
                            public void onSuccess(BindList result) {
                                AccountApi.onSuccessCallback(callback, result.getAccounts());
                            }
                        });
            }

            @Override
            public void onError(ErrorCode error) {
                PanLog.e("listAccount getToken " + error);
                AccountApi.onErrorCallback(callback, error);
            }
        });
    }

    /**
     * login with three party
     *
     * @param activity activity for faceback</br>
     * @param provider type: xiaomi wechat facebook google</br>
     * @param callback result callback
     */
    @Deprecated
    @Override
    public void login(final Activity activity, final String provider, final Callback<LoginToken, ErrorCode> callback) {
        PanLog.d("start by %s", provider);
        if (callback == null) {
            return;
        }

        // Remembered so onActivityResult knows which SDK to feed; it is set before validation, so
        // even a rejected provider replaces it.
        mProvider = provider;

        // Only these four providers are accepted here; the "normezo" sign-ins go through
        // loginIdAuthServer. The rejection C030005 is posted right away, without using the
        // executor.
        if (!TextUtils.equals(provider, "wechat") &&
                !TextUtils.equals(provider, "xiaomi") &&
                !TextUtils.equals(provider, "facebook") &&
                !TextUtils.equals(provider, "google")) {
            onErrorCallback(callback, "C030005");
        } else {
            // The rest runs on the executor: a network check (C020007), a config load with the
            // same codes as bindAccount, and then the provider's SDK flow. Each flow ends in
            // loginIdAuth or in an error posted through the shared callbacks.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    if (!Utils.isNetworkAvailable(mContext)) {
                        AccountApi.onErrorCallback(callback, "C020007");
                        return;
                    }

                    Map<String, TpaConfig> tpacs = null;
                    try {
                        tpacs = Utils.getTpaConfigs(mContext);
                    } catch (IOException e) {
                        onErrorCallback(callback, "C030000");
                        return;
                    }

                    if (tpacs == null) {
                        PanLog.d("C030002");
                        onErrorCallback(callback, "C030002");
                        return;
                    }

                    mTpac = tpacs.get(provider);

                    if (mTpac == null || !Utils.verifyParamByTpac(provider, mTpac)) {
                        onErrorCallback(callback, "C030001");
                        return;
                    }

                    if (activity == null) {
                        PanLog.d("Login error {activity is null}");
                        onErrorCallback(callback, "C020005");
                        return;
                    }

                    // xiaomi
                    if (TextUtils.equals(provider, "xiaomi")) {
                        int[] scope;
                        try {
                            List<String> tpacScope = mTpac.getScope();
                            int count = tpacScope.size();
                            scope = new int[count];
                            for (int i = 0; i < count; i++) {
                                scope[i] = Integer.parseInt(tpacScope.get(i));
                            }
                        } catch (Exception e) {
                            onErrorCallback(callback, "C030001");
                            return;
                        }

                        // Unlike bindAccount, the setNoMiui flag comes from Utils.isNoMiui. The
                        // wait for the code runs in waitAndShowFutureResultForMi, which then logs
                        // in with that code.
                        boolean isNoMiui = Utils.isNoMiui(mContext);
                        try {
                            XiaomiOAuthFuture<XiaomiOAuthResults> future = new XiaomiOAuthorize()
                                    .setAppId(Long.parseLong(mTpac.getAppId()))
                                    .setRedirectUrl(mTpac.getRedirectUrl())
                                    .setScope(scope)
                                    .setKeepCookies(false)
                                    .setNoMiui(isNoMiui)
                                    .setSkipConfirm(mTpac.isSkipConfirm())
                                    .startGetOAuthCode(activity);
                            waitAndShowFutureResultForMi(activity, mTpac, future, callback);
                        } catch (Exception e) {
                            onErrorCallback(callback, "C030010");
                        }
                    }

                    // wechat
                    if (TextUtils.equals(provider, "wechat")) {
                        try {
                            // The caller's callback is registered on the WeChat proxy directly, so
                            // the proxy delivers the login result itself. setTpaConfig takes 1
                            // here, versus 2 for binding. A missing app gives C030003 and any
                            // exception gives C030002.
                            WXEntryProxyActivity.setCallback(callback);
                            WXEntryProxyActivity.setTpaConfig(mTpac, 1);

                            IWXAPI api = WXAPIFactory.createWXAPI(activity, mTpac.getAppId(), false);
                            if (!api.isWXAppInstalled()) {
                                AccountApi.onErrorCallback(callback, "C030003");
                                return;
                            }
                            api.registerApp(mTpac.getAppId());
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = mTpac.getScope().get(0);
                            req.state = Configs.WechatConfig.state;
                            api.sendReq(req);
                        } catch (final Exception e) {
                            onErrorCallback(callback, "C030002");
                        }
                    }

                    // facebook
                    if (TextUtils.equals(provider, "facebook")) {
                        FacebookSdk.sdkInitialize(activity.getApplicationContext());
                        // A new CallbackManager is created for each login and stored statically.
                        // onActivityResult can then pass the Facebook activity result to it while
                        // it is set.
                        mFacebookCallbackManager = CallbackManager.Factory.create();
                        LoginManager loginManager = LoginManager.getInstance();

                        loginManager.registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                PanLog.d("Facebook success");
                                if (loginResult != null) {
                                    com.facebook.AccessToken accessToken = loginResult.getAccessToken();
                                    // A successful result still fails with C040002 unless both the
                                    // token and the Facebook user id are present. The user id
                                    // becomes thirdUid, which keys the domain cache in
                                    // loginIdAuth; cancellation maps to C010000.
                                    if (accessToken == null || TextUtils.isEmpty(accessToken.getToken()) || TextUtils.isEmpty(accessToken.getUserId())) {
                                        AccountApi.onErrorCallback(callback, "C040002");
                                    } else {
                                        String token = accessToken.getToken();
                                        String uid = accessToken.getUserId();
                                        PanLog.d("Facebook UserId:" + uid + " isExpired:" + accessToken.isExpired());
                                        AccountApi.loginIdAuth(activity, "facebook", uid, mTpac.getThirdName(), token, null, callback);
                                    }
                                } else {
                                    AccountApi.onErrorCallback(callback, "C040002");
                                }
                            }

                            @Override
                            public void onCancel() {
                                PanLog.d("facebook onCancel");
                                AccountApi.onErrorCallback(callback, "C010000");
                            }

                            @Override
                            public void onError(FacebookException e) {
                                PanLog.d("facebook error " + e.getMessage());
                                AccountApi.onErrorCallback(callback, "C040002");
                            }
                        });
                        PanLog.d("facebook scope " + mTpac.getScope());
                        List<String> scopeList = mTpac.getScope();
                        loginManager.logInWithReadPermissions(activity, scopeList);
                    }

                    // google
                    if (TextUtils.equals(provider, "google")) {
                        // Google sign-in needs a FragmentActivity; anything else gets C030007
                        // before any Google work starts.
                        if (!(activity instanceof FragmentActivity)) {
                            onErrorCallback(callback, "C030007"); // activity must extend from FragmentActivity
                            return;
                        }

                        // The GoogleHelper work is posted to the main looper, since this code runs
                        // on the executor thread. If isGmsInstalled is false the caller gets
                        // C030003. The helper's error string is passed through as the error code.
                        // The Google account id keys the domain cache and the id token is the
                        // credential.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (mGoogleHelper == null) {
                                    mGoogleHelper = new GoogleHelper();
                                }

                                if (!mGoogleHelper.isGmsInstalled(activity.getApplicationContext())) {
                                    onErrorCallback(callback, "C030003");
                                    return;
                                }

                                mGoogleHelper.getAuthCode((FragmentActivity) activity, new Callback<GoogleSignInAccount, String>() {
                                    @Override
                                    public void onError(String error) {
                                        AccountApi.onErrorCallback(callback, error);
                                    }

                                    @Override
                                    public void onSuccess(GoogleSignInAccount result) {
                                        PanLog.d("result:" + result);
                                        AccountApi.loginIdAuth(activity, "google", result.getId(), mTpac.getThirdName(), result.getIdToken(), null, callback);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Login or register through the normezo or normezo_phone provider
     *
     * @param loginToken token to log in with </br>
     * @param region     user region </br>
     * @param callback   result callback
     */
    public void loginIdAuthServer(Context context, String provider, final String loginToken, final String region, Callback<LoginToken, ErrorCode> callback) {

        PanLog.d("###loginIdAuthServer");

        // A null callback returns silently. The early errors below are delivered directly on the
        // calling thread, unlike the posted results of loginIdAuth.
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(loginToken)) {
            PanLog.d("token is null");
            callback.onError(ErrorCode.builder("C020005"));
            return;
        }

        // normezo_phone keeps its own third-party name, and every other accepted provider is sent as
        // normezo.
        final String thridName = TextUtils.equals(provider, "normezo_phone") ? "normezo_phone" : "normezo";
        // "normezo" skips the search and uses the US host, while "normezo_phone" goes through the
        // search and logs in with the caller's token. thirdUid is null, and neither path reads the
        // domain cache.
        if (TextUtils.equals(provider, "normezo")
                || TextUtils.equals(provider, "normezo_phone")) {
            // login or register
            AccountApi.loginIdAuth(context, provider, null, thridName, loginToken, region, callback);
        } else {
            callback.onError(ErrorCode.builder("C030005"));
        }
    }

    public void logout(final FragmentActivity activity, final Callback<String, ErrorCode> callback) {
        logout(activity, callback, true);
    }

    /**
     * Logout
     */
    @Override
    public void logout(final Callback<String, ErrorCode> callback) {
        // Server logout without an activity; for a Google session this throws, so the
        // FragmentActivity overload is needed.
        logout(callback, true);
    }

    @Override
    public void logout(Callback<String, ErrorCode> callback, boolean serverLogout) {
        logout(null, callback, serverLogout);
    }

    /**
     * Main logout. It requires a cached token with token info (else C050005) and, for Google
     * sessions, an activity. With serverLogout false, the cache is cleared at once and success is
     * reported directly on the calling thread. Otherwise the server is told first, and local state
     * is cleared only when it answers "ok" with no error code, so a failed request leaves the user
     * logged in.
     */
    public void logout(final FragmentActivity activity, final Callback<String, ErrorCode> callback, boolean serverLogout) {

        if (callback == null) {
            throw new IllegalArgumentException("callback should not be null");
        }

        final LoginToken loginToken = Keeper.getTokenCache(mContext);
        // User is not logged in
        if (loginToken == null) {
            onErrorCallback(callback, "C050005");
            return;
        }

        TokenInfo tokenInfo = loginToken.getTokenInfo();
        if (tokenInfo == null) {
            onErrorCallback(callback, "C050005");
            return;
        }

        PanLog.d("logout login token");

        // The provider saved with the token decides which SDK session is also ended.
        final String thirdName = loginToken.getProvider();
        // logout require activity
        if (activity == null && TextUtils.equals(thirdName, "google")) {
            throw new IllegalArgumentException("Please use the logout(FragmentActivity,IAccount.Callback<String,ErrorCode>, boolean) method");
        }
        if (!serverLogout) {
            if (TextUtils.equals(thirdName, "facebook")) {
                signOutForFacebook();
            }

            Keeper.clearToken(mContext);
            // signOutForGoogle returns true when it has taken over the callback; only otherwise is
            // success reported here.
            if (!signOutForGoogle(activity, thirdName, callback)) {
                callback.onSuccess("ok");
            }
            return;
        }

        // Logout from server
        WebAPI.logout(mContext, tokenInfo.getLoginToken(), new WebAPI.HttpCallback<Entity>() {
            @Override
            public void onFailure(VolleyError error) {
                AccountApi.onErrorCallback(callback, WebAPI.getError(error));
            }

            @Override
            public void onSuccess(Entity result) {
                // A null body, or a result other than "ok", gives C020000; a body with an error
                // code goes through entity2Error.
                if (result != null) {
                    if (TextUtils.isEmpty(result.getErrorCode())) {
                        if (TextUtils.equals(result.getResult(), "ok")) {
                            if (TextUtils.equals(thirdName, "facebook")) {
                                signOutForFacebook();
                            }

                            Keeper.clearToken(mContext);

                            if (!signOutForGoogle(activity, thirdName, callback)) {
                                onSuccessCallback(callback, "ok");
                            }
                        } else {
                            AccountApi.onErrorCallback(callback, "C020000");
                        }
                    } else {
                        AccountApi.onErrorCallback(callback, AccountApi.entity2Error(result));
                    }
                } else {
                    AccountApi.onErrorCallback(callback, "C020000");
                }
            }
        });
    }

    public boolean offlineLogout() {
        return offlineLogout(null);
    }

    /**
     * Clears local state without a server call and returns whether the cache was cleared. A Google
     * session needs a non-null activity here.
     */
    public boolean offlineLogout(final FragmentActivity activity) {
        Token loginToken = getLocalToken();
        if (loginToken != null) {
            if (TextUtils.equals(loginToken.getProvider(), "google")) {
                if (activity == null) {
                    throw new IllegalArgumentException("Please use the offlineLogout(FragmentActivity activity) method");
                }
                if (mGoogleHelper == null) {
                    mGoogleHelper = new GoogleHelper();
                }

                // Google sign-out is started but not awaited: its outcome is only logged, and the
                // cache is cleared right away regardless.
                mGoogleHelper.signOut(activity, new IAccount.Callback<String, String>() {
                    @Override
                    public void onError(String error) {
                        PanLog.d("offlineLogout:" + error);
                    }

                    @Override
                    public void onSuccess(String result) {
                        PanLog.d("offlineLogout onSuccess:" + result);
                    }
                });
            }
            if (TextUtils.equals(loginToken.getProvider(), "facebook")) {
                // Logout from Facebook
                LoginManager.getInstance().logOut();
            }
        }
        return Keeper.clearToken(mContext);
    }

    /**
     * Passes activity results on to the facebook or google SDK of the current login
     *
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the host activity for login to finish. Results go to the SDK of the
        // provider remembered by login. They are dropped once clear() has nulled the Facebook
        // manager, or while no GoogleHelper exists.
        PanLog.d("requestCode " + requestCode + " resultCode " + resultCode);

        if (TextUtils.equals(mProvider, "facebook")) {
            if (mFacebookCallbackManager != null) {
                mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }

        if (TextUtils.equals(mProvider, "google")) {
            if (mGoogleHelper != null) {
                mGoogleHelper.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Re login
     * Reacquire the login and app tokens from the server
     *
     * @param callback result callback
     */
    @Override
    public void relogin(final Callback<LoginToken, ErrorCode> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback should not be null");
        }

        // Requires a cached token with token info (C050005) and a saved provider (C020003). The
        // stored login token is then exchanged for a fresh pair under that provider.
        final LoginToken loginTokens = Keeper.getTokenCache(mContext);
        if (loginTokens == null) {
            AccountApi.onErrorCallback(callback, "C050005");
            return;
        }

        final TokenInfo tokenInfo = loginTokens.getTokenInfo();
        if (tokenInfo == null) {
            AccountApi.onErrorCallback(callback, "C050005");
            return;
        }

        final String thirdName = loginTokens.getProvider();
        if (TextUtils.isEmpty(thirdName)) {
            onErrorCallback(callback, "C020003");
            return;
        }

        WebAPI.relogin(mContext, thirdName, tokenInfo.getLoginToken(), new WebAPI.HttpCallback<LoginToken>() {
            @Override
            public void onFailure(VolleyError error) {
                AccountApi.onErrorCallback(callback, WebAPI.getError(error));
            }

            @Override
            public void onSuccess(LoginToken result) {

                if (!TextUtils.isEmpty(result.getErrorCode())) {
                    AccountApi.onErrorCallback(callback, entity2Error(result));
                } else {
                    TokenInfo info = result.getTokenInfo();
                    if (info == null) {
                        PanLog.e("relogin error->tokenInfo is null");
                        AccountApi.onErrorCallback(callback, "C020000");
                        return;
                    }
                    // Every token field and both stamps are replaced in the cached token info,
                    // restarting both renewal clocks in getInnerToken. For example, after relogin
                    // an app token with appTtl 7200 is not renewed for 3600 s.
                    long lastUpdateTimestamp = System.currentTimeMillis();
                    tokenInfo.setLoginToken(info.getLoginToken());
                    tokenInfo.setAppToken(info.getAppToken());
                    tokenInfo.setUserId(info.getUserId());
                    tokenInfo.setTtl(info.getTtl());
                    tokenInfo.setAppTtl(info.getAppTtl());
                    tokenInfo.setLastUpdateTtl(lastUpdateTimestamp);
                    tokenInfo.setLastUpdateAppTtl(lastUpdateTimestamp);
                    if (PanLog.isLoggable()) {
                        PanLog.d(String.valueOf(loginTokens));
                    }
                    List<NextActions> nextActions = result.getNextActions();

                    // Non-empty next actions are kept out of the saved cache and then put back on
                    // the object delivered to the caller, as in refreshLoginToken.
                    if (nextActions != null && nextActions.size() > 0) {
                        loginTokens.setNextActions(null);
                    }
                    Keeper.saveToken(mContext, loginTokens);
                    loginTokens.setNextActions(nextActions);
                    AccountApi.onSuccessCallback(callback, loginTokens);
                }
            }
        });
    }

    /**
     * Returns true only when it started a Google sign-out, which then calls back itself: success
     * directly, error through the main-thread poster. Returns false for other providers and when
     * isGmsInstalled is false, leaving the caller to report success. The activity is dereferenced,
     * so Google callers must supply one, which logout enforces.
     */
    protected boolean signOutForGoogle(FragmentActivity activity, String thirdName, final Callback<String, ErrorCode> callback) {
        if (TextUtils.equals(thirdName, "google")) {
            if (mGoogleHelper == null) {
                mGoogleHelper = new GoogleHelper();
            }

            if (!mGoogleHelper.isGmsInstalled(activity.getApplicationContext())) {
                // Google authentication depends on gms components
                return false;
            }

            mGoogleHelper.signOut(activity, new Callback<String, String>() {
                @Override
                public void onError(String error) {
                    AccountApi.onErrorCallback(callback, error);
                }

                @Override
                public void onSuccess(String result) {
                    callback.onSuccess("ok");
                }
            });
            return true;
        }
        return false;
    }

    /**
     * refresh Api Login Token for user
     */
    protected ErrorCode syncLoginToken(TokenInfo tokenInfo, LoginToken cachedLoginToken) {
        // Synchronous renewal of the login token only; the app token is left to getInnerToken. On
        // success the new token and ttl are copied in, the stamp is set to now, domains are
        // replaced, the cache is saved, and an ErrorCode with result "ok" is returned. Null inputs
        // give C020005, no reply gives C020000, and any other failure returns the reply mapped by
        // entity2Error.
        ErrorCode error = new ErrorCode();
        if (tokenInfo == null || cachedLoginToken == null) {
            error.setErrorCode("C020005");
            return error;
        }

        LoginToken result = WebAPI.renewLoginToken(mContext, tokenInfo.getLoginToken());
        if (result != null && TextUtils.isEmpty(result.getErrorCode()) && result.getTokenInfo() != null) {
            try {
                TokenInfo tempInfo = result.getTokenInfo();
                tokenInfo.setLoginToken(tempInfo.getLoginToken());
                tokenInfo.setTtl(tempInfo.getTtl());
                tokenInfo.setLastUpdateTtl(System.currentTimeMillis());
                cachedLoginToken.setDomains(result.getDomains());
                Keeper.saveToken(mContext, cachedLoginToken);
                PanLog.d("save login token " + cachedLoginToken);
                error.setResult("ok");
                return error;
            } catch (Exception e) {
                PanLog.d("syncLoginToken exception");
                error.setErrorCode(WebAPI.getError(e));
            }
        }

        if (result != null) {
            error = entity2Error(result);
        } else if (TextUtils.isEmpty(error.getErrorCode())) {
            PanLog.d("result error code is null");
            error.setErrorCode("C020000");
        }
        return error;

    }

    /**
     * Unbind bound three-party account
     *
     * @param provider third type name <br>
     *                 <li>xiaomi</li>
     * @param uid      third account ID <br>
     * @param callback result callback
     */
    @Override
    public void unbindAccount(String provider, final String uid, final Callback<String, ErrorCode> callback) {
        if (callback == null) {
            PanLog.d("unbindAccount callback is null");
            return;
        }

        PanLog.d("unbindAccount provider " + provider);

        // A null callback returns silently. An empty provider or uid gives C020006, and the config
        // checks then use the same codes as bindAccount.
        if (TextUtils.isEmpty(provider) || TextUtils.isEmpty(uid)) {
            onErrorCallback(callback, "C020006");
            return;
        }

        Map<String, TpaConfig> tpacs = null;
        try {
            tpacs = Utils.getTpaConfigs(mContext);
        } catch (IOException e) {
            onErrorCallback(callback, "C030000");
            return;
        }

        if (tpacs == null) {
            PanLog.d("C030002");
            onErrorCallback(callback, "C030002");
            return;
        }

        mTpac = tpacs.get(provider);

        if (mTpac == null || !Utils.verifyParamByTpac(provider, mTpac)) {
            onErrorCallback(callback, "C030001");
            return;
        }

        // The server receives the configured third-party name, not the provider key, along with
        // the current app token. A successful reply is reported as "ok" without its body.
        final String thirdName = mTpac.getThirdName();
        getToken(false, new Callback<Token, ErrorCode>() {
            @Override
            public void onSuccess(Token token) {
                WebAPI.unbindAccount(mContext, thirdName, uid, token.getAccessToken(), new WebAPI.HttpCallback<BindAccount>() {
                    @Override
                    public void onFailure(VolleyError error) {
                        AccountApi.onErrorCallback(callback, WebAPI.getError(error));
                    }

                    @Override
                    public void onSuccess(BindAccount result) {
                        AccountApi.onSuccessCallback(callback, "ok");
                    }
                });
            }

            @Override
            public void onError(ErrorCode error) {
                AccountApi.onErrorCallback(callback, error);
            }
        });
    }

    /**
     * Validate API Token free for the caller
     *
     * @param accessToken access_token
     * @param callback    receive the user information
     */
    @Override
    public void verifyAccessToken(String accessToken, final Callback<TokenInfo, ErrorCode> callback) {
        // Unlike the other calls, results here are delivered directly from the WebAPI callback,
        // without the main-thread posters and without resetting SDK state. A null token gives
        // C030004; an empty string is still sent.
        if (callback == null) {
            return;
        }

        if (accessToken == null) {
            callback.onError(ErrorCode.builder("C030004"));
        } else {
            PanLog.d("verifyAccessToken");
            WebAPI.verifyAppToken(mContext, accessToken, new WebAPI.HttpCallback<TokenInfo>() {
                @Override
                public void onFailure(VolleyError error) {
                    callback.onError(ErrorCode.builder(WebAPI.getError(error)));
                }

                @Override
                public void onSuccess(TokenInfo result) {
                    // A reply with an error code is mapped through entity2Error; otherwise the
                    // verified token info itself is returned.
                    if (!TextUtils.isEmpty(result.getErrorCode())) {
                        callback.onError(AccountApi.entity2Error(result));
                    } else {
                        callback.onSuccess(result);
                    }
                }
            });
        }

    }

    /**
     * Waits for the Xiaomi authorization code in an AsyncTask, because getResult blocks. It then
     * calls loginIdAuth with "xiaomi" and a null thirdUid, so the login goes through the search
     * and uses the token the search returns. Cancellation, authentication failure and I/O failure
     * map to C010000, C040000 and C040001. A null result with no exception, or a result of another
     * type, also gives C040001, and an empty code gives C020004.
     */
    protected <V> void waitAndShowFutureResultForMi(final Activity activity, final TpaConfig tpac, final XiaomiOAuthFuture<V> future, final Callback<LoginToken, ErrorCode> callback) {

        // Wait for the result off the main thread
        new AsyncTask<Void, Void, V>() {
            Exception e;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected V doInBackground(Void... params) {
                V value = null;
                try {
                    value = future.getResult();
                } catch (IOException | OperationCanceledException | XMAuthericationException ex) {
                    e = ex;
                }
                return value;
            }

            @Override
            protected void onPostExecute(V value) {
                if (value == null || !(value instanceof XiaomiOAuthResults)) {
                    if (e != null) {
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
                } else {
                    XiaomiOAuthResults results = (XiaomiOAuthResults) value;
                    String code = results.getCode();
                    PanLog.d("Mi sdk success");
                    if (!TextUtils.isEmpty(code)) {
                        loginIdAuth(activity, "xiaomi", null, tpac.getThirdName(), code, null, callback);
                    } else {
                        PanLog.d("mi oauth code is null");
                        AccountApi.onErrorCallback(callback, "C020004");
                    }
                }
            }
        }.execute();
    }
}
