/*
 * Two POST calls to the user service. Each sends client_id, client_secret and region as form
 * parameters with a Bearer token header. getOAuthUser queues a request and reports either the
 * parsed OAuthUser or an ErrorCode through the callback. refreshToken blocks on a RequestFuture
 * and returns a LoginInfo holding either the new access value and expiration or an error code.
 * Both build a RestfulRequest, apply the shared addHeaders helper and addSystemParams, then add it
 * to the RequestQueueManager queue.
 */
package com.normezo.passport.net;

import android.content.Context;

import com.android.volley.toolbox.queue.RequestQueueManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.normezo.passport.Configs;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.api.ApiResult;
import com.normezo.passport.api.error.ErrorMsg;
import com.normezo.passport.entity.LoginInfo;
import com.normezo.passport.entity.OAuthUser;

public class LoginServiceAPI {

    /**
     * Sets a JSON Accept type, a form Content-Type and Bearer authorization, then adds the client
     * credentials and region as body parameters. With a null token, the header reads "Bearer
     * null".
     */
    private static void addHeaders(final RestfulRequest request, String token, String apiKey, String secret, String region) {
        request.addHeaders("Accept", "application/json");
        request.addHeaders("Content-Type", "application/x-www-form-urlencoded");
        request.addHeaders("Authorization", "Bearer " + token);

        request.addParams("client_id", apiKey);
        request.addParams("client_secret", secret);
        request.addParams("region", region);
    }

    public static void getOAuthUser(
            Context context,
            String apiKey,
            String secret,
            String region,
            String token,
            final IAccount.Callback<OAuthUser, ErrorCode> callback) {
        RestfulRequest request = new RestfulRequest(
                Request.Method.POST,
                Configs.getUserDomain() + "registration?r=REQUESTER&t=REQUEST",
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        WebAPI.debugInfo(response);
                        // Only status 200 counts as success. Any other status that arrives here is
                        // reported with the status as its code, for example 204 gives code "204",
                        // and its message comes from mapErrMsg4UserInfoRsp.
                        if (response.statusCode == 200) {
                            try {
                                // Decodes the body with the charset from the response headers,
                                // then Gson maps it to OAuthUser. A parse failure reaches the
                                // catch and is reported through mapErrMsg4ServerError.
                                String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                String log = data;
                                try {
                                    if (VolleyLog.DEBUG) VolleyLog.d(log);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Gson gson = new Gson();
                                OAuthUser oAuthUser = gson.fromJson(data, OAuthUser.class);
                                ApiResult.onSuccessCallback(callback, oAuthUser);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ApiResult.onErrorCallback(callback, ErrorMsg.mapErrMsg4ServerError(e));
                            }
                        } else {
                            ErrorCode apiError = new ErrorCode(String.valueOf(response.statusCode), ErrorMsg.mapErrMsg4UserInfoRsp(response.statusCode));
                            ApiResult.onErrorCallback(callback, apiError);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // An error that carries a response, such as 401, is reported with that
                            // status as its code. Errors without a response fall through to the
                            // generic C020004 code below.
                            if (error.networkResponse != null) {
                                NetworkResponse response = error.networkResponse;
                                WebAPI.debugInfo(response);
                                ErrorCode apiError = new ErrorCode(String.valueOf(response.statusCode), ErrorMsg.mapErrMsg4UserInfoRsp(response.statusCode));
                                ApiResult.onErrorCallback(callback, apiError);
                                return;
                            } else {
                                error.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ErrorCode apiError = new ErrorCode("C020004", "netword exception");
                        ApiResult.onErrorCallback(callback, apiError);
                    }
                }
        );
        // Caching is off so each call reaches the server. The retry policy below sets a 30-second
        // timeout with one retry.
        request.setShouldCache(false);
        addHeaders(request, token, apiKey, secret, region);
        request.addSystemParams(context);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueManager.getInstance(context).add(request);
    }

    public static LoginInfo refreshToken(Context context, String apiKey, String secret, String region, String token) {
        // The future serves as both listener and error listener, and future.get() below blocks the
        // calling thread with no timeout until one of them fires.
        final RequestFuture future = RequestFuture.newFuture();
        RestfulRequest request = new RestfulRequest(
                Request.Method.POST,
                Configs.getUserDomain() + "access?r=REQUESTER&t=REQUEST",
                future,
                future
        );
        // add headers
        addHeaders(request, token, apiKey, secret, region);
        request.addSystemParams(context);
        request.setShouldCache(false);

        // The retry policy comes from WebAPI.setRetryPolicy, unlike the fixed policy in
        // getOAuthUser.
        RequestQueueManager.getInstance(context).add(WebAPI.setRetryPolicy(request));

        // This object is returned on every path below. On success no error code is set on it.
        LoginInfo loginInfo = new LoginInfo();
        try {
            // Errors delivered to the future make get() throw, so they land in the catch rather
            // than in the else branch.
            NetworkResponse response = (NetworkResponse) future.get();
            if (response.statusCode == 200) {
                String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                Gson gson = new Gson();
                LoginInfo info = gson.fromJson(data, LoginInfo.class);

                // Stamps the local time of the refresh. Only expiration and access are copied from
                // the parsed reply, and its other fields are discarded.
                loginInfo.setLastUpdateTtl(System.currentTimeMillis());
                loginInfo.setExpiration(info.getExpiration());
                loginInfo.setAccess(info.getAccess());
            } else {
                loginInfo.setErrorCode(String.valueOf(response.statusCode));
                loginInfo.setErrorMsg(ErrorMsg.mapErrMsg4RefreshRsp(response.statusCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only the code is set here, from mapErrMsg4ServerError, whereas the else branch sets
            // both code and message.
            loginInfo.setErrorCode(ErrorMsg.mapErrMsg4ServerError(e));
        }
        return loginInfo;
    }
}
