/*
 * Declares the account calls that the user-server clients share: login, registration, user-name
 * checks, confirmation resend, password and user-name changes, and OAuth user lookup. Every one of
 * these hands its outcome to an IAccount.Callback typed with the result (LoginInfo, String or
 * OAuthUser) and an ErrorCode. refreshToken, getCurrentLoginInfo and getLoginInfo instead return a
 * LoginInfo from the call itself.
 */
package com.normezo.passport.user;

import android.content.Context;

import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.entity.LoginInfo;
import com.normezo.passport.entity.OAuthUser;

/**
 * Account calls of the user server that the e-mail and the phone service both answer.
 */
public interface IAuthService {

    /**
     * The login overloads differ only in their String arguments: this one has the fewest, the next
     * adds a country code, and the third adds the long set below.
     */
    void login(String userName, String password, IAccount.Callback<LoginInfo, ErrorCode> callback);

    /**
     * @param countryCode 国家/地区代码
     */
    void login(String userName, String password, String countryCode, IAccount.Callback<LoginInfo, ErrorCode> callback);

    /**
     * Here the token is a String array, not a single String.
     */
    void login(String userName, String password, String state, String clientId, String[] token, String region,
               String scope, String objects, String properties, String subOrMarketing, String redirectUri,
               String countryCode, IAccount.Callback<LoginInfo, ErrorCode> callback);

    void registrations(String name, String userName, String password, String marketing, String region,
                       String appIdOrCode, IAccount.Callback<LoginInfo, ErrorCode> callback);

    /**
     * Identical to the overload above except for the countryCode placed just before the callback.
     */
    void registrations(String name, String userName, String password, String marketing, String region,
                       String appIdOrCode, String countryCode, IAccount.Callback<LoginInfo, ErrorCode> callback);

    void checkUserNameStatus(String userName, IAccount.Callback<String, ErrorCode> callback);

    void checkUserNameStatus(String userName, String countryCode, IAccount.Callback<String, ErrorCode> callback);

    void resendConfirmation(String userName, String marketingOrRegion, String regionOrMarketing,
                            IAccount.Callback<String, ErrorCode> callback);

    void resetPassword(String userName, String region, String marketing, IAccount.Callback<String, ErrorCode> callback);

    void changePassword(String userName, String sub, String oldPassword, String newPassword, String region,
                        String code, IAccount.Callback<String, ErrorCode> callback);

    void changeUserName(String userName, String newUserName, String password, String region, String marketing,
                        String code, IAccount.Callback<String, ErrorCode> callback);

    /**
     * This overload adds sub, countryCode and captcha, and keeps captcha and code as separate
     * arguments.
     */
    void changeUserName(String userName, String newUserName, String password, String sub, String region,
                        String countryCode, String marketing, String captcha, String code,
                        IAccount.Callback<String, ErrorCode> callback);

    void getOAuthUser(String userName, String token, String region, String state,
                      IAccount.Callback<OAuthUser, ErrorCode> callback);

    /**
     * Returns the refreshed LoginInfo rather than taking a callback, so the caller is held until
     * the result exists.
     */
    LoginInfo refreshToken(String userName, String token, String region, String state);

    LoginInfo getCurrentLoginInfo();

    /**
     * Unlike getCurrentLoginInfo, this takes an Android Context.
     */
    LoginInfo getLoginInfo(Context context);
}
