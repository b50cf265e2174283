/*
 * Adds e-mail forms of the account calls, most with an extra sub argument, plus getCaptcha, which
 * passes a captcha's bytes to its callback. Each method that shares a name with an IAuthService
 * call overloads that call rather than overriding it, since its parameter list differs.
 */
package com.normezo.passport.user;

import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.entity.LoginInfo;

/**
 * Account calls of the user server for e-mail accounts.
 */
public interface IMailService extends IAuthService {

    void login(String mail, String password, String sub, String region, IAccount.Callback<LoginInfo, ErrorCode> callback);

    /**
     * Takes the request token as a String array along with a redirect URL.
     */
    void registrations(String userName, String password, String sub, String region, String marketing,
                       String[] requestToken, String redirectUrl, IAccount.Callback<LoginInfo, ErrorCode> callback);

    void registrations(String userName, String password, String sub, String region, String marketing,
                       String[] requestToken, String redirectUrl, String countryCode,
                       IAccount.Callback<LoginInfo, ErrorCode> callback);

    void resendConfirmation(String mail, String sub, String marketing, String region,
                            IAccount.Callback<String, ErrorCode> callback);

    void resetPassword(String userName, String sub, String region, String marketing,
                       IAccount.Callback<String, ErrorCode> callback);

    /**
     * Lacks the code argument that the IAuthService changePassword takes.
     */
    void changePassword(String userName, String sub, String oldPassword, String newPassword, String region,
                        IAccount.Callback<String, ErrorCode> callback);

    void getCaptcha(String captchaId, IAccount.Callback<byte[], ErrorCode> callback);
}
