/*
 * Both services are built once in the constructor and live as long as this object. Login and
 * registration wrap the caller's callback so the returned LoginInfo, tagged with the user name as
 * e-mail or phone number, is stored through Keeper before anything else happens, and
 * getCurrentLoginInfo reads it back. SMS verification and binding always go to the phone service,
 * captcha images always to the mail service.
 */
package com.normezo.passport.user;

import android.content.Context;
import android.text.TextUtils;

import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.api.MailService;
import com.normezo.passport.api.PhoneService;
import com.normezo.passport.entity.LoginInfo;
import com.normezo.passport.entity.LoginToken;
import com.normezo.passport.entity.Message;
import com.normezo.passport.entity.OAuthUser;
import com.normezo.passport.entity.SmsCode;
import com.normezo.passport.utils.Utils;
import com.normezo.passport.v2.impl.AccountApiV2;

/**
 * Hands each account call to the e-mail or the phone service of the user server, chosen by the
 * user name: one with "@" is an e-mail account ("normezo"), any other a phone account
 * ("normezo_phone"). A password login then signs in at the ID server with the access token that
 * the user server issued.
 */
public class AccountService {
    private final Context mContext;
    private final MailService mMailService;
    private final PhoneService mPhoneService;

    public AccountService(Context context, AccountApiV2 account) {
        mContext = context;
        mMailService = new MailService(context);
        mPhoneService = new PhoneService(context);
    }

    /**
     * Any provider other than exactly "normezo", null included, picks the phone service; remember
     * uses the same test, so the field it sets matches the service that handled the call.
     */
    private IAuthService service(String userName) {
        return TextUtils.equals(Utils.getProvider(userName), "normezo") ? mMailService : mPhoneService;
    }

    /**
     * Keeps the user name with the login info, so that getCurrentLoginInfo can tell whose it is.
     */
    private void remember(String userName, LoginInfo info) {
        if (TextUtils.equals(Utils.getProvider(userName), "normezo")) {
            info.setEmail(userName);
        } else {
            info.setPhoneNumber(userName);
        }
        // Replaces whatever login info was stored before; only the field for this account type is
        // set here, the other stays as the service returned it.
        Keeper.setLoginInfo(mContext, info);
    }

    public void submitLogin(final String contact, String password, final String region, final boolean smartLogin,
                            final IAccount.Callback<LoginToken, ErrorCode> callback) {
        // Computed before the call so the success callback can pass it as both provider arguments
        // of loginV2.
        final String provider = Utils.getProvider(contact);
        service(contact).login(contact, password, region, new IAccount.Callback<LoginInfo, ErrorCode>() {
            @Override
            public void onSuccess(LoginInfo result) {
                // Stored before the ID server sign-in starts, so the user-server login info stays
                // stored even if that second step fails.
                remember(contact, result);
                // Trades the user server's access token for an ID server login; its success or
                // error goes straight to the caller's callback, which never sees the LoginInfo.
                AccountApiV2.loginV2(mContext, provider, "access_token", provider, result.getAccess(),
                        region, smartLogin, true, callback);
            }

            @Override
            public void onError(ErrorCode error) {
                // A user-server failure ends the flow here: nothing is stored and loginV2 is not
                // called.
                callback.onError(error);
            }
        });
    }

    /**
     * The phone service takes the SMS code where the e-mail service takes its app id.
     */
    public void registrations(String name, final String userName, String password, String marketing, String code,
                              String region, String countryCode, final IAccount.Callback<LoginInfo, ErrorCode> callback) {
        // Stores the new account's login info before passing it on, as submitLogin does.
        IAccount.Callback<LoginInfo, ErrorCode> keep = new IAccount.Callback<LoginInfo, ErrorCode>() {
            @Override
            public void onSuccess(LoginInfo result) {
                remember(userName, result);
                callback.onSuccess(result);
            }

            @Override
            public void onError(ErrorCode error) {
                callback.onError(error);
            }
        };
        if (service(userName) == mMailService) {
            // The mail service gets null in the code slot, so an SMS code passed in for an e-mail
            // account is dropped.
            mMailService.registrations(name, userName, password, marketing, region, (String) null, countryCode, keep);
        } else {
            mPhoneService.registrations(name, userName, password, marketing, region, code, countryCode, keep);
        }
    }

    public void changeUserName(String userName, String newUserName, String password, String region, String marketing,
                               String code, IAccount.Callback<String, ErrorCode> callback) {
        service(userName).changeUserName(userName, newUserName, password, region, marketing, code, callback);
    }

    public void changeUserName(String userName, String newUserName, String password, String sub, String region,
                               String countryCode, String marketing, String captcha, String code,
                               IAccount.Callback<String, ErrorCode> callback) {
        service(userName).changeUserName(userName, newUserName, password, sub, region, countryCode, marketing,
                captcha, code, callback);
    }

    public void checkUserNameStatus(String account, IAccount.Callback<String, ErrorCode> callback) {
        service(account).checkUserNameStatus(account, callback);
    }

    public void checkUserNameStatus(String account, String countryCode, IAccount.Callback<String, ErrorCode> callback) {
        service(account).checkUserNameStatus(account, countryCode, callback);
    }

    public void changePassword(String account, String sub, String oldPassword, String newPassword, String region,
                               String code, IAccount.Callback<String, ErrorCode> callback) {
        service(account).changePassword(account, sub, oldPassword, newPassword, region, code, callback);
    }

    public void getOAuthUser(String account, String token, String region, String state,
                             IAccount.Callback<OAuthUser, ErrorCode> callback) {
        service(account).getOAuthUser(account, token, region, state, callback);
    }

    public void resendConfirmation(String account, String region, String marketing,
                                   IAccount.Callback<String, ErrorCode> callback) {
        service(account).resendConfirmation(account, region, marketing, callback);
    }

    public void resetPassword(String account, String region, String marketing,
                              IAccount.Callback<String, ErrorCode> callback) {
        service(account).resetPassword(account, region, marketing, callback);
    }

    /**
     * Sets the new password with the code that resetPassword had sent.
     */
    public void resetPassword(String account, String code, String token, String newPassword,
                              IAccount.Callback<String, ErrorCode> callback) {
        // Goes through the chosen service's changePassword with sub, old password and region all
        // null.
        service(account).changePassword(account, null, null, newPassword, null, code, callback);
    }

    public void verfyCode(String phone, String type, String code, IAccount.Callback<SmsCode, ErrorCode> callback) {
        // Always the phone service, whatever the phone string looks like.
        mPhoneService.verfyCode(phone, type, code, callback);
    }

    public void checkSmsBinding(String phone, String countryCode, IAccount.Callback<Message, ErrorCode> callback) {
        mPhoneService.checkSmsBinding(phone, countryCode, callback);
    }

    public IPhoneService getPhoneService() {
        return mPhoneService;
    }

    public IMailService getMailService() {
        return mMailService;
    }

    public void getCaptcha(String captchaId, IAccount.Callback<byte[], ErrorCode> callback) {
        // Captchas come only from the mail service.
        mMailService.getCaptcha(captchaId, callback);
    }

    public LoginInfo getLoginInfo(Context context) {
        return Keeper.getLoginInfo(context);
    }

    /**
     * The stored login info when it belongs to an account of the given type ("normezo_phone" or
     * "normezo"), else null.
     */
    public LoginInfo getCurrentLoginInfo(String accountType) {
        // Reads the stored info afresh on each call, so it reflects the latest remember.
        LoginInfo info = Keeper.getLoginInfo(mContext);
        if (info == null) {
            return null;
        }
        // Only "normezo_phone" checks the phone number; any other type, null included, checks the
        // e-mail. For example, after a phone login remember sets no e-mail, so asking for
        // "normezo" gives null unless the returned info already carried one.
        String userName = TextUtils.equals(accountType, "normezo_phone") ? info.getPhoneNumber() : info.getEmail();
        return TextUtils.isEmpty(userName) ? null : info;
    }

    public LoginInfo refreshToken(String account, String token, String region, String state) {
        // Synchronous, unlike the other calls: the service returns the LoginInfo directly and
        // nothing here stores it.
        return service(account).refreshToken(account, token, region, state);
    }
}
