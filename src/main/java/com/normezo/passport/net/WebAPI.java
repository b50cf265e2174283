/*
 * Wraps the identity server's HTTP endpoints as static calls that build form parameters, pick a
 * target URL and queue a Volley request through RequestQueueManager. Most calls resolve their URL
 * with getIdUrl. It prefers a host from the static accountHostDns list, which is filled from the
 * cached login token's domain list, then tries the token's domain, then a stored domain entity,
 * then a built-in index host. deleteTargetDns removes hosts from that shared list. Most calls
 * report results through an HttpCallback, where null bodies and server error codes become
 * ServiceError failures. getAppToken and renewLoginToken(Context, String) instead block on a
 * RequestFuture and return a LoginToken, and getError maps any failure to a string code.
 */
package com.normezo.passport.net;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.toolbox.queue.RequestQueueManager;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.normezo.passport.Configs;
import com.normezo.passport.Keeper;
import com.normezo.passport.PanLog;
import com.normezo.passport.entity.AppInfo;
import com.normezo.passport.entity.BindAccount;
import com.normezo.passport.entity.BindList;
import com.normezo.passport.entity.BindResult;
import com.normezo.passport.entity.Device;
import com.normezo.passport.entity.Domain;
import com.normezo.passport.entity.Entity;
import com.normezo.passport.entity.HttpDNS;
import com.normezo.passport.entity.LoginToken;
import com.normezo.passport.entity.Result;
import com.normezo.passport.entity.ThirdPartyToken;
import com.normezo.passport.entity.TokenInfo;
import com.normezo.passport.entity.UserRegion;
import com.normezo.passport.error.ArgumentError;
import com.normezo.passport.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Keeps no per-call state; the only shared state is the two static fields, which every caller of
 * getIdUrl and deleteTargetDns reads and changes.
 */
public class WebAPI {
    /**
     * Holds the domain list last matched in getIdUrl. It is compared by reference, so
     * accountHostDns is refilled only when the cached token hands back a different list object and
     * accountHostDns is empty. Volatile so a write from one thread is seen by the next caller.
     */
    private static volatile List<HttpDNS> lastDnsList;
    // CNAME hosts of the account domain, preferred when building ID server URLs
    private static CopyOnWriteArrayList<String> accountHostDns = new CopyOnWriteArrayList<String>();

    /**
     * Failure carrying either a code from a server response body or one of the fixed codes chosen
     * in this class; getError returns errorCode unchanged for this type. Every instance built in
     * this file uses the one-argument constructor, so errorMsg stays null for them.
     */
    public static class ServiceError extends VolleyError {
        public String errorCode;
        public String errorMsg;

        public ServiceError(String code) {
            this.errorCode = code;
        }

        public ServiceError(String code, String msg) {
            this.errorCode = code;
            this.errorMsg = msg;
        }

        @Override
        public String toString() {
            return "ServiceError [errorMsg=" + errorMsg + ", errorCode="
                    + errorCode + "]";
        }

    }

    /**
     * Result channel for the asynchronous calls; each call path here ends in at most one of these
     * two methods.
     */
    public interface HttpCallback<T> {
        public void onSuccess(T t);
        public void onFailure(VolleyError e);
    }

    /**
     * Builds the URL for loginV2 from the staging or production index host, chosen by
     * Configs.isDebugMode. It appends the third-party login v2 path when isLogin is true, or the
     * register path otherwise. The path is appended directly, with no separating slash added as
     * getIdUrl does.
     */
    public static String getIdUrlIndex(boolean isLogin) {
        String baseURL = Configs.isDebugMode ? Configs.ID_SERVER_INDEX_STAGING
                : Configs.ID_SERVER_INDEX_PRODUCT;
        baseURL = isLogin ? (baseURL + Configs.PATH.THIRD_PARTY_LOGIN_V2)
                : (baseURL + Configs.PATH.REGISTER);
        PanLog.d("getIdUrlIndex:" + baseURL + " isLogin:" + isLogin);
        return baseURL;
    }

    /**
     * Resolves the ID server URL for a path, trying host candidates in order. These are the first
     * CNAME in accountHostDns formatted into the HTTPS placeholder, the idDns of the cached
     * token's domain, the idDns of the domain entity stored under "domain_key", and finally the
     * index host for the current mode.
     */
    public static String getIdUrl(Context context, String path) {
        // With no cached token, only an already filled accountHostDns, the stored domain or the
        // index host can supply the host.
        LoginToken token = Keeper.getTokenCache(context);
        Domain domain = null;
        if (token != null) {
            // Looks for the entry whose host equals the account domain; only that entry's CNAMEs
            // feed accountHostDns.
            List<HttpDNS> list = token.getDomains();
            if (list != null) {
                for (HttpDNS httpDNS : list) {
                    if (TextUtils.equals(httpDNS.getHost(), Configs.getAccountDomain())) {
                        // Copies CNAMEs in only when this is a new list object and accountHostDns
                        // is empty. Hosts removed by deleteTargetDns therefore stay removed while
                        // the same cached list keeps coming back, and once all are removed a new
                        // list object refills it.
                        if (list != lastDnsList) {
                            if (accountHostDns != null && accountHostDns.size() == 0) {
                                List<String> cnames = httpDNS.getCnames();
                                if(cnames != null && cnames.size() > 0) {
                                    accountHostDns.addAll(cnames);
                                }
                            }
                        }
                        // Recorded even when nothing was added, so the same list object never
                        // refills accountHostDns on later calls.
                        lastDnsList = list;
                        break;
                    }
                }
            }
            // Read whether or not a matching DNS entry was found; it is used only when
            // accountHostDns is empty.
            domain = token.getDomain();
        }

        String host = null;
        // The list is shared static state, so its first entry is used by every caller until
        // deleteTargetDns removes it.
        if (accountHostDns != null && accountHostDns.size() > 0) {
            host = String.format(Configs.ID_SERVER_HTTPS_PLACEHOLDER, accountHostDns.get(0));
        } else if (domain != null && !TextUtils.isEmpty(domain.getIdDns())) {
            host = domain.getIdDns();
        } else {
            // Reached when there is no cached token or its domain has no idDns; falls back to the
            // persisted domain entity.
            Domain cacheDomain = Keeper.readEntity(context, "domain_key", Domain.class);
            if(cacheDomain != null && !TextUtils.isEmpty(cacheDomain.getIdDns())){
               host = cacheDomain.getIdDns();
            }            
        }
        // Last resort, covering a token with no usable domain and nothing stored under
        // "domain_key".
        if (TextUtils.isEmpty(host)) {
            host = Configs.isDebugMode ? Configs.ID_SERVER_INDEX_STAGING
                    : Configs.ID_SERVER_INDEX_PRODUCT;
        }
        // Ensures one separator before the path when the host lacks a trailing slash: host "h"
        // with path "p" gives "h/p", and host "h/" also gives "h/p".
        if (!TextUtils.isEmpty(host) && !host.endsWith("/")) {
            host += "/";
        }
        host += path;
        PanLog.d("getIdUrl:" + host);
        return host;
    }

    /**
     * Maps a failure to a string code. Each listed Volley error type has a fixed code, and a
     * ServiceError passes through its own code. For example, an ExecutionException wrapping a
     * TimeoutError, as RequestFuture.get throws it, yields "C050003".
     */
    public static String getError(Exception e) {
        try {
            // If the cause is not a VolleyError, the cast throws and the catch keeps e as the
            // ExecutionException, so the result is "C020000". A null cause makes e null, with the
            // same result.
            if (e instanceof ExecutionException) {
                e = (VolleyError) e.getCause();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (e instanceof ServiceError) {
            return ((ServiceError) e).errorCode;
        } else if (e instanceof AuthFailureError) {
            return "C050000";
        } else if (e instanceof NoConnectionError) {
            return "C020001";
        } else if (e instanceof ParseError) {
            return "C050001";
        } else if (e instanceof ServerError) {
            return "C050002";
        } else if (e instanceof TimeoutError) {
            return "C050003";
        } else if (e instanceof ArgumentError){
            return "C020005";
        } else {
            // Also reached for null, a bare VolleyError and any other exception type.
            return "C020000";
        }
    }

    /**
     * Starts a third-party login or registration. Unlike the other calls, missing required values
     * throw IllegalArgumentException on the calling thread instead of reaching the callback.
     * provider, lang, source and dn are not checked.
     */
    public static void loginV2(Context context, final String provider, String thirdName, String appName, String grantType,
            String code, String deviceId, String deviceModel, String appVersion, String countryCode, String lang, String source, String dn,
            boolean allowFastLogin, boolean isLogin, final HttpCallback<LoginToken> callback) {
        // Logs every argument, code included, only when PanLog allows logging.
        if (PanLog.isLoggable()) {
            PanLog.d("loginV2----->\n" + "provider:" + provider
                    + "\nthirdName:" + thirdName + "\nappName:" + appName
                    + "\ngrantType:" + grantType + "\ncode:" + code
                    + "\ndeviceId:" + deviceId + "\ndeviceModel:" + deviceModel
                    + "\nappVersion:" + appVersion + "\ncountryCode:"
                    + countryCode + "\nlang:" + lang + "\ndn:" + dn
                    + "\nallowFastLogin:" + allowFastLogin + "\nisLogin:"
                    + isLogin + "\nsource:" + source);
        }
        if (TextUtils.isEmpty(thirdName) || TextUtils.isEmpty(appName) 
                || TextUtils.isEmpty(grantType) || TextUtils.isEmpty(code)
                || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(deviceModel) 
                || TextUtils.isEmpty(appVersion) || TextUtils.isEmpty(countryCode)) {
            throw new IllegalArgumentException("The request parameter can not be null");
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("third_name", thirdName);
        params.put("app_name", appName);
        params.put("grant_type", grantType);
        params.put("code", code);
        params.put("device_id", deviceId);
        params.put("device_model", deviceModel);
        params.put("app_version", appVersion);
        params.put("country_code", countryCode);
        params.put("dn", dn);
        // allow_registration is sent only on the login path; the register path never carries it.
        if(isLogin){
            params.put("allow_registration", Boolean.toString(allowFastLogin));
        }

        // Optional fields are left out entirely when empty rather than sent as blank values.
        if (!TextUtils.isEmpty(lang)) {
            params.put("lang", lang);
        }
        if (!TextUtils.isEmpty(source)) {
            params.put("source", source);
        }
        if (PanLog.isLoggable()) {
            PanLog.d(Utils.encodeParameters(params));
        }
        // Method 1 is Volley's POST, with params as the form body.
        EntityRequest<LoginToken> request = new EntityRequest<LoginToken>(1,
                getIdUrlIndex(isLogin), params, LoginToken.class, new Response.Listener<LoginToken>() {
                    @Override
                    public void onResponse(LoginToken response) {
                        if (callback != null) {
                            // A null parsed body is reported as "C050002", the same code getError
                            // gives a ServerError.
                            if (response == null) {
                                callback.onFailure(new ServiceError("C050002"));
                                return;
                            }
                            // The provider argument is never sent to the server; it is only
                            // recorded on the returned token here.
                            response.setProvider(provider);
                            callback.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                });
        // Uses setNoRetryPolicy: a 120-second timeout and zero retries, so the retry policy never
        // re-sends this request after a timeout.
        request.setShouldCache(false);
        request.addSystemParams(context);
        RequestQueueManager.getInstance(context).add(setNoRetryPolicy(request));
    }

    /**
     * Unbinds a third-party account from the account of appToken. Without a callback nothing is
     * sent, and missing arguments fail with ArgumentError before any request is made.
     */
    public static void unbindAccount(Context context, String thirdName, String thirdId, String appToken, 
        final HttpCallback<BindAccount> callback) {
        if (callback == null) {
            PanLog.d("unbindAccount callback is null");
            return;
        }
        if (TextUtils.isEmpty(thirdName) || TextUtils.isEmpty(appToken) || TextUtils.isEmpty(thirdId)) {
            callback.onFailure(new ArgumentError());
            return;
        }

        if (PanLog.isLoggable()) {
            PanLog.d("thirdName:" + thirdName
                    + " thirdId:" + thirdId
                    + " appToken:" + appToken);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("third_name", thirdName);
        params.put("third_id", thirdId);
        params.put("app_token", appToken);

        // Volley POST to the unbind path on the host chosen by getIdUrl.
        EntityRequest<BindAccount> request = new EntityRequest<BindAccount>(1,
            getIdUrl(context, Configs.PATH.UNBIND_ACCOUNT), params, BindAccount.class, new Response.Listener<BindAccount>() {

                @Override
                public void onResponse(BindAccount response) {
                    // Response handling shared by the account calls here. A null body gives
                    // "C050002", and a non-empty errorCode becomes a ServiceError with that code.
                    // Success needs result "ok"; any other result reaches neither callback method.
                    if (response == null) {
                        callback.onFailure(new ServiceError("C050002"));
                        return;
                    }
                    String errorCode = response.getErrorCode();
                    if (!TextUtils.isEmpty(errorCode)) {
                        PanLog.d("getAccount list error" + errorCode);
                        callback.onFailure(new ServiceError(errorCode));
                        return;
                    }
                    if (TextUtils.equals(response.getResult(), "ok")) {
                        callback.onSuccess(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onFailure(error);
                }
            });

        request.setShouldCache(false);
        request.addSystemParams(context);
        // setRetryPolicy gives a 30-second initial timeout and one retry. With a backoff
        // multiplier of 1.0, Volley lets the retry wait 60 seconds (30000 + 30000 × 1.0).
        RequestQueueManager.getInstance(context).add(setRetryPolicy(request));
    }

    /**
     * Lists the third-party accounts bound to appToken with a GET whose parameters are encoded
     * into the query string; allowCache decides whether Volley may cache the result.
     */
    public static void listAccount(Context context, String appToken, String osVersion, 
        boolean allowCache, final HttpCallback<BindList> callback) {
        if (callback == null) {
            PanLog.d("listAccount callback is null");
            return;
        }
        if (TextUtils.isEmpty(appToken)) {
            callback.onFailure(new ArgumentError());
            return;
        }
        if (PanLog.isLoggable()) {
            PanLog.d("appToken:" + appToken
                    + " osVersion:" + osVersion
                    + " shouldCache:" + allowCache);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_token", appToken);
        // osVersion is not checked and may be put into the map as null.
        params.put("os_version", osVersion);

        // Method 0 is Volley's GET, so the body map is null and every parameter travels in the
        // URL.
        String url = getIdUrl(context, Configs.PATH.LIST_ACCOUNTS) + "?"
            + Utils.encodeParameters(params);
        EntityRequest<BindList> request = new EntityRequest<BindList>(0,
            url, null, BindList.class, new Response.Listener<BindList>() {
                @Override
                public void onResponse(BindList response) {
                    
                    if (response == null) {
                        callback.onFailure(new ServiceError("C050002"));
                        return;
                    }
                    String errorCode = response.getErrorCode();
                    if (!TextUtils.isEmpty(errorCode)) {
                        PanLog.d("getAccount list error" + errorCode);
                        callback.onFailure(new ServiceError(errorCode));
                        return;
                    }
                    if (TextUtils.equals(response.getResult(), "ok")) {
                        callback.onSuccess(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onFailure(error);
                }
            });

        // The header asks for max-age 0 with stale-while-revalidate of 7776000 seconds, which is
        // 90 days (7776000 / 86400).
        if(allowCache){
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Cache-Control", "max-age=" + 0 + 
                ", stale-while-revalidate=" + 7776000);
            request.setHeaders(headers);  
        }
        // With allowCache false the request neither reads from nor writes to Volley's cache.
        request.setShouldCache(allowCache);
        request.addSystemParams(context);
        RequestQueueManager.getInstance(context).add(setRetryPolicy(request));
    }

    /**
     * Binds a third-party account to appToken's account by posting the provider's code and grant
     * type. Like unbindAccount, it sends nothing without a callback and fails with ArgumentError
     * when a required value is empty.
     */
    public static void bindAccount(Context context, String thirdName, String code, 
        String grantType, String appToken, String countryCode, final HttpCallback<BindResult> callback) {

        if (callback == null) {
            PanLog.d("bindAccount callback is null");
            return;
        }
        
        if (TextUtils.isEmpty(thirdName) || TextUtils.isEmpty(code) 
                || TextUtils.isEmpty(grantType) || TextUtils.isEmpty(appToken)) {
            callback.onFailure(new ArgumentError());
            return;
        }

        // Falls back to the device locale's country. Locale.getCountry can itself return an empty
        // string, and the "unknown" value below covers that case.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }
        
        if (PanLog.isLoggable()) {
            PanLog.d("thirdName:" + thirdName
                    + " code:" + code
                    + " grantType:" + grantType
                    + " appToken:" + appToken
                    + " countryCode:" + countryCode);
        }
        
        Map<String, String> params = new HashMap<String, String>();
        params.put("third_name", thirdName);
        params.put("code", code);
        params.put("grant_type", grantType);
        params.put("country_code", TextUtils.isEmpty(countryCode) ? "unknown" : countryCode);
        params.put("app_token", appToken);

        // POST to the bind path; the response handling matches unbindAccount.
        EntityRequest<BindResult> request = new EntityRequest<BindResult>(1,
                getIdUrl(context, Configs.PATH.BIND_ACCOUNT), params, BindResult.class, new Response.Listener<BindResult>() {

                    @Override
                    public void onResponse(BindResult response) {
                        if (response == null) {
                            callback.onFailure(new ServiceError("C050002"));
                            return;
                        }
                        String errorCode = response.getErrorCode();
                        if (!TextUtils.isEmpty(errorCode)) {
                            PanLog.d("getAccount list error" + errorCode);
                            callback.onFailure(new ServiceError(errorCode));
                            return;
                        }
                        if (TextUtils.equals(response.getResult(), "ok")) {
                            callback.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onFailure(error);
                    }
                });

        request.setShouldCache(false);
        request.addSystemParams(context);
        RequestQueueManager.getInstance(context).add(setRetryPolicy(request));
    }
    
    /**
     * Exchanges a provider refresh token for a new ThirdPartyToken. The request is a POST (method
     * 1), but its parameters are encoded into the URL and the body map is null.
     */
    public static void thirdPartyRefreshToken(Context context,String thirdName, String appToken, String refresh_token, 
        final HttpCallback<ThirdPartyToken> callback) {
        if (TextUtils.isEmpty(appToken) || TextUtils.isEmpty(thirdName) || TextUtils.isEmpty(refresh_token)) {
            callback.onFailure(new ArgumentError());
            return;
        }
        if (PanLog.isLoggable()) {
            PanLog.d("appToken:" + appToken
                    + " refreshToken:" + refresh_token
                    + " thirdName:" + thirdName);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_token", appToken);
        params.put("refresh_token", refresh_token);
        params.put("third_name", thirdName);
        String url = getIdUrl(context, Configs.PATH.THIRD_PARTY_REFRESH_TOKEN) + "?"
                + Utils.encodeParameters(params);
        EntityRequest<ThirdPartyToken> request = new EntityRequest<ThirdPartyToken>(1,
                url, null, ThirdPartyToken.class, new Response.Listener<ThirdPartyToken>() {

                    @Override
                    public void onResponse(ThirdPartyToken response) {
                        // A null body fails with "C050002"; any non-null body is passed on without
                        // checking an error code or result field.
                        if (response == null) {
                            PanLog.e("thirdPartyRefreshToken error");
                            callback.onFailure(new ServiceError("C050002"));
                            return;
                        }
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onFailure(error);
                    }

                });
        request.setShouldCache(false);
        request.addSystemParams(context);
        RequestQueueManager.getInstance(context).add(setRetryPolicy(request));
    }

    /**
     * Gets a provider access token from a code. It builds the request like thirdPartyRefreshToken,
     * as a POST with query-string parameters, and handles the response the same way.
     */
    public static void getThirdPartyAccessToken(Context context, String thirdName, String appToken,
            String code, final HttpCallback<ThirdPartyToken> callback) {
        if (TextUtils.isEmpty(appToken) || TextUtils.isEmpty(thirdName) || TextUtils.isEmpty(code)) {
            callback.onFailure(new ArgumentError());
            return;
        }
        
        if (PanLog.isLoggable()) {
            PanLog.d("appToken:" + appToken
                    + " code:" + code
                    + " thirdName:" + thirdName);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_token", appToken);
        params.put("code", code);
        params.put("third_name", thirdName);
        String url = getIdUrl(context, Configs.PATH.THIRD_PARTY_ACCESS_TOKEN) + "?"
                + Utils.encodeParameters(params);
        EntityRequest<ThirdPartyToken> request = new EntityRequest<ThirdPartyToken>(1,
                url, null, ThirdPartyToken.class, new Response.Listener<ThirdPartyToken>() {

                    @Override
                    public void onResponse(ThirdPartyToken response) {
                        if (response == null) {
                            PanLog.e("getThirdPartyAccessToken error-->user region is null");
                            callback.onFailure(new ServiceError("C050002"));
                            return;
                        }
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onFailure(error);
                    }

                });
        request.setShouldCache(false);
        request.addSystemParams(context);
        RequestQueueManager.getInstance(context).add(setRetryPolicy(request));
    }

    /**
     * Sends user_id, app_token and country_code as a GET with query parameters to the
     * check-user-transfer-country path. A non-null UserRegion is passed on without inspecting its
     * fields.
     */
    public static void checkUserTransferCountry(Context context, String id,
            String appToken, String region, final HttpCallback<UserRegion> callback) {
        if (TextUtils.isEmpty(appToken) || TextUtils.isEmpty(id)
                || TextUtils.isEmpty(region)) {
            callback.onFailure(new ArgumentError());
            return;
        }
        if (PanLog.isLoggable()) {
            PanLog.d("appToken:" + appToken + " countryCode:" + region);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("app_token", appToken);
        params.put("user_id", id);
        params.put("country_code", region);
        String url = getIdUrl(context, Configs.PATH.CHECK_USER_TRANSFER_COUNTRY) + "?"
                + Utils.encodeParameters(params);
        EntityRequest<UserRegion> request = new EntityRequest<UserRegion>(0,
                url, null, UserRegion.class, new Response.Listener<UserRegion>() {

                    @Override
                    public void onResponse(UserRegion response) {
                        if (response == null) {
                            PanLog.e("checkUserTransferCountry error-->user region is null");
                            callback.onFailure(new ServiceError("C050002"));
                            return;
                        }
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onFailure(error);
                    }
                });
        request.setShouldCache(false);
        request.addSystemParams(context);
        RequestQueueManager.getInstance(context).add(setRetryPolicy(request));
    }

    /**
     * Posts caller-supplied params to the URL that Configs.getSearchDomain returns for
     * countryCode, not to a getIdUrl host. A null response returns without calling either callback
     * method. A non-empty errorCode fails with that code, and only result "ok" succeeds.
     */
    public static void searchExistingUserAccount(Context context, String countryCode, Map<String, String> params,
            final HttpCallback<Result> callback) {
        String searchUrl = Configs.getSearchDomain(countryCode);
        if (PanLog.isLoggable()) {
            PanLog.d("search user region--->\n" + Utils.encodeParameters(params));
        }

        EntityRequest<Result> request = new EntityRequest<Result>(1,
                searchUrl, params, Result.class, new Response.Listener<Result>() {
                    @Override
                    public void onResponse(Result response) {
                        PanLog.d("search domain result " + response);
                        if (response == null) {
                            return;
                        }

                        if (callback != null) {
                            String errorCode = response.getErrorCode();
                            if (!TextUtils.isEmpty(errorCode)) {
                                PanLog.d(errorCode);
                                callback.onFailure(new ServiceError(errorCode));
                            } else if (TextUtils.equals(response.getResult(),
                                    "ok")) {
                                callback.onSuccess(response);
                            }
                        } else {
                            PanLog.d("search domain result error cause:callback is null");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Guards against a null error before reading its message.
                        PanLog.d("search domain result error"
                                + (error == null ? "null" : error.getMessage()));
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                });
        request.setShouldCache(false);
        request.addSystemParams(context);
        RequestQueueManager.getInstance(context).add(setRetryPolicy(request));
    }

    /**
     * Removes every entry equal to dns from accountHostDns, so getIdUrl moves on to the next CNAME
     * or to the domain fallbacks. Removing inside the for-each is allowed because
     * CopyOnWriteArrayList iterates over a snapshot. Each duplicate in that snapshot removes one
     * more occurrence, so all copies go.
     */
    public static void deleteTargetDns(String dns) {
        if(accountHostDns == null || TextUtils.isEmpty(dns)) {
            return;
        }
        
        for(String host : accountHostDns) {
            if(host.equals(dns)) {
                accountHostDns.remove(host);
                PanLog.e("deleteTargetDns:" + dns);
            }
        }
    }

    /**
     * Blocking fetch of a LoginToken for loginToken; renew picks the renew path, otherwise the app
     * token path. Returns null for a null loginToken. On any failure it returns a new LoginToken
     * whose errorCode comes from getError, so callers read getErrorCode instead of catching.
     */
    private static LoginToken syncToken(final Context context, boolean renew, String loginToken) {
        if (loginToken == null) {
            return null;
        }
        AppInfo appInfo = Utils.getAppInfo(context);
        // The future serves as both the success and the error listener, so get() either returns
        // the parsed body or throws an ExecutionException wrapping the VolleyError.
        RequestFuture future = RequestFuture.newFuture();
        LoginToken token = null;

        Map<String, String> params = new HashMap<String, String>();
        params.put("login_token", loginToken);
        params.put("os_version", Configs.SDK_VERSION);
        params.put("source", appInfo.buildParams());
        params.put("dn", Configs.getDomain());
        String path = renew ? Configs.PATH.RENEW_LOGIN_TOKEN
                : "v1/client/app_tokens";
        // GET with all parameters in the query string.
        String url = getIdUrl(context, path) + "?" + Utils.encodeParameters(params);

        EntityRequest<LoginToken> request = new EntityRequest<LoginToken>(0,
                url, null, LoginToken.class, future,
                future);
        request.addSystemParams(context);
        request.setShouldCache(false);
        RequestQueueManager.getInstance(context).add(setRetryPolicy(request));
        if (PanLog.isLoggable()) {
            PanLog.d(url);
        }

        try {
            // Blocks the calling thread until Volley delivers a response or an error. An
            // InterruptedException also lands in the catch and becomes "C020000".
            token = (LoginToken) future.get();
        } catch (Exception e) {
            token = new LoginToken();
            String errorCode = WebAPI.getError(e);
            token.setErrorCode(errorCode);
        }
        return token;
    }

    /**
     * Exchanges a login token for an app token synchronously through syncToken.
     */
    public static LoginToken getAppToken(final Context context, String loginToken) {
        return syncToken(context, false, loginToken);
    }

    /**
     * Synchronous renewal through syncToken; the overload below is the asynchronous POST form.
     */
    public static LoginToken renewLoginToken(final Context context, String loginToken) {
        return syncToken(context, true, loginToken);
    }

    /**
     * Asynchronous renewal as a POST with form parameters; loginToken is not checked for empty.
     * Unlike the other calls, a null body fails with "C020000". The retry policy is set inline
     * with the same values setRetryPolicy uses.
     */
    public static void renewLoginToken(final Context context, String loginToken,
            final HttpCallback<LoginToken> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("login_token", loginToken);
        params.put("os_version", Configs.SDK_VERSION);
        if (PanLog.isLoggable()) {
            PanLog.d(Utils.encodeParameters(params));
        }
        EntityRequest<LoginToken> request = new EntityRequest<LoginToken>(
                1,
                getIdUrl(context, Configs.PATH.RENEW_LOGIN_TOKEN), params,
                LoginToken.class, new Response.Listener<LoginToken>() {

                    @Override
                    public void onResponse(LoginToken response) {
                        if (callback != null) {
                            if (response == null) {
                                callback.onFailure(new ServiceError(
                                                "C020000"));
                                return;
                            }

                            String errorCode = response.getErrorCode();
                            if (!TextUtils.isEmpty(errorCode)) {
                                callback.onFailure(new ServiceError(errorCode));
                                return;
                            }
                            if (TextUtils.equals(response.getResult(),
                                            "ok")) {
                                callback.onSuccess(response);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                });
        request.setShouldCache(false);
        request.addSystemParams(context);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        RequestQueueManager.getInstance(context).add(request);
    }

    // 退出登入
    public static void logout(final Context context, String loginToken,
            final HttpCallback<Entity> callback) {
        // Returns without any callback when callback is null or loginToken is empty; otherwise
        // posts the token to the logout path. Any response, even null, goes to onSuccess without
        // checking an error code or result.
        if(callback == null || TextUtils.isEmpty(loginToken)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("login_token", loginToken);
        params.put("os_version", Configs.SDK_VERSION);
        if (PanLog.isLoggable()) {
            PanLog.d(Utils.encodeParameters(params));
        }
        EntityRequest<Entity> request = new EntityRequest<Entity>(
                1, getIdUrl(context, Configs.PATH.LOGOUT), params,
                Entity.class, new Response.Listener<Entity>() {

                    @Override
                    public void onResponse(Entity response) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }

                });
        request.addSystemParams(context);
        request.setShouldCache(false);
        RequestQueueManager.getInstance(context).add(setRetryPolicy(request));
    }

    /**
     * Logs a raw response's status, headers and body, decoding the body with the charset that
     * HttpHeaderParser reads from the headers. Does nothing unless logging is enabled, and any
     * decoding error is only printed.
     */
    public static void debugInfo(NetworkResponse response) {
        if (!PanLog.isLoggable()) {
            return;
        }
        try {
            String s = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            PanLog.d("DebugInfo statusCode:" + response.statusCode
                    +"Header:" + Utils.encodeParameters(response.headers)
                    +" Body:" + s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a 30-second initial timeout with one retry and returns the same request, so it can be
     * passed straight to the queue.
     */
    public static Request<?> setRetryPolicy(Request<?> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        return request;
    }

    /**
     * Sets a 120-second timeout and no retries; within this class only loginV2 uses it.
     */
    public static Request<?> setNoRetryPolicy(Request<?> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        return request;
    }

    /**
     * Signs in again with an existing login token. It adds the app id, device identity, default
     * locale language and SDK version from local caches, and stamps the response with provider
     * like loginV2.
     */
    public static void relogin(final Context context, final String provider, String loginToken,
            final HttpCallback<LoginToken> callback) {
        AppInfo appInfo = Utils.getAppInfo(context);
        // The cached Device and the AppInfo are used without null checks, so both must be
        // available before this call.
        Device device = Utils.getDeviceCache(context);
        Map<String, String> params = new HashMap<String, String>();
        params.put("login_token", loginToken);
        params.put("app_name", appInfo.getAppId());
        params.put("device_id_type", device.getDeviceidType());
        params.put("device_id", device.getDeviceid());
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("source", appInfo.buildParams());
        params.put("device_model", device.getDeviceModel());
        params.put("os_version", Configs.SDK_VERSION);
        if (PanLog.isLoggable()) {
            PanLog.d(Utils.encodeParameters(params));
        }
        EntityRequest<LoginToken> request = new EntityRequest<LoginToken>(
                1, getIdUrl(context, Configs.PATH.RELOGIN), params, LoginToken.class,
                new Response.Listener<LoginToken>() {
                    @Override
                    public void onResponse(LoginToken response) {
                        if (callback != null) {
                            if (response == null) {
                                callback.onFailure(new ServiceError("C050002"));
                                return;
                            }
                            response.setProvider(provider);
                            callback.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            callback.onFailure(error);
                    }
                });
        request.setShouldCache(false);
        request.addSystemParams(context);
        RequestQueueManager.getInstance(context).add(setRetryPolicy(request));
    }

    /**
     * Posts the caller-built params unchanged to the third-party login path. No validation happens
     * here, and a non-null response is stamped with provider.
     */
    public static void thirdPartyLogin(final Context context, final String provider, final
        Map<String, String> params, final HttpCallback<LoginToken> callback) {

        if (PanLog.isLoggable()) {
            PanLog.d(Utils.encodeParameters(params));
        }
        EntityRequest<LoginToken> request = new EntityRequest<LoginToken>(
                1, getIdUrl(context, Configs.PATH.THIRD_PARTY_LOGIN), params, LoginToken.class,
                new Response.Listener<LoginToken>() {
                    @Override
                    public void onResponse(LoginToken response) {
                        if (callback != null) {
                            if (response == null) {
                                callback.onFailure(new ServiceError("C050002"));
                                return;
                            }
                            response.setProvider(provider);
                            callback.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            callback.onFailure(error);
                    }
                });
        request.setShouldCache(false);
        request.addSystemParams(context);
        RequestQueueManager.getInstance(context).add(setRetryPolicy(request));
    }

    /**
     * Verifies appToken for this app by posting the app id, the token and the SDK version. No
     * retry policy is set here, so the request keeps whatever policy it was built with. The
     * response, even null, goes to onSuccess unchecked.
     */
    public static void verifyAppToken(final Context context, String appToken,
            final HttpCallback<TokenInfo> callback) {
        AppInfo appInfo = Utils.getAppInfo(context);
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_name", appInfo.getAppId());
        params.put("app_token", appToken);
        params.put("os_version", Configs.SDK_VERSION);
        if (PanLog.isLoggable()) {
            PanLog.d(Utils.encodeParameters(params));
        }
        EntityRequest<TokenInfo> request = new EntityRequest<TokenInfo>(
                1,
                getIdUrl(context, Configs.PATH.VERIFY_APP_TOKEN), params,
                TokenInfo.class, new Response.Listener<TokenInfo>() {

                    @Override
                    public void onResponse(TokenInfo response) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }

                });
        request.addSystemParams(context);
        request.setShouldCache(false);
        RequestQueueManager.getInstance(context).add(request);
    }
}
