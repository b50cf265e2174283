/*
 * Implements the phone-number account operations of IPhoneService. It builds Volley RestfulRequest
 * calls against Configs.getUserDomain() and turns each HTTP outcome into an IAccount.Callback
 * success or an ErrorCode. Login and registration post form parameters with redirects disabled, so
 * the server's 303 answer arrives in the error listener. The Location query of that answer carries
 * either an error code or the tokens, and the tokens are saved through Keeper before success is
 * reported. Name and password changes, password reset, status checks and SMS checks map status
 * codes through ErrorMsg, and Gson parses the SMS bodies. Every request adds system parameters,
 * disables caching, uses a 30-second timeout with one retry, and is queued on RequestQueueManager,
 * so callbacks run later from the listeners.
 */
package com.normezo.passport.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.queue.RequestQueueManager;
import com.google.gson.Gson;
import com.normezo.passport.Configs;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.PanLog;
import com.normezo.passport.api.error.ErrorMsg;
import com.normezo.passport.entity.LoginInfo;
import com.normezo.passport.entity.Message;
import com.normezo.passport.entity.OAuthUser;
import com.normezo.passport.entity.SmsCode;
import com.normezo.passport.net.RestfulRequest;
import com.normezo.passport.net.WebAPI;
import com.normezo.passport.user.IPhoneService;
import com.normezo.passport.user.Keeper;
import com.normezo.passport.utils.Utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Network methods return as soon as the request is queued, and their result comes only through the
 * callback. buildUrlByParams is not defined here and is called as inherited from BaseUserService.
 */
public class PhoneService extends BaseUserService implements IPhoneService {
    /**
     * Context given at construction and used for three things: reading and writing the stored
     * login through Keeper, adding system parameters to each request, and looking up the request
     * queue.
     */
    private Context mContext;

    public PhoneService(Context context){
        this.mContext=context;
    }

    @Override
    public void login(String phoneNumber, String password, IAccount.Callback<LoginInfo, ErrorCode> callback) {
        // Passes null for every optional field, so the full overload fills in its defaults: state
        // REDIRECTION, client Acme, the device locale country, and the tokens access and refresh.
        login(phoneNumber,password,null,null,null,null,null,null,null,null,null,null,callback);
    }

    @Override
    public void login(String phoneNumber, String password, String countryCode, IAccount.Callback<LoginInfo, ErrorCode> callback) {
        // Same as the two-argument form, but forwards the caller's country code; an empty one
        // still falls back to the device locale.
        login(phoneNumber,password,null,null,null,null,null,null,null,null,null,countryCode,callback);
    }
    @Override
    public void login(String phoneNumber, String password, String state, String clientId, String[] token, String region, String scope, String objects, String properties, String marketing, String redirectUri,String countryCode, final IAccount.Callback<LoginInfo, ErrorCode> callback) {
        // With no callback there is nowhere to report a result, so the method returns before
        // validating or sending anything.
        if(callback==null){
            return;
        }
        // A missing phone number or password is reported synchronously as C020005, with no network
        // call.
        if(TextUtils.isEmpty(phoneNumber)||TextUtils.isEmpty(password)){
            ApiResult.onErrorCallback(callback,new ErrorCode("C020005",""));
            return;
        }
        if(TextUtils.isEmpty(state)){
            state = "REDIRECTION";
        }
        if(TextUtils.isEmpty(clientId)){
            clientId = "Acme";
        }
        // The locale country can itself be empty, for example with a language-only locale, which
        // is why country_code falls back to "unknown" when the parameters are added.
        if(TextUtils.isEmpty(countryCode)){
            countryCode = Locale.getDefault().getCountry();
        }
        // A null or empty array becomes access plus refresh; each entry is later sent as its own
        // token parameter.
        if(token==null || token.length==0){
            token = new String[]{"access","refresh"};
        }
        // Region falls back to the last stored login. getLoginInfo(String) ignores the number, so
        // this is the stored record whichever phone is logging in. With nothing stored, region
        // stays empty and is left out of the request.
        if(TextUtils.isEmpty(region)){
            final LoginInfo loginInfo = getLoginInfo(phoneNumber);//本地获取
            if(loginInfo!=null){
                region = loginInfo.getRegion();
            }
        }
        // The password value is never written to the log, only its label; token entries are names
        // such as access and refresh, not token values.
        if ( PanLog.isLoggable()) {
            PanLog.d("[POST] login userName:" + phoneNumber + " ,password: ,state:" + state + " ,clientId:" + clientId + " ,region:" + region + " ,scope:" + scope + " ,objects:" + objects + " ,properties:" + properties + " ,redirectUri:" + redirectUri);
            for (int i = 0, len = token.length; i < len; i++) {
                PanLog.d("token[" + i + "] = " + token[i]);
            }
        }
        // Example: phone "+15551234" is URL-encoded to "%2B15551234", giving the user domain
        // followed by "registrations/%2B15551234/tokens".
        RestfulRequest request = new RestfulRequest(Request.Method.POST, getUrlByPhoneNumber("registrations/%s/tokens", phoneNumber), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse httpResponse) {
                // Success is expected only as a 303, which Volley does not hand to this listener,
                // so a 2xx reply here is reported as the generic failure C020004.
                try {
                    WebAPI.debugInfo(httpResponse);
                    ApiResult.onErrorCallback(callback,new ErrorCode("C020004",""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Without a networkResponse (timeout, no connection) the branch is skipped and
                    // the final C020004 below is reported.
                    if (error.networkResponse != null) {
                        NetworkResponse response = error.networkResponse;
                        WebAPI.debugInfo(response);
                        //see other
                        if (response.statusCode == 303) {
                            if(response.headers!=null){
                                final String location = response.headers.get("Location");
                                PanLog.d("location:"+location);
                                Uri uri = Uri.parse(location);
                                // Only a redirect to the expected target is accepted: the default
                                // success page when no redirectUri was given, otherwise the
                                // caller's URI. A Location that does not match falls through to
                                // C020004.
                                if((redirectUri==null && (location.contains("https://accounts.example/successsignin.html")))||location.contains(redirectUri)){
                                    String errorString = uri.getQueryParameter("error");
                                    // When an error parameter is present, its text becomes the
                                    // ErrorCode code, and the message is mapped from the 303
                                    // status.
                                    if(!TextUtils.isEmpty(errorString)){
                                        //onError
                                        ApiResult.onErrorCallback(callback,new ErrorCode(errorString,ErrorMsg.mapErrMsg4SigninRsp(response.statusCode)));
                                        return;
                                    }else {//success
                                        String state = uri.getQueryParameter("state");
                                        String region = uri.getQueryParameter("region");
                                        String access = uri.getQueryParameter("access");
                                        String sub = uri.getQueryParameter("sub");
                                        String refresh = uri.getQueryParameter("refresh");
                                        String expiration = uri.getQueryParameter("expiration");
                                        if (PanLog.isLoggable()) {
                                            PanLog.d("login success state "+state+" region "+region+" token *** sub "+sub+" refresh *** expiration "+expiration);
                                        }
                                        // An access token is required. A redirect without one,
                                        // even if it has refresh or region, falls through to
                                        // C020004.
                                        if(!TextUtils.isEmpty(access)){
                                            final LoginInfo loginInfo = new LoginInfo();
                                            // Region is set only when the redirect supplies one,
                                            // so LoginInfo keeps its own default otherwise.
                                            if(!TextUtils.isEmpty(region)){
                                                loginInfo.setRegion(region);
                                            }
                                            loginInfo.setState(state);
                                            loginInfo.setAccess(access);
                                            if(!TextUtils.isEmpty(expiration)){
                                                // A non-numeric expiration makes Long.parseLong
                                                // throw; the outer catch swallows it and the final
                                                // C020004 is reported, so nothing is stored.
                                                loginInfo.setExpiration(Long.parseLong(expiration));
                                            }
                                            // Stamps the save time in epoch milliseconds, taken
                                            // when the redirect is processed.
                                            loginInfo.setLastUpdateTtl(System.currentTimeMillis());
                                            loginInfo.setRefresh(refresh);
                                            int ret = 0;
                                            // ret becomes 1 only if Keeper reports the save
                                            // succeeded. If the save fails, the code falls through
                                            // to C020004, so success is only reported after the
                                            // tokens are persisted.
                                            ret |= Keeper.setLoginInfo(mContext, loginInfo) ? 1 : 0;
                                            if(ret != 0) {
                                                ApiResult.onSuccessCallback(callback,loginInfo);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached for a 303 with no headers, a foreign Location, no access
                            // token, or a failed save.
                            PanLog.e("phone user -->login error");
                            ApiResult.onErrorCallback(callback,new ErrorCode("C020004",""));
                        }else {//200 and etc
                            // Any other error status is reported with the status as its code, e.g.
                            // a 401 gives ErrorCode("401", mapped sign-in message).
                            ApiResult.onErrorCallback(callback,new ErrorCode(String.valueOf(response.statusCode),ErrorMsg.mapErrMsg4SigninRsp(response.statusCode)));
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Shared fallback for a missing networkResponse and for any exception thrown while
                // the redirect was handled.
                ApiResult.onErrorCallback(callback,new ErrorCode("C020004",""));
            }
        });
        // Form parameters are added after the listeners are built; the request is not sent until
        // it is queued at the end.
        request.addParams("phone_number", phoneNumber);
        request.addParams("password", password);
        request.addParams("state", state);
        request.addParams("client_id", clientId);
        request.addParams("country_code",TextUtils.isEmpty(countryCode)? "unknown":countryCode);
        // addParams is called once per token entry with the same key, so the defaults send
        // token=access and token=refresh.
        for (int i = 0, len = token.length; i < len; i++) {
            request.addParams("token", token[i]);
        }
        // Region, scope, objects and properties are optional and are sent only when non-empty.
        if (!TextUtils.isEmpty(region)) {
            request.addParams("region", region);
        }
        if (!TextUtils.isEmpty(scope)) {
            request.addParams("scope", scope);
        }
        if (!TextUtils.isEmpty(objects)) {
            request.addParams("objects", objects);
        }
        if (!TextUtils.isEmpty(properties)) {
            request.addParams("properties", properties);
        }
        // Must match the URI the 303 check expects; the default is the same success page that
        // check looks for when redirectUri is null.
        request.addParams("redirect_uri", (redirectUri == null) ? "https://accounts.example/successsignin.html" : redirectUri);
        request.addSystemParams(mContext);
        // The 303 must not be followed, so that its Location query can be read in the error
        // listener.
        request.setInstanceFollowRedirects(false);//不能重定向
        request.setShouldCache(false);//不缓存
        // Timeout is 30000 ms, with one retry and a backoff multiplier of 1.0, so the retry also
        // waits 30 s; a silent server takes about 60 s to reach the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        RequestQueueManager.getInstance(mContext).add(request);
    }

    public void registrations(String name, String phoneNumber, String password, String code, IAccount.Callback callback) {
        // Six-argument form with marketing passed as null.
        registrations(name,phoneNumber,password,null,code,callback);
    }

    public void registrations(String name, String phoneNumber, String password, String marketing, String code, IAccount.Callback callback) {
        // Region, state, client, tokens and redirect URI are all null, so the full overload
        // applies its defaults.
        registrations(name,phoneNumber,password,null,null,null,null,marketing,null,code,callback);
    }

    @Override
    public void registrations(String name, String phoneNumber, String password, String marketing, String region, String code, IAccount.Callback callback) {
        // Passes the token names explicitly; the full overload would fill in the same pair if they
        // were null.
        registrations(name,phoneNumber,password,region,null,null, new String[]{"access","refresh"},marketing,null,code,callback);
    }

    @Override
    public void registrations(String name, String phoneNumber, String password, String marketing, String region, String code, String countryCode, IAccount.Callback callback) {
        // Forwards the caller's country code to the twelve-argument overload; every other optional
        // field falls back to its default.
        registrations(name,phoneNumber,password,region,null,null,null,marketing,null,code,countryCode,callback);
    }

    @Override
    public void registrations(String nickName, String userName, String password, String region, String state, String clientId, String[] tokens, String marketing, String redirectUri, String code,final IAccount.Callback<LoginInfo, ErrorCode> callback) {
        // Country code is null here, so the device locale is used.
        registrations(nickName, userName, password, region, state, clientId, tokens, marketing, redirectUri, code, null, callback);
    }

    @Override
    public void registrations(String nickName, String userName, String password, String region, String state, String clientId, String[] tokens, String marketing, String redirectUri, String code,String countryCode, final IAccount.Callback<LoginInfo, ErrorCode> callback) {
        if(callback==null){
            return;
        }
        // Defaults are applied before validation; the only required inputs are userName, password
        // and the verification code, and the nickname is optional.
        if(TextUtils.isEmpty(countryCode)){
            countryCode = Locale.getDefault().getCountry();
        }
        if(TextUtils.isEmpty(state)){
            state = "REDIRECTION";
        }
        if(TextUtils.isEmpty(clientId)){
            clientId = "Acme";
        }
        if(tokens==null || tokens.length==0){
            tokens = new String[]{"access","refresh"};
        }
        // Redirect URI is defaulted here so that the Location check below always has a non-empty
        // target to match.
        if(TextUtils.isEmpty(redirectUri)){
            redirectUri = "https://accounts.example/successsignin.html";
        }
        // Missing required input is reported synchronously as C020005 with the message "params is
        // null".
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) || TextUtils.isEmpty(code)) {
            ApiResult.onErrorCallback(callback,new ErrorCode("C020005","params is null"));
            return;
        }
        if (PanLog.isLoggable()) {
            PanLog.d("[POST] registrations nickName:" + nickName + " ,userName:" + userName + " ,password:*** ,region:" + region + " ,state:" + state + " ,clientId:" + clientId + " ,marketing:" + marketing + " ,redirectUri:" + redirectUri + " ,code:" + code);
            int i = 0;
            for (int len = tokens.length; i < len; i++) {
                PanLog.d("token[" + i + "] = " + tokens[i]);
            }
        }
        // redirectUri was reassigned above, so it cannot be captured by the anonymous listener;
        // this copy holds the same value for the Location check.
        String default_redirect_uri = redirectUri;
        RestfulRequest request = new RestfulRequest(Request.Method.POST, getUrlByPhoneNumber("registrations/%s", userName), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse httpResponse) {
                try {
                    // A 2xx reply here is treated as failure, for the same reason as in login:
                    // success arrives only as a 303.
                    WebAPI.debugInfo(httpResponse);
                    ApiResult.onErrorCallback(callback,new ErrorCode("C020004",""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse != null) {
                        NetworkResponse response = error.networkResponse;
                        WebAPI.debugInfo(response);
                        if (response.statusCode == 303) {//see other
                            if(response.headers!=null){
                                final String location = response.headers.get("Location");
                                PanLog.d("location:"+location);
                                Uri uri = Uri.parse(location);
                                // Unlike login, a single target is always checked, because
                                // redirectUri was defaulted before the request was built.
                                if (location.contains(default_redirect_uri)) {
                                    String errorString = uri.getQueryParameter("error");
                                    if (!TextUtils.isEmpty(errorString)) {
                                        //onError
                                        ApiResult.onErrorCallback(callback,new ErrorCode(errorString,ErrorMsg.mapErrMsg4SignupRsp(response)));
                                        return;
                                    }else {//success
                                        String state = uri.getQueryParameter("state");
                                        String region = uri.getQueryParameter("region");
                                        String access = uri.getQueryParameter("access");
                                        String sub = uri.getQueryParameter("sub");
                                        String refresh = uri.getQueryParameter("refresh");
                                        String expiration = uri.getQueryParameter("expiration");
                                        if (PanLog.isLoggable()) {
                                            PanLog.d("successsignin state "+state+" region "+region+" token *** sub "+sub+" refresh *** expiration "+expiration);
                                        }
                                        if(!TextUtils.isEmpty(access)){
                                            final LoginInfo loginInfo = new LoginInfo();
                                            if(!TextUtils.isEmpty(region)){
                                                loginInfo.setRegion(region);
                                            }
                                            loginInfo.setState(state);
                                            loginInfo.setAccess(access);
                                            if(!TextUtils.isEmpty(expiration)){
                                                // A non-numeric expiration throws, and the outer
                                                // catch turns it into C020004 without storing
                                                // anything.
                                                loginInfo.setExpiration(Long.parseLong(expiration));
                                            }
                                            loginInfo.setRefresh(refresh);
                                            loginInfo.setLastUpdateTtl(System.currentTimeMillis());
                                            int ret = 0;
                                            // Success is reported only after Keeper confirms the
                                            // new login was stored; a failed save falls to
                                            // C020004.
                                            ret |= Keeper.setLoginInfo(mContext, loginInfo) ? 1 : 0;
                                            if(ret != 0) {
                                                ApiResult.onSuccessCallback(callback,loginInfo);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                            ApiResult.onErrorCallback(callback,new ErrorCode("C020004",""));
                        }else {//400 and so on
                            // On a 400, the body is parsed as ErrorCode JSON. If parsing fails or
                            // yields null, the inner code is 0.
                            int returnErrCode = 0;
                            if(response.statusCode==400){//解析错误码
                                ErrorCode errorCode = null;
                                try {
                                    String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                    Gson mapper = new Gson();
                                    errorCode = mapper.fromJson(body, ErrorCode.class);
                                } catch (Exception e) {
                                }
                                returnErrCode = errorCode!=null?errorCode.getCode() : 0;
                            }
                            // Example: a 400 whose body holds code 12 gives the code "400:12"; an
                            // unparseable 400 gives "400:0"; a 500 gives "500".
                            ApiResult.onErrorCallback(callback,new ErrorCode(String.valueOf(response.statusCode==400 ? (response.statusCode + ":" + returnErrCode) : response.statusCode),ErrorMsg.mapErrMsg4SignupRsp(response)));
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Fallback for no networkResponse, or an exception during handling.
                ApiResult.onErrorCallback(callback,new ErrorCode("C020004",""));
            }
        });
        // Name is always sent, as an empty string when no nickname is given.
        request.addParams("name", nickName==null?"":nickName);
        request.addParams("country_code",TextUtils.isEmpty(countryCode)? "unknown":countryCode);
        request.addParams("password", password);
        if (!TextUtils.isEmpty(region)) {
            request.addParams("region", region);
        }
        request.addParams("state", state);
        request.addParams("client_id", clientId);
        if (!TextUtils.isEmpty(marketing)) {
            request.addParams("marketing", marketing);
        }
        request.addParams("redirect_uri",TextUtils.isEmpty(redirectUri)? "https://accounts.example/successsignin.html":redirectUri);
        for (int i = 0, len = tokens.length; i < len; i++) {
            request.addParams("token", tokens[i]);
        }
        // Verification code obtained beforehand, sent as the code parameter.
        request.addParams("code", code);
        request.addSystemParams(mContext);
        // Not following the 303 keeps its Location available to the error listener.
        request.setInstanceFollowRedirects(false);//不能重定向
        request.setShouldCache(false);//不缓存
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        RequestQueueManager.getInstance(mContext).add(request);
    }

    @Override
    public LoginInfo refreshToken(String phoneNumber, String token, String region, String state) {
        return null;
    }

    @Override
    public void getOAuthUser(String phoneNumber, String token, String region, String state, final IAccount.Callback<OAuthUser, ErrorCode> callback) {

    }

    @Deprecated
    @Override
    public void changeUserName(String userName, String newUserName, String password, String marketing, String code, final IAccount.Callback<String, ErrorCode> callback) {
        // Region is null, so the next overload may take it from the stored login.
        changeUserName(userName,newUserName,password,null,marketing,code,callback);
    }

    @Deprecated
    @Override
    public void changeUserName(String userName, String newUserName, String password, String region, String marketing, String code,final IAccount.Callback<String, ErrorCode> callback) {
        //获取最近一次login成功后存储的信息
        final LoginInfo loginInfo = getLoginInfo(userName);
        // When region is empty, the region of the stored login is used if one exists; otherwise
        // the empty value passes on and is left out of the request.
        changeUserName(userName,newUserName,password,(TextUtils.isEmpty(region)&&loginInfo!=null) ? loginInfo.getRegion() : region,marketing,null,code,callback);
    }

    @Deprecated
    @Override
    public void changeUserName(String userName, String newUserName, String password, String region, String marketing, String captcha, String code, final IAccount.Callback<String, ErrorCode> callback) {
        // sub and countryCode are passed as null; country code then comes from the device locale.
        changeUserName(userName,newUserName,password,null,region,null,marketing,captcha,code,callback);
    }

    @Override
    public void changeUserName(String userName, String newUserName, String password, String sub, String region, String countryCode, String marketing, String captcha, String code, final IAccount.Callback<String, ErrorCode> callback){
        if(callback==null){
            return;
        }
        // The locale country may be empty, which the country_code fallback to "unknown" covers.
        if(TextUtils.isEmpty(countryCode)){
            countryCode = Locale.getDefault().getCountry();
        }
        // Both the current and new user name are required; password, captcha and code are optional
        // and sent only when present.
        if(TextUtils.isEmpty(userName)||TextUtils.isEmpty(newUserName)){
            ApiResult.onErrorCallback(callback,new ErrorCode("C020005",""));
            return;
        }
        // Parameters are collected in a HashMap and set at once with setParams, so each key
        // carries a single value.
        Map<String, String> params = new HashMap<>();
        if(!TextUtils.isEmpty(password)){
            params.put("password", password);
        }
        params.put("new", newUserName);
        params.put("country_code",TextUtils.isEmpty(countryCode)? "unknown":countryCode);
        if (!TextUtils.isEmpty(region)) {
            params.put("region", region);
        }
        if (!TextUtils.isEmpty(marketing)) {
            params.put("marketing", marketing);
        }
        if (!TextUtils.isEmpty(captcha)) {
            params.put("captcha", captcha);
        }
        if (!TextUtils.isEmpty(code)) {
            params.put("code", code);
        }
        PanLog.d("[POST] changeUserName phone:" + userName + " newUserName:" + newUserName + " password:*** region:" + region + " marketing:" + marketing + " captcha:" + captcha + " code:" + code);

        // Posted to registrations/{encoded current name}/change; the new name goes in the body as
        // new.
        RestfulRequest request = new RestfulRequest(Request.Method.POST, getUrlByPhoneNumber("registrations/%s/change", userName), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse httpResponse) {
                WebAPI.debugInfo(httpResponse);
                // Only 202 counts as success, and the callback receives "202". A 200 or other 2xx
                // is reported as an error through the change mapping.
                if (httpResponse.statusCode == 202) {
                    ApiResult.onSuccessCallback(callback,String.valueOf(httpResponse.statusCode));
                } else {
                    ApiResult.onErrorCallback(callback,new ErrorCode(String.valueOf(httpResponse.statusCode),ErrorMsg.mapErrMsg4ChangeRsp(httpResponse.statusCode)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse != null) {
                        NetworkResponse response = error.networkResponse;
                        WebAPI.debugInfo(response);
                        // Error statuses such as 400 or 401 are reported with the status as their
                        // code, mapped through the change mapping.
                        ApiResult.onErrorCallback(callback,new ErrorCode(String.valueOf(response.statusCode),ErrorMsg.mapErrMsg4ChangeRsp(response.statusCode)));
                        return;
                    }
                    // With no response at all, C020004 is reported.
                    ApiResult.onErrorCallback(callback,new ErrorCode("C020004",""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        request.setParams(params);
        request.addSystemParams(mContext);
        request.setInstanceFollowRedirects(false);//不能重定向
        request.setShouldCache(false);//不缓存
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        RequestQueueManager.getInstance(mContext).add(request);
    }

    @Override
    public void changePassword(String userName, String newPassword, String code, final IAccount.Callback<String, ErrorCode> callback) {
        // Old password, sub and region are null, so only the reset code authorizes the change.
        changePassword(userName,null,null,newPassword,null,code,callback);
    }

    @Override
    public void changePassword(String userName, String newPassword, String region, String code, final IAccount.Callback<String, ErrorCode> callback) {
        // Same as above, but the region is sent when given.
        changePassword(userName,null,null,newPassword,region,code,callback);
    }

    @Override
    public void changePassword(String userName, String sub, String password, String newPassword, String region, String code, final IAccount.Callback<String, ErrorCode> callback) {
        if(callback==null){
            return;
        }
        // The code is required because it is the reset value the server checks; the old password
        // is optional.
        if(TextUtils.isEmpty(userName)||TextUtils.isEmpty(newPassword)||TextUtils.isEmpty(code)){
            ApiResult.onErrorCallback(callback,new ErrorCode("C020005",""));
            return;
        }
        Map<String, String> params = new HashMap<>();
        if(!TextUtils.isEmpty(password)){
            // Old password goes under old, the verification code under reset, and the new password
            // under new.
            params.put("old", password);
        }
        params.put("reset", code);
        params.put("new", newPassword);
        if (!TextUtils.isEmpty(sub)) {
            params.put("sub", sub);
        }
        if (!TextUtils.isEmpty(region)) {
            params.put("region", region);
        }
        if (PanLog.isLoggable()) {
            PanLog.d("[POST] changePassword userName:" + userName + " sub:" + sub + " password:*** newPassword:*** region:" + region + " code:" + code);
        }
        // Posted to registrations/{encoded userName}/password.
        RestfulRequest request = new RestfulRequest(Request.Method.POST, getUrlByPhoneNumber("registrations/%s/password", userName), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse httpResponse) {
                WebAPI.debugInfo(httpResponse);
                // Only 200 is success here, while the name change expects 202; any other 2xx is an
                // error mapped through the change-password mapping.
                if (httpResponse.statusCode == 200) {
                    ApiResult.onSuccessCallback(callback,String.valueOf(httpResponse.statusCode));
                } else {
                    ApiResult.onErrorCallback(callback,new ErrorCode(String.valueOf(httpResponse.statusCode),ErrorMsg.mapErrMsg4ChangePasswordRsp(httpResponse.statusCode)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse != null) {
                        NetworkResponse response = error.networkResponse;
                        WebAPI.debugInfo(response);
                        // Error status codes become the ErrorCode code, with the message mapped
                        // from the change-password mapping.
                        ApiResult.onErrorCallback(callback,new ErrorCode(String.valueOf(response.statusCode),ErrorMsg.mapErrMsg4ChangePasswordRsp(response.statusCode)));
                        return;
                    }
                    ApiResult.onErrorCallback(callback,new ErrorCode("C020004",""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        request.setParams(params);
        request.addSystemParams(mContext);
        request.setInstanceFollowRedirects(false);//不能重定向
        request.setShouldCache(false);//不缓存
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        RequestQueueManager.getInstance(mContext).add(request);
    }

    @Override
    public void resetPassword(String phoneNumber, String region, String marketing, final IAccount.Callback<String, ErrorCode> callback) {
        if(callback==null){
            return;
        }
        if(TextUtils.isEmpty(phoneNumber)){
            ApiResult.onErrorCallback(callback, new ErrorCode("C020005", ""));
            return;
        }
        // An empty region defaults to the device locale country, not to a stored login, and an
        // empty marketing defaults to Acme.
        if(TextUtils.isEmpty(region)){
            region = Locale.getDefault().getCountry();
        }
        if(TextUtils.isEmpty(marketing)){
            marketing = "Acme";
        }
        PanLog.d("[DELETE] resetPassword phoneNumber:" + phoneNumber + " region:" + region + " marketing:" + marketing);
        // No form parameters are added, so everything except the system parameters travels in the
        // URL query.
        RestfulRequest request = new RestfulRequest(Request.Method.DELETE, getResetPasswordUrl(phoneNumber, region, marketing), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse httpResponse) {
                WebAPI.debugInfo(httpResponse);
                // Both 200 and 202 count as success, and the status text is passed to the
                // callback.
                if (httpResponse.statusCode == 202 || httpResponse.statusCode == 200) {
                    ApiResult.onSuccessCallback(callback,String.valueOf(httpResponse.statusCode));
                } else {
                    ApiResult.onErrorCallback(callback,new ErrorCode(String.valueOf(httpResponse.statusCode),ErrorMsg.mapErrMsg4ResetPasswordRsp(httpResponse.statusCode)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse != null) {
                        NetworkResponse response = error.networkResponse;
                        WebAPI.debugInfo(response);
                        // The content type is only logged and plays no part in the error chosen.
                        if (response.headers != null) {
                            final String contentType = response.headers.get("Content-Type");
                            PanLog.d("Content type:" + contentType);
                        }
                        ApiResult.onErrorCallback(callback,new ErrorCode(String.valueOf(response.statusCode),ErrorMsg.mapErrMsg4ResetPasswordRsp(response.statusCode)));
                        return;
                    }
                    // Without a response, the error is C020004 with the message "network is
                    // error".
                    ApiResult.onErrorCallback(callback,new ErrorCode("C020004","network is error"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        request.addSystemParams(mContext);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        RequestQueueManager.getInstance(mContext).add(request);
    }

    @Override
    public void resendConfirmation(String userName, String region, String marketing, final IAccount.Callback<String, ErrorCode> callback) {
        // Not supported for phone accounts. A non-null callback always gets C030009, and no
        // request is sent.
        if (callback != null) {
            PanLog.d("[phone] resendConfirmation not support userName = " + userName);
            callback.onError(ErrorCode.builder("C030009"));
        }
    }

    @Override
    public void checkUserNameStatus(String userName, final IAccount.Callback<String,ErrorCode> callback) {
        // Uses the device locale country as the country code.
        checkUserNameStatus(userName,Locale.getDefault().getCountry(),callback);
    }

    @Override
    public void checkUserNameStatus(String userName,String countryCode, final IAccount.Callback<String,ErrorCode> callback) {
        if(callback==null){
            return;
        }
        if(TextUtils.isEmpty(userName)){
            ApiResult.onErrorCallback(callback,new ErrorCode("C020005","userName is null"));
            return;
        }
        // The country code falls back first to the locale country, then to "unknown" if that is
        // empty too.
        if(TextUtils.isEmpty(countryCode)){
            countryCode = Locale.getDefault().getCountry();
            if(TextUtils.isEmpty(countryCode)){
                countryCode = "unknown";
            }
        }
        PanLog.d("[GET] checkPhoneStatus userName:" + userName);
        // GET on registrations/{userName}?country_code={code}, built by the inherited
        // buildUrlByParams.
        RestfulRequest request = new RestfulRequest(Request.Method.GET, buildUrlByParams("registrations/%s?country_code=%s",userName,countryCode), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse httpResponse) {
                WebAPI.debugInfo(httpResponse);
                // 200 or 202 is success. Other 2xx codes are errors mapped with the sign-up
                // mapper, which receives the whole response.
                if (httpResponse.statusCode == 200 || httpResponse.statusCode == 202) {
                    ApiResult.onSuccessCallback(callback,String.valueOf(httpResponse.statusCode));
                } else{
                    ApiResult.onErrorCallback(callback,new ErrorCode(String.valueOf(httpResponse.statusCode),ErrorMsg.mapErrMsg4SignupRsp(httpResponse)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse != null) {
                        NetworkResponse response = error.networkResponse;
                        WebAPI.debugInfo(response);
                        if (response.headers != null) {
                            final String contentType = response.headers.get("Content-Type");
                            PanLog.d("Content type:" + contentType);
                        }
                        // Error responses are mapped with the forgot-password mapping, unlike the
                        // success listener above.
                        ApiResult.onErrorCallback(callback,new ErrorCode(String.valueOf(response.statusCode),ErrorMsg.mapErrMsg4ForgotPasswordRsp(response.statusCode)));
                        return;
                    }else {
                        error.printStackTrace();
                    }
                    ApiResult.onErrorCallback(callback,new ErrorCode("C020004",""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        request.addSystemParams(mContext);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        RequestQueueManager.getInstance(mContext).add(request);
    }

    /**
     * 获取最后一次登录信息
     */
    @Override
    public LoginInfo getCurrentLoginInfo() {
        // Returns the record stored by the last successful login or registration, with no network
        // call.
        return getLoginInfo();
    }

    /**
     * Builds the reset URL. The phone is always encoded, while region and marketing are encoded
     * only when non-empty. Example: "+4912345", "US", "Acme" gives the user domain followed by
     * registrations/%2B4912345/password?region=US&marketing=Acme.
     */
    public static String getResetPasswordUrl(String phoneNumber, String region, String marketing){
        try {
            phoneNumber = URLEncoder.encode(phoneNumber, "UTF-8");
            if(!TextUtils.isEmpty(region)){
                region = URLEncoder.encode(region, "UTF-8");
            }
            if(!TextUtils.isEmpty(marketing)){
                marketing = URLEncoder.encode(marketing, "UTF-8");
            }
        }catch (Exception e){
        }
        // An encoding exception is swallowed above, and in that case the values are formatted as
        // they were given.
        String url = String.format(Configs.getUserDomain() + "registrations/%s/password?region=%s&marketing=%s" ,phoneNumber,region,marketing);
        PanLog.d("getResetPasswordUrl " + url);
        return url;
    }

    /**
     * The path must contain one %s, which receives the UTF-8 URL-encoded phone number. Example:
     * "+1 555" becomes "%2B1+555".
     */
    private String getUrlByPhoneNumber(String path, String phoneNumber){
        try{
            phoneNumber = URLEncoder.encode(phoneNumber, "UTF-8");
        }catch (Exception e){
        }
        String url = String.format(Configs.getUserDomain() + path, phoneNumber);
        PanLog.d("getUrlByPhoneNumber " + url);
        return url;
    }

    /**
     * Shared by both listeners of verfyCode, so 401 replies that arrive through the error listener
     * still get the specific message.
     */
    private void smsVerifyParser(NetworkResponse httpResponse, IAccount.Callback<SmsCode, ErrorCode> callback) {
        if(httpResponse==null && callback!=null){
            PanLog.e("smsVerifyParser error | response is null");
            ApiResult.onErrorCallback(callback,new ErrorCode("C020004","smsVerifyError:"+httpResponse));
            return;
        }
        // A 401 means the server rejected the code, reported as ErrorCode("401", "invalid code").
        if(httpResponse.statusCode==401){
            ApiResult.onErrorCallback(callback,new ErrorCode(String.valueOf(httpResponse.statusCode),"invalid code"));
            PanLog.e("smsVerifyParser error ->"+httpResponse.statusCode);
            return;
        }
        Gson mapper = null;
        SmsCode smsCode = null;
        // Only a 200 body is parsed into SmsCode. Any other status, or a parse failure, leaves
        // smsCode null.
        if (httpResponse.statusCode == 200) {//200
            try {
                String body = new String(httpResponse.data, HttpHeaderParser.parseCharset(httpResponse.headers));
                PanLog.d("DebugInfo statusCode:" + httpResponse.statusCode + "Header:" + Utils.encodeParameters(httpResponse.headers) + " Body:" + body);
                mapper = new Gson();
                smsCode = mapper.fromJson(body, SmsCode.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A null SmsCode, which includes an empty body because Gson returns null for it, is
        // reported as C020004 "smsVerifyParser".
        if (smsCode != null) {
            ApiResult.onSuccessCallback(callback,smsCode);
        }else {
            ApiResult.onErrorCallback(callback,new ErrorCode("C020004","smsVerifyParser"));
        }
    }

    /**
     * Verifies an SMS code: posts it to the path in Configs.PATH.SMS_VERIFY, formatted with the
     * phone number and the code type. The result is an SmsCode parsed from the reply.
     */
    public void verfyCode(String phoneNumber, String type, String code, final IAccount.Callback<SmsCode,ErrorCode> callback) {
        // Phone number, type and code are all required; if any is empty, C020005 is reported with
        // no request.
        if(TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(type) || TextUtils.isEmpty(code)){
            PanLog.e("verfyCode->param is:"+type + " code:"+code);
            ApiResult.onErrorCallback(callback,new ErrorCode("C020005","verfyCode->param is null"));
            return;
        }
        PanLog.d("[GET] verfyCode userName:" + phoneNumber + " ,codeType:" + type + " ,code:" + code);
        RestfulRequest request = new RestfulRequest(Request.Method.POST, buildUrlByParams(Configs.PATH.SMS_VERIFY,phoneNumber,type), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse httpResponse) {
                WebAPI.debugInfo(httpResponse);
                // Parsing is delegated so that success and error responses follow the same status
                // rules.
                smsVerifyParser(httpResponse,callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // With no response at all, the parser cannot run, so C020004 is reported
                    // directly.
                    if (error.networkResponse != null) {
                        NetworkResponse response = error.networkResponse;
                        smsVerifyParser(response,callback);
                    }else {
                        PanLog.e("[GET] checkSmsBinding error");
                        ApiResult.onErrorCallback(callback,new ErrorCode("C020004",""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The code travels in the POST body, while phone and type are in the path.
        request.addParams("code", code);
        request.addSystemParams(mContext);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        RequestQueueManager.getInstance(mContext).add(request);
    }

    /**
     * Status 200 and status 400 are both parsed into Message and delivered through the success
     * callback, so callers must read the message to tell them apart. Any other status gives
     * C060001.
     */
    private void smsBindingParser(NetworkResponse httpResponse, IAccount.Callback<Message, ErrorCode> callback) {
        if(httpResponse.statusCode!=200 && httpResponse.statusCode!=400){
            ApiResult.onErrorCallback(callback,new ErrorCode("C060001",""));
            return;
        }
        Gson mapper = null;
        Message message = null;
        try {
            String body = new String(httpResponse.data, HttpHeaderParser.parseCharset(httpResponse.headers));
            PanLog.d("DebugInfo statusCode:" + httpResponse.statusCode + "Header:" + Utils.encodeParameters(httpResponse.headers) + " Body:" + body);
            mapper = new Gson();
            message = mapper.fromJson(body, Message.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A body that Gson cannot parse, or an empty one that gives null, is reported as C020004.
        if (message != null) {
            ApiResult.onSuccessCallback(callback,message);
        }else {
            ApiResult.onErrorCallback(callback,new ErrorCode("C020004",""));
        }
    }

    /**
     * Checks the SMS binding of a user name with a GET on the path in
     * Configs.PATH.CHECK_SMS_BINDING, formatted with the user name and the country code.
     */
    public void checkSmsBinding(String userName,String countryCode,final IAccount.Callback<Message, ErrorCode> callback){
        if(callback==null){
            return;
        }
        if(TextUtils.isEmpty(userName)){
            ApiResult.onErrorCallback(callback,new ErrorCode("C020005","userName is null"));
            return;
        }

        // The country code falls back first to the locale country, then to "unknown".
        if(TextUtils.isEmpty(countryCode)){
            countryCode = Locale.getDefault().getCountry();
            if(TextUtils.isEmpty(countryCode)){
                countryCode = "unknown";
            }
        }
        PanLog.d("[GET] checkSmsBinding userName:" + userName);
        RestfulRequest request = new RestfulRequest(Request.Method.GET,buildUrlByParams(Configs.PATH.CHECK_SMS_BINDING, userName,countryCode) , new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse httpResponse) {
                WebAPI.debugInfo(httpResponse);
                // Both listeners hand the response to smsBindingParser, so a 400 arriving through
                // the error listener can still yield a Message.
                smsBindingParser(httpResponse,callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse != null) {
                        NetworkResponse response = error.networkResponse;
                        smsBindingParser(response,callback);
                    }else {
                        PanLog.e("[GET] checkSmsBinding error");
                        ApiResult.onErrorCallback(callback,new ErrorCode("C020004",""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        request.addSystemParams(mContext);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        RequestQueueManager.getInstance(mContext).add(request);
    }

    @Override
    public LoginInfo getLoginInfo(String phoneNumber){
        // The phone number is not used; the method returns the same stored record as
        // getLoginInfo().
        return getLoginInfo();
    }

    @Override
    public LoginInfo getLoginInfo(Context context){
        // Reads through the given context instead of the one held by this service.
        return Keeper.getLoginInfo(context);
    }

    @Override
    public LoginInfo getLoginInfo(){
        // Reads the login saved by Keeper.setLoginInfo after a successful login or registration;
        // the result is logged through PanLog.
        LoginInfo loginInfo = Keeper.getLoginInfo(mContext);
        PanLog.d("getLoginInfo "+loginInfo);
        return loginInfo;
    }

    @Override
    public String getLastLoginPhone() {
        return null;
    }

}
