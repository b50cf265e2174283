/*
 * Defines the account SDK's public operations: signing in through a named provider, checking and
 * fetching tokens, listing, binding and unbinding linked third-party accounts, logging out, and
 * reading the current user. Every asynchronous method reports through Callback with ErrorCode as
 * its error type, and the provider constants give the names that signInProvider accepts.
 */
package com.normezo.passport;

import android.app.Activity;

import com.normezo.passport.entity.BindAccount;
import com.normezo.passport.entity.BindResult;
import com.normezo.passport.entity.LoginToken;
import com.normezo.passport.entity.Token;
import com.normezo.passport.entity.TokenInfo;
import com.normezo.passport.entity.UserInfo;

import java.util.List;

/**
 * Provider names are the values accepted as signInProvider. Email sign-in uses "normezo", not
 * "normezo_email". "xiaomi" matches Configs.Params.PROVIDER_MI.
 */
public interface IAccount {

    String PROVIDER_MI = "xiaomi";
    String PROVIDER_MIFIT = "mifit";
    String PROVIDER_FACEBOOK = "facebook";
    String PROVIDER_WECHAT = "wechat";
    String PROVIDER_GOOGLE = "google";
    String PROVIDER_LINE = "line";
    /**
     * The value is spelled "unkown", and callers comparing against it must use that exact
     * spelling.
     */
    String PROVIDER_UNKOWN = "unkown";
    String PROVIDER_NORMEZO_PHONE = "normezo_phone";
    String PROVIDER_NORMEZO_EMAIL = "normezo";

    /**
     * A single outcome with no separate error path, unlike Callback.
     */
    public interface ResultCallback<R> {
        void onResult(R result);
    }

    /**
     * S is the success payload and E the error. Every method in this interface uses ErrorCode for
     * E.
     */
    public interface Callback<S, E> {
        void onSuccess(S result);

        void onError(E error);
    }

    void verifyAccessToken(String token, Callback<TokenInfo, ErrorCode> callback);

    void login(Activity activity, String signInProvider, Callback<LoginToken, ErrorCode> callback);

    void listAccount(Callback<List<BindAccount>, ErrorCode> callback);

    /**
     * The one-argument listAccount has no refresh flag, so this overload is the one that lets the
     * caller set it.
     */
    void listAccount(boolean refresh, Callback<List<BindAccount>, ErrorCode> callback);

    void bindAccount(Activity activity, String signInProvider, String thirdName, String thirdId, Callback<BindResult, ErrorCode> callback);

    void bindAccount(Activity activity, String signInProvider, Callback<BindResult, ErrorCode> callback);

    /**
     * Takes no Activity, unlike both bindAccount overloads.
     */
    void unbindAccount(String signInProvider, String thirdName, Callback<String, ErrorCode> callback);

    void getToken(boolean refresh, Callback<Token, ErrorCode> callback);

    void relogin(Callback<LoginToken, ErrorCode> callback);

    /**
     * Returns the token directly instead of through a Callback, unlike getToken(boolean,
     * Callback).
     */
    Token getToken(boolean refresh);

    boolean isLogin();

    void logout(Callback<String, ErrorCode> callback);

    /**
     * The one-argument logout has no useV2 flag, so this overload is the one that lets the caller
     * set it.
     */
    void logout(Callback<String, ErrorCode> callback, boolean useV2);

    UserInfo getUserInfo();
}
