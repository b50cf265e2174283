/*
 * Turns each account action for an email sign-in service into a RestfulRequest aimed at a path
 * under Configs.getUserDomain(), and sends it through the shared RequestQueueManager queue. Each
 * public method first checks the callback and the required inputs. It then fills defaults for
 * region, marketing tag and country code, builds the URL with one of the static helpers, attaches
 * form and system parameters, and enqueues the request. Results reach the caller only through
 * IAccount.Callback, by way of ApiResult. Sign-in and sign-up succeed through a 303 redirect whose
 * Location query carries the tokens, which are stored with Keeper before the callback fires. Many
 * overloads only fill nulls and forward; token refresh and OAuth lookup are handed to
 * LoginServiceAPI.
 */
package com.normezo.passport.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.toolbox.queue.RequestQueueManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.normezo.passport.Configs;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.PanLog;
import com.normezo.passport.api.error.ErrorMsg;
import com.normezo.passport.entity.LoginInfo;
import com.normezo.passport.entity.OAuthUser;
import com.normezo.passport.net.LoginServiceAPI;
import com.normezo.passport.net.RestfulRequest;
import com.normezo.passport.net.WebAPI;
import com.normezo.passport.user.IMailService;
import com.normezo.passport.user.Keeper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MailService extends BaseUserService implements IMailService {

    private static final String APPLICATION_JSON_TYPE = "application/json";
    /**
     * Only getCaptcha uses this, as its Accept header, and it passes the raw response bytes to its
     * callback.
     */
    private static final String IMAGE_JPG_TYPE = "image/jpg";

    /**
     * The application context that every request shares for system parameters, the request queue
     * and Keeper storage.
     */
    private Context mContext;

    public MailService(Context context) {
        // Keeping the application context instead of the passed one lets this long-lived service
        // hold it without keeping an Activity alive.
        this.mContext = context.getApplicationContext();
    }

    public static String getResendConfirmationUrl(String userName, String sub, String marketing, String region) {
        try {
            userName = URLEncoder.encode(userName, "UTF-8");
            // Empty marketing and sub values are left as they are instead of being encoded, since
            // they are optional.
            if (!TextUtils.isEmpty(marketing)) {
                marketing = URLEncoder.encode(marketing, "UTF-8");
            }
            region = URLEncoder.encode(region, "UTF-8");
            if (!TextUtils.isEmpty(sub)) {
                sub = URLEncoder.encode(sub, "UTF-8");
            }
        } catch (Exception e) {
        }
        String url = String.format(Configs.getUserDomain() + "registrations/%s/confirmation?marketing=%s&region=%s",
                userName, marketing, region);
        // The URL is rebuilt rather than extended so that sub comes before marketing and region in
        // the query. This happens only when the Configs.supportSubEnable switch is on and sub is
        // non-empty.
        if (Configs.supportSubEnable && !TextUtils.isEmpty(sub)) {
            url = String.format(Configs.getUserDomain()
                            + "registrations/%s/confirmation?sub=%s&marketing=%s&region=%s",
                    userName, sub, marketing, region);
        }

        PanLog.d("getResendConfirmationUrl:" + url);
        return url;
    }

    public static String getResetPasswordUrl(String userName, String sub, String region, String marketing, String code) {
        if (TextUtils.isEmpty(userName)) {
            PanLog.e("getResetPasswordUrl-->userName is null");
            return null;
        }
        try {
            // Only the %s placeholder is filled here; the builder below adds every query
            // parameter.
            String url = Configs.getUserDomain() + "registrations/%s/password?";
            Uri.Builder builder = Uri.parse(String.format(url, URLEncoder.encode(userName, "UTF-8"))).buildUpon();

            // sub is sent only while the Configs.supportSubEnable switch is on, the same rule
            // every call in this class follows.
            if (Configs.supportSubEnable && !TextUtils.isEmpty(sub)) {
                builder.appendQueryParameter("sub", sub);
            }

            if (!TextUtils.isEmpty(region)) {
                builder.appendQueryParameter("region", region);
            }

            if (!TextUtils.isEmpty(marketing)) {
                builder.appendQueryParameter("marketing", marketing);
            }

            if (!TextUtils.isEmpty(code)) {
                builder.appendQueryParameter("code", code);
            }

            url = builder.toString();
            PanLog.d("getResetPasswordUrl " + url);
            return url;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getUrlByEmail(String patternUrl, String email) {
        try {
            email = URLEncoder.encode(email, "UTF-8");
        } catch (Exception e) {
        }
        String url = String.format(Configs.getUserDomain() + patternUrl, email);
        PanLog.d(url);
        return url;
    }

    @Override
    public void changePassword(String userName,
                               String sub,
                               final String oldPassword,
                               final String newPassword,
                               String region,
                               final IAccount.Callback<String, ErrorCode> callback) {
        // Forwards with no verification code, so the full form leaves out the code parameter.
        changePassword(userName, sub, oldPassword, newPassword, region, callback, null);
    }

    /**
     * Posts the old and new passwords to registrations/<email>/password. A 200 status is reported
     * as success, with "200" as the result string. Any other status becomes an ErrorCode whose
     * code is the status number and whose message comes from ErrorMsg.mapErrMsg4ChangePasswordRsp.
     */
    public void changePassword(String userName, String sub, final String oldPassword, final String newPassword,
                               String region, IAccount.Callback<String, ErrorCode> callback, String code) {
        // Without a callback there is nowhere to report the outcome, so nothing is validated or
        // sent.
        if (callback == null) {
            return;
        }

        // An empty region falls back to a fixed default before it is sent as a form parameter.
        if (TextUtils.isEmpty(region)) {
            region = "us-west-2";
        }

        // Missing credentials fail at once with error code C020005, and no request is made.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
            ApiResult.onErrorCallback(callback, new ErrorCode("C020005", ""));
            return;
        }

        final Map<String, String> params = new HashMap<>();
        params.put("old", oldPassword);
        params.put("new", newPassword);
        params.put("region", region);

        // The verification code is optional and is only sent when present.
        if (!TextUtils.isEmpty(code)) {
            params.put("code", code);
        }

        if (!TextUtils.isEmpty(sub) && Configs.supportSubEnable) {
            params.put("sub", sub);
        }

        PanLog.d("[POST] changePassword userName:" + userName
                + " region:" + region + " sub:" + sub);

        RestfulRequest stringRequest = new RestfulRequest(
                Request.Method.POST,
                getUrlByEmail("registrations/%s/password", userName),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        WebAPI.debugInfo(response);
                        // Volley's network layer normally hands statuses outside 200–299 to the
                        // error listener, so this else branch covers other 2xx codes such as 204.
                        if (response.statusCode == 200) {
                            ApiResult.onSuccessCallback(callback,
                                    String.valueOf(response.statusCode));
                        } else {
                            ApiResult.onErrorCallback(callback,
                                    new ErrorCode(String.valueOf(response.statusCode),
                                            ErrorMsg.mapErrMsg4ChangePasswordRsp(response.statusCode)));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // A null networkResponse means no HTTP reply arrived, for instance on
                            // a timeout or with no connection. That case is reported as C020004
                            // instead of a status number.
                            if (error.networkResponse != null) {
                                NetworkResponse response = error.networkResponse;
                                WebAPI.debugInfo(response);
                                ApiResult.onErrorCallback(callback,
                                        new ErrorCode(String.valueOf(response.statusCode),
                                                ErrorMsg.mapErrMsg4ChangePasswordRsp(response.statusCode)));
                            } else {
                                ApiResult.onErrorCallback(callback,
                                        new ErrorCode("C020004", ""));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // All setup happens before add(), because once the request is queued it may be dispatched
        // on a network thread at any moment.
        stringRequest.setParams(params);
        stringRequest.addSystemParams(mContext);
        stringRequest.setInstanceFollowRedirects(false);
        stringRequest.setShouldCache(false);
        // With one retry and a multiplier of 1, Volley's DefaultRetryPolicy gives a 30 s first
        // attempt. The timeout then grows by 30 × 1, so the single retry gets 60 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(30), 1, 1f));
        RequestQueueManager.getInstance(mContext).add(stringRequest);
    }

    @Override
    public void changePassword(String userName, String sub, final String oldPassword, final String newPassword,
                               String region, String captcha, IAccount.Callback<String, ErrorCode> callback) {
        changePassword(userName, sub, oldPassword, newPassword, region, callback);
    }

    @Deprecated
    @Override
    public void changeUserName(String mail, final String newMail, final String password, String region, String marketing, String captcha, IAccount.Callback<String, ErrorCode> callback) {
        // Forwards with no sub, country code or verification code; the full form then fills the
        // country code from the device locale.
        changeUserName(mail, newMail, password, null, region, null, marketing, captcha, null, callback);
    }

    /**
     * Asks the server to move the account from email to newEmail by posting the password and new
     * address to registrations/<email>/change. Only status 202 counts as success, and "202" is
     * passed to the callback.
     */
    @Override
    public void changeUserName(String email, final String newEmail, final String password,
                               String sub, String region, String countryCode, String marketing,
                               String captcha, String code, final IAccount.Callback<String, ErrorCode> callback) {
        if (callback == null) {
            return;
        }

        // All three of the current address, new address and password are required; otherwise
        // C020005 is reported without a request.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(newEmail) ||
                TextUtils.isEmpty(password)) {
            ApiResult.onErrorCallback(callback, new ErrorCode("C020005", ""));
            return;
        }

        // Locale.getDefault().getCountry() can itself be empty for a locale with no country, which
        // is why the value is checked again when the parameter is put.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }

        if (TextUtils.isEmpty(region)) {
            region = "us-west-2";
        }

        // A fixed marketing tag is used when the caller gives none, so the parameter is always
        // present.
        if (TextUtils.isEmpty(marketing)) {
            marketing = "AmazFit";
        }

        final Map<String, String> params = new HashMap<>();
        params.put("password", password);
        params.put("new", newEmail);
        params.put("region", region);
        params.put("country_code", TextUtils.isEmpty(countryCode) ? "unknown" : countryCode);
        params.put("marketing", marketing);

        if (!TextUtils.isEmpty(sub) && Configs.supportSubEnable) {
            params.put("sub", sub);
        }

        // The captcha and verification code are each added only when non-empty.
        if (!TextUtils.isEmpty(captcha)) {
            params.put("captcha", captcha);
        }

        if (!TextUtils.isEmpty(code)) {
            params.put("code", code);
        }

        PanLog.d("[POST] changeEmailAddress email:" + email + " newEmail:"
                + newEmail + " region:" + region
                + " marketing:" + marketing + " captcha:" + captcha + " sub:" + sub + " code:" + code);

        RestfulRequest stringRequest = new RestfulRequest(
                Request.Method.POST,
                getUrlByEmail("registrations/%s/change", email),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        WebAPI.debugInfo(response);
                        // Unlike changePassword, this call expects 202; a plain 200 falls into the
                        // error branch and is mapped with mapErrMsg4ChangeRsp.
                        if (response.statusCode == 202) {
                            ApiResult.onSuccessCallback(callback,
                                    String.valueOf(response.statusCode));
                        } else {
                            ApiResult.onErrorCallback(callback,
                                    new ErrorCode(String.valueOf(response.statusCode),
                                            ErrorMsg.mapErrMsg4ChangeRsp(response.statusCode)));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            if (error.networkResponse != null) {
                                NetworkResponse response = error.networkResponse;
                                WebAPI.debugInfo(response);
                                ApiResult.onErrorCallback(callback,
                                        new ErrorCode(String.valueOf(response.statusCode),
                                                ErrorMsg.mapErrMsg4ChangeRsp(response.statusCode)));
                            } else {
                                ApiResult.onErrorCallback(callback,
                                        new ErrorCode("C020004", ""));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        stringRequest.setParams(params);
        stringRequest.addSystemParams(mContext);
        stringRequest.setInstanceFollowRedirects(false);
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(30), 1, 1f));
        RequestQueueManager.getInstance(mContext).add(stringRequest);
    }

    @Deprecated
    @Override
    public void checkUserNameStatus(String mail, IAccount.Callback<String, ErrorCode> callback) {
        // Uses the device country as the code; the full form falls back to "unknown" if that is
        // empty.
        checkUserNameStatus(mail, Locale.getDefault().getCountry(), callback);
    }

    /**
     * Queries registrations/<mail> with a country_code query value, built by the inherited
     * buildUrlByParams. Both 200 and 202 count as success, and the status string is passed on.
     * Here code is a country code, not a verification code.
     */
    @Override
    public void checkUserNameStatus(final String mail, String code, final IAccount.Callback<String, ErrorCode> callback) {
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(mail)) {
            ApiResult.onErrorCallback(callback, new ErrorCode("C020005", "mail is null"));
            return;
        }

        // The country code is chosen in order: the given value, then the device locale country,
        // then "unknown". For example, a locale of plain "en" with no region gives an empty
        // country, so "unknown" is sent.
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
            if (TextUtils.isEmpty(code)) {
                code = "unknown";
            }
        }

        PanLog.d("[GET] checkuserNameAddress mail:" + mail);

        RestfulRequest request =
                new RestfulRequest(
                        Request.Method.GET,
                        buildUrlByParams("registrations/%s?country_code=%s",
                                mail, code),
                        new Response.Listener<NetworkResponse>() {
                            @Override
                            public void onResponse(NetworkResponse response) {
                                WebAPI.debugInfo(response);
                                if (response.statusCode == 200 || response.statusCode == 202) {
                                    ApiResult.onSuccessCallback(callback,
                                            String.valueOf(response.statusCode));
                                } else {
                                    // Other 2xx replies are mapped by mapErrMsg4SignupRsp from the
                                    // whole response. Error-listener failures below are mapped by
                                    // mapErrMsg4ForgotPasswordRsp from the status alone.
                                    ApiResult.onErrorCallback(callback,
                                            new ErrorCode(String.valueOf(response.statusCode),
                                                    ErrorMsg.mapErrMsg4SignupRsp(response)));
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            if (error.networkResponse != null) {
                                NetworkResponse response = error.networkResponse;
                                WebAPI.debugInfo(response);
                                // The Content-Type header is only logged; it plays no part in the
                                // error that gets reported.
                                if (response.headers != null) {
                                    String contentType = response.headers.get("Content-Type");
                                    PanLog.d("Content type:" + contentType);
                                }
                                ApiResult.onErrorCallback(callback,
                                        new ErrorCode(String.valueOf(response.statusCode),
                                                ErrorMsg.mapErrMsg4ForgotPasswordRsp(response.statusCode)));
                            } else {
                                error.printStackTrace();
                                ApiResult.onErrorCallback(callback,
                                        new ErrorCode("C020004", "netword exception"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        request.setShouldCache(false);
        request.addSystemParams(mContext);
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 1, 1f));
        RequestQueueManager.getInstance(mContext).add(request);
    }

    /**
     * Downloads the captcha image for captchId from the Configs.PATH.CAPTCHA_URL path. It sends no
     * form parameters and asks for image/jpg through the Accept header.
     */
    @Override
    public void getCaptcha(String captchId, final IAccount.Callback<byte[], ErrorCode> callback) {
        RestfulRequest request = new RestfulRequest(
                Request.Method.GET,
                Configs.getUserDomain()
                        + String.format(Configs.PATH.CAPTCHA_URL, captchId),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        WebAPI.debugInfo(response);
                        if (response.statusCode == 200) {
                            // response.data is passed on unchanged, so turning the bytes into an
                            // image is up to the caller.
                            ApiResult.onSuccessCallback(callback, response.data);
                        } else {
                            ApiResult.onErrorCallback(callback,
                                    new ErrorCode(String.valueOf(response.statusCode),
                                            ErrorMsg.mapErrMsg4SignupRsp(response)));
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse != null) {
                        NetworkResponse response = error.networkResponse;
                        WebAPI.debugInfo(response);

                        // The message comes from mapErrMsg4CaptchaRsp, which works from the status
                        // code alone.
                        ApiResult.onErrorCallback(callback,
                                new ErrorCode(String.valueOf(response.statusCode),
                                        ErrorMsg.mapErrMsg4CaptchaRsp(response.statusCode)));
                    } else {
                        error.printStackTrace();
                        ApiResult.onErrorCallback(callback,
                                new ErrorCode("C020004", "netword exception"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        request.setShouldCache(false);
        request.addHeaders("Accept", IMAGE_JPG_TYPE);
        request.addSystemParams(mContext);
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 1, 1f));
        RequestQueueManager.getInstance(mContext).add(request);
    }

    @Override
    public LoginInfo getCurrentLoginInfo() {
        // Reads the login info that login and registrations store through Keeper after a
        // successful redirect.
        return Keeper.getLoginInfo(mContext);
    }

    @Override
    public void getOAuthUser(String oauthType, String oauthId, String state,
                             String region, final IAccount.Callback<OAuthUser, ErrorCode> callback) {
        // Handled entirely by LoginServiceAPI, which gets this service's application context.
        LoginServiceAPI.getOAuthUser(mContext, oauthType, oauthId, state, region, callback);
    }

    @Override
    public LoginInfo getLoginInfo(Context context) {
        return Keeper.getLoginInfo(context);
    }

    @Override
    public void login(String mail, String password,
                      final IAccount.Callback<LoginInfo, ErrorCode> callback) {
        // Forwards with no verification code.
        login(mail, password, null, callback);
    }

    @Override
    public void login(String mail, String password, String code, IAccount.Callback<LoginInfo, ErrorCode> callback) {
        // Forwards with every optional sign-in field set to null, so the full form applies its own
        // defaults.
        login(mail, password, null, null, null, null, null, null, null, null, null, code, callback);
    }

    @Deprecated
    @Override
    public void login(String mail, String password, String sub, String region,
                      IAccount.Callback<LoginInfo, ErrorCode> callback) {
        // Keeps only sub and region and leaves every other option to the full form's defaults.
        login(mail, password, null, null, null, region, null, null, null,
                sub, null, null, callback);
    }

    /**
     * Signs in by posting the password and OAuth-style fields to registrations/<mail>/tokens, with
     * redirects not followed. The server answers with a 303, and the tokens arrive as query
     * parameters of the Location URL. A LoginInfo built from them is stored with Keeper and handed
     * to the callback only if the store succeeds.
     */
    @Override
    public void login(final String mail, final String password, String state,
                      String clientId, String[] requestToken, String region,
                      String scope, String objects, String properties,
                      String sub, String redirectUri, String countryCode, final IAccount.Callback<LoginInfo, ErrorCode> callback) {
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(mail) || TextUtils.isEmpty(password)) {
            ApiResult.onErrorCallback(callback, new ErrorCode("C020005", "userName or password is null"));
            return;
        }

        // The country code can still be empty after this step; it is replaced with "unknown" just
        // before being added.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }

        // Defaults for state, client id and region are filled here so the request always carries
        // these three parameters.
        if (TextUtils.isEmpty(state)) {
            state = "REDIRECTION";
        }
        if (TextUtils.isEmpty(clientId)) {
            clientId = "YOUR_CLIENT_ID";
        }
        if (TextUtils.isEmpty(region)) {
            region = "us-west-2";
        }

        // When no token types are requested, both an access and a refresh token are asked for.
        // Each array entry becomes its own token parameter.
        if (requestToken == null || requestToken.length == 0) {
            requestToken = new String[2];
            requestToken[0] = "access";
            requestToken[1] = "refresh";
        }

        RestfulRequest request = new RestfulRequest(
                Request.Method.POST,
                getUrlByEmail("registrations/%s/tokens", mail),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // Success is delivered as a 303 redirect, handled by the error listener.
                        try {
                            WebAPI.debugInfo(response);
                            // Reaching this listener means no redirect came back, so the attempt
                            // is reported as failed with C020004.
                            ApiResult.onErrorCallback(callback,
                                    new ErrorCode("C020004", ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            if (error.networkResponse != null) {
                                NetworkResponse response = error.networkResponse;
                                WebAPI.debugInfo(response);
                                // The 303 is not followed and so arrives here as an error. The
                                // real outcome is read from its Location header.
                                if (response.statusCode == 303) {
                                    if (response.headers != null) {
                                        String location = response.headers
                                                .get("Location");
                                        PanLog.d("location:" + location);
                                        Uri uri = Uri.parse(location);
                                        // The Location must point at the expected target: the
                                        // built-in success page when no redirectUri was given,
                                        // otherwise the caller's redirectUri.
                                        if ((redirectUri == null && location.contains("https://signin.example/successsignin.html"))
                                                || location.contains(redirectUri)) {
                                            // The server reports a failed sign-in through an error
                                            // query parameter on the redirect, and its value
                                            // becomes the ErrorCode code.
                                            String error_ret = uri.getQueryParameter("error");
                                            if (!TextUtils.isEmpty(error_ret)) {
                                                ApiResult.onErrorCallback(callback,
                                                        new ErrorCode(error_ret,
                                                                ErrorMsg.mapErrMsg4SigninRsp(response.statusCode)));
                                                return;
                                            }

                                            boolean isSuccess = false;
                                            // These locals shadow the method's state, region and
                                            // sub parameters, so from here on they hold the values
                                            // the server sent back.
                                            String state = uri.getQueryParameter("state");
                                            String region = uri.getQueryParameter("region");
                                            String token = uri.getQueryParameter("access");
                                            String sub = uri.getQueryParameter("sub");
                                            String refresh = uri.getQueryParameter("refresh");
                                            String expiration = uri.getQueryParameter("expiration");

                                            if (PanLog.isLoggable()) {
                                                PanLog.d("login success state "
                                                        + state + " region "
                                                        + region + " sub " + sub
                                                        + " expiration " + expiration);
                                            }

                                            // Without an access token nothing is stored, and the
                                            // flow falls through to C020004 below.
                                            if (!TextUtils.isEmpty(token)) {
                                                LoginInfo loginInfo = new LoginInfo();
                                                // The region is kept only when the server returned
                                                // one, so a missing value does not overwrite
                                                // LoginInfo's own default.
                                                if (!TextUtils.isEmpty(region)) {
                                                    loginInfo.setRegion(region);
                                                }
                                                loginInfo.setState(state);
                                                loginInfo.setAccess(token);

                                                // expiration is parsed as a long. A non-numeric
                                                // value throws, and the outer catch turns that into
                                                // C020004.
                                                if (!TextUtils.isEmpty(expiration)) {
                                                    loginInfo.setExpiration(Long.parseLong(expiration));
                                                }

                                                loginInfo.setRefresh(refresh);
                                                // The returned sub is stored as the OAuth id only
                                                // while sub support is switched on.
                                                if (!TextUtils.isEmpty(sub) && Configs.supportSubEnable) {
                                                    loginInfo.setOauthId(sub);
                                                }
                                                // Records when these tokens were obtained, in epoch
                                                // milliseconds, alongside them.
                                                loginInfo.setLastUpdateTtl(System.currentTimeMillis());
                                                // Success is reported only if Keeper stores the
                                                // info. A failed store falls through to C020004 even
                                                // though the tokens were received.
                                                isSuccess |= Keeper.setLoginInfo(mContext, loginInfo);
                                                if (isSuccess) {
                                                    ApiResult.onSuccessCallback(callback, loginInfo);
                                                    return;
                                                }
                                            }

                                        }
                                    }
                                    // Every 303 that does not end in stored tokens ends here,
                                    // including one without headers or with a Location that does
                                    // not match.
                                    ApiResult.onErrorCallback(callback,
                                            new ErrorCode("C020004", ""));
                                } else {
                                    // Error statuses other than 303 keep the status number as the
                                    // code, with a message from mapErrMsg4SigninRsp.
                                    ApiResult.onErrorCallback(callback,
                                            new ErrorCode(String.valueOf(response.statusCode),
                                                    ErrorMsg.mapErrMsg4SigninRsp(response.statusCode)));
                                }
                            } else {
                                ApiResult.onErrorCallback(callback,
                                        new ErrorCode("C020004", ""));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception while reading the redirect, such as a bad expiration,
                            // is still reported to the caller instead of being lost.
                            ApiResult.onErrorCallback(callback,
                                    new ErrorCode("C020004", ""));
                        }
                    }
                });
        // The form fields are added one by one. The token loop below calls addParams repeatedly
        // with the same key, giving token=access and token=refresh for the default array.
        request.addParams("state", state);
        request.addParams("client_id", clientId);
        request.addParams("password", password);
        // The default sent here is the same target the error listener looks for in the Location
        // when redirectUri is null.
        request.addParams("redirect_uri", redirectUri == null ? "https://signin.example/successsignin.html" : redirectUri);
        request.addParams("region", region);
        for (String s : requestToken) {
            request.addParams("token", s);
        }

        if (!TextUtils.isEmpty(sub) && Configs.supportSubEnable) {
            request.addParams("sub", sub);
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

        // Second fallback: a locale with no country still sends "unknown" instead of an empty
        // value.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "unknown";
        }
        request.addParams("country_code", countryCode);
        // Not following redirects is what lets the 303 and its Location header reach the error
        // listener above.
        request.setInstanceFollowRedirects(false);
        request.addSystemParams(mContext);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 1, 1f));
        RequestQueueManager.getInstance(mContext).add(request);
    }

    @Override
    public LoginInfo refreshToken(String userId, String region, String refreshToken, String sub) {
        // Returns its result directly instead of through a callback; LoginServiceAPI does the work
        // with this service's context.
        return LoginServiceAPI.refreshToken(mContext, userId, region, refreshToken, sub);
    }

    @Deprecated
    @Override
    public void registrations(String name, String userName, String password,
                              String region, String marketing, String token,
                              IAccount.Callback<LoginInfo, ErrorCode> callback) {
        registrations(name, userName, password, marketing, region,
                token, null, callback);
    }

    @Override
    public void registrations(String name, String userName, String password, String marketing, String region, String appId, String countryCode, IAccount.Callback<LoginInfo, ErrorCode> callback) {
        registrations(name, userName, password, region, marketing, null, null, countryCode, callback);
    }

    @Deprecated
    @Override
    public void registrations(String userName, String password, String sub,
                              String region, String marketing, String[] requestToken,
                              String redirectUrl,
                              IAccount.Callback<LoginInfo, ErrorCode> callback) {
        registrations(userName, password, sub, region, marketing, requestToken, redirectUrl, null, callback);
    }

    @Override
    public void registrations(String userName, String password, String sub,
                              String region, String marketing, String[] requestToken,
                              String redirectUrl, String countryCode,
                              IAccount.Callback<LoginInfo, ErrorCode> callback) {
        registrations(userName, password, sub, region, marketing, requestToken, redirectUrl, countryCode, null, callback);
    }

    /**
     * Creates an account by posting to registrations/<userName>. As with login, success is a 303
     * whose Location carries the access and refresh tokens, which are stored with Keeper before
     * the callback gets the LoginInfo. On a 400 reply, the JSON body is read for a numeric code
     * that is folded into the reported error code.
     */
    public void registrations(String name, String userName, String password,
                              String region, String marketing, String[] requestToken,
                              String redirectUrl, String countryCode, String code,
                              IAccount.Callback<LoginInfo, ErrorCode> callback) {
        if (callback == null) {
            return;
        }

        // Only userName and password are required; name, region, marketing and the rest get
        // defaults or are left out.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            ApiResult.onErrorCallback(callback, new ErrorCode("C020005", "params is null"));
            return;
        }

        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }

        // Uses the same token defaults as login: one access and one refresh token parameter.
        if (requestToken == null || requestToken.length == 0) {
            requestToken = new String[2];
            requestToken[0] = "access";
            requestToken[1] = "refresh";
        }

        // The default redirect target is also what the error listener requires the Location to
        // contain.
        if (TextUtils.isEmpty(redirectUrl)) {
            redirectUrl = "https://signin.example/successsignin.html";
        }

        if (TextUtils.isEmpty(region)) {
            region = "us-west-2";
        }

        if (TextUtils.isEmpty(marketing)) {
            marketing = "AmazFit";
        }

        PanLog.d("[POST] registrations userName:" + userName
                + " redirectUri:" + redirectUrl
                + " token:" + requestToken.length + " marketing:"
                + marketing);

        // The value is copied into a final local so the anonymous listener can capture it, because
        // redirectUrl is reassigned above.
        final String finalRedirectUrl = redirectUrl;
        RestfulRequest request = new RestfulRequest(
                Request.Method.POST,
                getUrlByEmail("registrations/%s", userName),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // Success is delivered as a 303 redirect, handled by the error listener.
                        try {
                            WebAPI.debugInfo(response);
                            ApiResult.onErrorCallback(callback,
                                    new ErrorCode("C020004", ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            if (error.networkResponse != null) {
                                NetworkResponse response = error.networkResponse;
                                WebAPI.debugInfo(response);
                                if (response.statusCode == 303) {
                                    if (response.headers != null) {
                                        String location = response.headers
                                                .get("Location");
                                        PanLog.d("location:" + location);
                                        Uri uri = Uri.parse(location);
                                        // The default above guarantees that this check always has
                                        // a non-empty target.
                                        if (location.contains(finalRedirectUrl)) {
                                            String error_ret = uri.getQueryParameter("error");
                                            if (!TextUtils.isEmpty(error_ret)) {
                                                ApiResult.onErrorCallback(callback,
                                                        new ErrorCode(error_ret,
                                                                ErrorMsg.mapErrMsg4SignupRsp(response)));
                                                return;
                                            }

                                            boolean isSuccess = false;
                                            // As in login, these locals hold the server's values,
                                            // not the request's region or the caller's inputs.
                                            String state = uri.getQueryParameter("state");
                                            String region = uri.getQueryParameter("region");
                                            String token = uri.getQueryParameter("access");
                                            String sub = uri.getQueryParameter("sub");
                                            String refresh = uri.getQueryParameter("refresh");
                                            String expiration = uri.getQueryParameter("expiration");

                                            if (PanLog.isLoggable()) {
                                                PanLog.d("registrations success state "
                                                        + state + " region "
                                                        + region + " sub " + sub
                                                        + " expiration " + expiration);
                                            }

                                            if (!TextUtils.isEmpty(token)) {
                                                LoginInfo loginInfo = new LoginInfo();
                                                if (!TextUtils.isEmpty(region)) {
                                                    loginInfo.setRegion(region);
                                                }
                                                loginInfo.setState(state);
                                                loginInfo.setAccess(token);

                                                if (!TextUtils.isEmpty(expiration)) {
                                                    loginInfo.setExpiration(Long.parseLong(expiration));
                                                }

                                                loginInfo.setRefresh(refresh);
                                                if (!TextUtils.isEmpty(sub) && Configs.supportSubEnable) {
                                                    loginInfo.setOauthId(sub);
                                                }
                                                loginInfo.setLastUpdateTtl(System.currentTimeMillis());
                                                // Success needs Keeper to store the info; otherwise
                                                // the flow falls through to C020004.
                                                isSuccess |= Keeper.setLoginInfo(mContext, loginInfo);
                                                if (isSuccess) {
                                                    ApiResult.onSuccessCallback(callback, loginInfo);
                                                    return;
                                                }
                                            }

                                        }
                                    }
                                    ApiResult.onErrorCallback(callback,
                                            new ErrorCode("C020004", ""));
                                } else {
                                    // For a 400, the body is decoded with the charset from the
                                    // headers and parsed by Gson into an ErrorCode. A parsed code
                                    // of 12 gives the error code "400:12", and an unreadable body
                                    // leaves "400:0". Other statuses use the bare number.
                                    int code = 0;
                                    if (response.statusCode == 400) {
                                        ErrorCode errorCode = null;
                                        String error_ret;
                                        try {
                                            String encoding = HttpHeaderParser.parseCharset(response.headers);
                                            error_ret = new String(response.data, encoding);
                                            errorCode = new Gson().fromJson(error_ret, ErrorCode.class);
                                        } catch (Exception e) {
                                        }
                                        if (errorCode != null) {
                                            code = errorCode.getCode();
                                        }
                                    }

                                    ApiResult.onErrorCallback(callback,
                                            new ErrorCode(String.valueOf(response.statusCode == 400 ? response.statusCode + ":" + code : response.statusCode),
                                                    ErrorMsg.mapErrMsg4SignupRsp(response)));
                                }
                            } else {
                                ApiResult.onErrorCallback(callback,
                                        new ErrorCode("C020004", ""));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ApiResult.onErrorCallback(callback,
                                    new ErrorCode("C020004", ""));
                        }
                    }
                });

        // The verification code is sent only when present.
        if (!TextUtils.isEmpty(code)) {
            request.addParams("code", code);
        }
        // Unlike login, the client id and the state are fixed here instead of being taken from the
        // caller.
        request.addParams("client_id", "YOUR_CLIENT_ID");
        request.addParams("password", password);
        request.addParams("redirect_uri", redirectUrl);
        request.addParams("region", region);
        request.addParams("marketing", marketing);
        request.addParams("country_code",
                TextUtils.isEmpty(countryCode) ? "unknown"
                        : countryCode);
        // The marketing subscription is requested only while Configs.emailFaceSubscribe is on.
        if (Configs.emailFaceSubscribe) {
            request.addParams("subscriptions", "marketing");
        }

        // The display name is optional and is added only when non-empty.
        if (!TextUtils.isEmpty(name)) {
            request.addParams("name", name);
        }

        request.addParams("state", "REDIRECTION");
        for (String s : requestToken) {
            request.addParams("token", s);
        }
        // As in login, redirects are not followed, so the 303 reaches the error listener with its
        // Location header.
        request.setInstanceFollowRedirects(false);
        request.setShouldCache(false);
        request.addSystemParams(mContext);
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 1, 1f));
        RequestQueueManager.getInstance(mContext).add(request);
    }

    @Override
    public void resendConfirmation(String userName, String marketing, String region,
                                   final IAccount.Callback<String, ErrorCode> callback) {
        // Forwards with no sub, so the URL uses the form without sub.
        resendConfirmation(userName, null, marketing, region, callback);
    }

    /**
     * Asks the server to send the confirmation email again. The URL from getResendConfirmationUrl
     * already carries every value in its query, so no form parameters are added. Both 200 and 202
     * count as success.
     */
    @Override
    public void resendConfirmation(final String mail, String sub, String marketing, String region,
                                   final IAccount.Callback<String, ErrorCode> callback) {
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(mail)) {
            ApiResult.onErrorCallback(callback, new ErrorCode("C020005", "userName is null"));
            return;
        }

        // Defaults are filled before the URL is built so they end up encoded in its query.
        if (TextUtils.isEmpty(region)) {
            region = "us-west-2";
        }

        if (TextUtils.isEmpty(marketing)) {
            marketing = "AmazFit";
        }

        PanLog.d("[GET] resendConfirmation sub:" + sub + " emailAddress:"
                + mail + " marketing:" + marketing + " region:" + region);

        RestfulRequest request =
                new RestfulRequest(
                        Request.Method.POST,
                        getResendConfirmationUrl(mail, sub, marketing, region),
                        new Response.Listener<NetworkResponse>() {
                            @Override
                            public void onResponse(NetworkResponse response) {
                                WebAPI.debugInfo(response);
                                if (response.statusCode == 202 || response.statusCode == 200) {
                                    ApiResult.onSuccessCallback(callback,
                                            String.valueOf(response.statusCode));
                                } else {
                                    ApiResult.onErrorCallback(callback,
                                            new ErrorCode(String.valueOf(response.statusCode),
                                                    ErrorMsg.mapErrMsg4ResendConfirmationRsp(response.statusCode)));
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
                                    String contentType = response.headers.get("Content-Type");
                                    PanLog.d("Content type:" + contentType);
                                }
                                ApiResult.onErrorCallback(callback,
                                        new ErrorCode(String.valueOf(response.statusCode),
                                                ErrorMsg.mapErrMsg4ResendConfirmationRsp(response.statusCode)));
                            } else {
                                ApiResult.onErrorCallback(callback,
                                        new ErrorCode("C020004", ""));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        request.setShouldCache(false);
        request.addSystemParams(mContext);
        // This timeout is shorter than the other calls: 10 s for the first attempt and 20 s for
        // the single retry.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 1, 1f));
        RequestQueueManager.getInstance(mContext).add(request);
    }

    @Override
    public void resetPassword(String userName, String region, String marketing,
                              final IAccount.Callback<String, ErrorCode> callback) {
        // Forwards with no sub.
        resetPassword(userName, null, region, marketing, callback);
    }

    @Override
    public void resetPassword(String userName, String sub, String region, String marketing,
                              final IAccount.Callback<String, ErrorCode> callback) {
        // Forwards with no verification code.
        resetPassword(userName, sub, region, marketing, null, callback);
    }

    /**
     * Starts a password reset with a DELETE on registrations/<userName>/password, whose query
     * holds sub, region, marketing and code. Both 200 and 202 count as success, and the status
     * string is passed to the callback.
     */
    public void resetPassword(String userName, String sub, String region, String marketing, String code,
                              final IAccount.Callback<String, ErrorCode> callback) {
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(userName)) {
            ApiResult.onErrorCallback(callback, new ErrorCode("C020005", "userName is null"));
            return;
        }

        // Region and marketing are set before getResetPasswordUrl is called, so both are always
        // non-empty in the query.
        if (TextUtils.isEmpty(region)) {
            region = "us-west-2";
        }

        if (TextUtils.isEmpty(marketing)) {
            marketing = "AmazFit";
        }

        PanLog.d("[DELETE] resetPassword email:" + userName + " sub:" + sub
                + " region:" + region + " marketing:" + marketing);

        RestfulRequest request =
                new RestfulRequest(
                        Request.Method.DELETE,
                        getResetPasswordUrl(userName, sub, region, marketing, code),
                        new Response.Listener<NetworkResponse>() {
                            @Override
                            public void onResponse(NetworkResponse response) {
                                WebAPI.debugInfo(response);
                                if (response.statusCode == 202 || response.statusCode == 200) {
                                    ApiResult.onSuccessCallback(callback,
                                            String.valueOf(response.statusCode));
                                } else {
                                    ApiResult.onErrorCallback(callback,
                                            new ErrorCode(String.valueOf(response.statusCode),
                                                    ErrorMsg.mapErrMsg4ResetPasswordRsp(response.statusCode)));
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
                                    String contentType = response.headers.get("Content-Type");
                                    PanLog.d("Content type:" + contentType);
                                }
                                // The failure message comes from mapErrMsg4ResetPasswordRsp using
                                // only the status code.
                                ApiResult.onErrorCallback(callback,
                                        new ErrorCode(String.valueOf(response.statusCode),
                                                ErrorMsg.mapErrMsg4ResetPasswordRsp(response.statusCode)));
                            } else {
                                ApiResult.onErrorCallback(callback,
                                        new ErrorCode("C020004", ""));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        request.addSystemParams(mContext);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 1, 1f));
        RequestQueueManager.getInstance(mContext).add(request);
    }
}
