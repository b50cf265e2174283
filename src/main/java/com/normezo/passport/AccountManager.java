/*
 * Serves as the single entry point an app uses for account work: phone and SMS login,
 * registration, password and contact changes, ID-service login and registration through an
 * Activity, token reads and refreshes, profile and bound-account queries, and logout. There is one
 * application-scoped instance, created lazily by getDefault. Every public method passes its
 * arguments to one of the two helpers built in the constructor. AccountService takes the SMS,
 * password and verification-code flows, and AccountApiV2 takes the ID-service login, token,
 * profile, bind and logout flows. Most overloads only fill omitted arguments with null or fixed
 * defaults first, so results come back as the delegate's return value or through the caller's
 * IAccount.Callback.
 */
package com.normezo.passport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.android.volley.VolleyLog;
import com.normezo.passport.entity.BindAccount;
import com.normezo.passport.entity.BindResult;
import com.normezo.passport.entity.HttpDNS;
import com.normezo.passport.entity.LoginInfo;
import com.normezo.passport.entity.LoginToken;
import com.normezo.passport.entity.Message;
import com.normezo.passport.entity.OAuthUser;
import com.normezo.passport.entity.Profile;
import com.normezo.passport.entity.SmsCode;
import com.normezo.passport.entity.Token;
import com.normezo.passport.entity.TokenInfo;
import com.normezo.passport.entity.UserInfo;
import com.normezo.passport.entity.UserRegion;
import com.normezo.passport.net.WebAPI;
import com.normezo.passport.user.AccountService;
import com.normezo.passport.user.IMailService;
import com.normezo.passport.user.IPhoneService;
import com.normezo.passport.v2.impl.AccountApiV2;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Just a wrapper API.
 */
public class AccountManager {

    /**
     * Application context, set once in the constructor. The singleton holds this rather than a
     * caller's Activity, so it never keeps an Activity alive.
     */
    private Context mContext;

    /**
     * Handles the SMS, password, registration and verification-code calls. It is built around
     * mAccount, so both work through the same AccountApiV2 instance.
     */
    private AccountService mAccountService;

    /**
     * Backs the ID-service login, token, profile, bind and logout methods, and is also the object
     * handed to AccountService.
     */
    private AccountApiV2 mAccount;

    /**
     * volatile so the double-checked locking in getDefault publishes a fully constructed instance
     * to other threads.
     */
    private static volatile AccountManager mDefaultInstance = null;


    /**
     * The order of steps matters: mAccount must exist before AccountService is built because the
     * service receives it, and compatCheck runs on the application context before either helper is
     * created. The constructor is private, so getDefault is the only way to get an instance.
     */
    private AccountManager(Context context) {
        mContext = context.getApplicationContext();
        Keeper.compatCheck(mContext);
        mAccount = new AccountApiV2(mContext);
        mAccountService = new AccountService(mContext, mAccount);
        PanLog.init(mContext);

    }

    /**
     * Returns the application context taken from the Context passed to the first getDefault call,
     * never that Context itself.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Double-checked locking: the outer unsynchronized read skips the class lock once the instance
     * exists, and the inner read stops two racing first callers from each building one. Only the
     * first call's context is used and later calls ignore their argument. A null context on that
     * first call throws NullPointerException.
     */
    public static AccountManager getDefault(Context context) {
        if (mDefaultInstance == null) {
            synchronized (AccountManager.class) {
                if (mDefaultInstance == null) {
                    Context appContext = context.getApplicationContext();
                    mDefaultInstance = new AccountManager(appContext);

                }
            }
        }
        return mDefaultInstance;
    }


    /**
     * 设置日志输出模式
     *
     * @param enable 日志开关
     */
    public void setLogFileEnable(boolean enable) {
        PanLog.d("###setLogFileEnable " + enable);
        PanLog.init(mContext);
        // Both flags are static, so the switch applies process-wide to PanLog file output and to
        // Volley's debug logging, not just to this manager.
        PanLog.ENABLE_LOG_FILE = enable;
        VolleyLog.DEBUG = enable;
    }

    /**
     * 设置环境模式
     *
     * @param isDebug  测试模式开关
     */
    public void setTestMode(boolean isDebug) {
        // Static flag that persists for the process. debugInfo reads it back to label the
        // environment.
        Configs.isDebugMode = isDebug;
        PanLog.d("setTestMode " + isDebug);
    }


    /**
     * 扩展功能
     */

    /**
     * 提交登录，账号格式为手机号
     *
     * @param contact   手机号
     * @param smsCode   验证码
     */
    public void login(String contact, String smsCode, IAccount.Callback<LoginToken,ErrorCode> callback) {
        // Defaults region to null and smartLogin to true. The two longer overloads below let the
        // caller supply those values.
        PanLog.d("###login");
        mAccountService.submitLogin(contact, smsCode,null,true, callback);
    }

    /**
     * 提交登录，账号格式为手机号
     *
     * @param contact   手机号
     * @param smsCode   验证码
     * @param region    手机号所属区域代码
     */
    public void login(String contact, String smsCode, String region, IAccount.Callback<LoginToken,ErrorCode> callback) {
        PanLog.d("###login");
        mAccountService.submitLogin(contact, smsCode,region,true, callback);
    }

    /**
     * 提交登录，账号格式为手机号
     *
     * @param contact           手机号
     * @param smsCode           验证码
     * @param region    手机号所属区域代码
     * @param smartLogin      是否开启一键登录功能
     */
    public void login(String contact, String smsCode, String region, boolean smartLogin, IAccount.Callback<LoginToken,ErrorCode> callback) {
        PanLog.d("###login");
        mAccountService.submitLogin(contact, smsCode,region,smartLogin, callback);
    }

    /**
     * 注册账号
     *
     * @param contact      账号
     * @param passwd        密码
     * @param inviteCode    邀请码（可选）
     * @param smsCode       验证码
     * @param regType       注册类型
     * @param callback      回调
     */
    public void registrations(String contact, String passwd, String inviteCode,
                              String smsCode, String regType,  IAccount.Callback<LoginInfo,ErrorCode> callback) {

        // The two null slots are AccountService.registrations parameters this overload does not
        // expose. The other arguments keep their relative order, with smsCode and regType placed
        // after the nulls.
        mAccountService.registrations(contact,passwd, inviteCode, null,
                smsCode, null,regType,callback);
    }

    /**
     * 修改用户信息(国家/地区码)
     *
     * @param name      用户昵称
     * @param email     用户邮箱
     * @param country   国家/地区代码
     * @param token     token
     * @param callback  回调
     */
    public void changeUserName(String name, String email, String country, String token,
                               IAccount.Callback<String,ErrorCode> callback) {
        // Reaches the seven-argument AccountService.changeUserName. The next overload calls a
        // different ten-argument version that also carries smsCode.
        mAccountService.changeUserName(name,email,country,null,null,token,callback);
    }

    /**
     * 修改用户信息(token,国家/地区码)
     *
     * @param name      用户昵称
     * @param email     用户邮箱
     * @param country   国家/地区代码
     * @param smsCode   验证码
     * @param token     token
     * @param callback  回调
     */
    public void changeUserName(String name, String email, String country,
                               String smsCode, String token,
                               IAccount.Callback<String,ErrorCode> callback) {
        mAccountService.changeUserName(name,email,country,null,
                null,token,null,null,smsCode,callback);
    }

    /**
     * 检查账号注册情况
     *
     * @param account   账号
     * @param callback  回调
     */
    public void checkUserNameStatus(String account, IAccount.Callback<String,ErrorCode> callback) {
        // Calls a two-argument AccountService method rather than the three-argument one with a
        // null country code.
        mAccountService.checkUserNameStatus(account,callback);
    }

    /**
     * 检查账号注册情况
     *
     * @param account       账号
     * @param countryCode   国家代码
     * @param callback  回调
     */
    public void checkUserNameStatus(String account, String countryCode,
                                    IAccount.Callback<String,ErrorCode> callback) {
        mAccountService.checkUserNameStatus(account,countryCode,callback);
    }


    /**
     * 修改密码
     *
     * @param account       账号
     * @param newPasswd     密码
     * @param callback      回调
     * @param token         token
     */
    public void changePassword(String account, String newPasswd,
                               IAccount.Callback<String,ErrorCode> callback, String token) {
        // Sets a new password with a token and no old password. The overloads in this group are
        // told apart by the number of strings and by where the callback sits: (account, newPasswd,
        // callback, token), (account, oldPasswd, newPasswd, callback), (account, oldPasswd,
        // newPasswd, callback, token). Moving the callback therefore picks a different overload.
        // The second AccountService argument is null in all four.
        mAccountService.changePassword(account,null,null,newPasswd,null,token,callback);
    }

    /**
     * 修改密码
     *
     * @param account       账号
     * @param oldPasswd     旧密码
     * @param newPasswd     新密码
     * @param callback      回调
     */
    public void changePassword(String account, String oldPasswd, String newPasswd,
                               IAccount.Callback<String,ErrorCode> callback) {
        mAccountService.changePassword(account,null,oldPasswd,newPasswd,null,null,callback);
    }

    /**
     * 修改密码
     *
     * @param account       账号
     * @param oldPasswd     旧密码
     * @param newPasswd     新密码
     * @param callback      回调
     * @param token         token
     */
    public void changePassword(String account, String oldPasswd, String newPasswd,
                               IAccount.Callback<String,ErrorCode> callback, String token) {
        mAccountService.changePassword(account,null,oldPasswd,newPasswd,null,token,callback);
    }

    /**
     * 修改密码
     *
     * @param account       账号
     * @param oldPasswd     旧密码
     * @param newPasswd     新密码
     * @param regType       注册类型
     * @param callback      回调
     */
    public void changePassword(String account, String oldPasswd, String newPasswd,
                               String regType, IAccount.Callback<String,ErrorCode> callback) {
        // Puts regType in the fifth slot, where the token overloads pass null, and leaves the
        // token slot null.
        mAccountService.changePassword(account,null,oldPasswd,newPasswd,regType,null,callback);
    }

    /**
     * 获取第三方登录的用户
     *
     * @param account   第三方账号
     * @param authToken 第三方Token
     * @param code      授权码
     * @param provider  登录方式
     * @param callback  回调
     */
    public void getOAuthUser(String account, String authToken, String code, String provider,
                             IAccount.Callback<OAuthUser,ErrorCode> callback) {
        mAccountService.getOAuthUser(account,authToken,code,provider,callback);
    }

    /**
     * 重新发送验证码
     *
     * @param account       账号
     * @param callback      回调
     */
    public void resendConfirmation(String account, IAccount.Callback<String,ErrorCode> callback) {
        // The missing countryCode and type go as null. All three resendConfirmation overloads end
        // in the same four-argument AccountService call.
        mAccountService.resendConfirmation(account,null,null,callback);
    }

    /**
     * 重新发送验证码
     *
     * @param account       账号
     * @param countryCode   国家代码
     * @param callback      回调
     */
    public void resendConfirmation(String account, String countryCode, IAccount.Callback<String,ErrorCode> callback) {
        mAccountService.resendConfirmation(account,countryCode,null,callback);
    }

    /**
     * 重新发送验证码
     *
     * @param account       账号
     * @param countryCode   国家代码
     * @param type          类型
     * @param callback      回调
     */
    public void resendConfirmation(String account, String countryCode, String type,
                                   IAccount.Callback<String,ErrorCode> callback) {
        mAccountService.resendConfirmation(account,countryCode,type,callback);
    }

    /**
     * 找回密码（发送验证码至账户）
     *
     * @param account       账号
     * @param callback      回调
     */
    public void resetPassword(String account, IAccount.Callback<String,ErrorCode> callback) {
        // Both countryCode and type go as null. The two-string overload below reads its second
        // string as type, whereas resendConfirmation's two-string overload reads it as
        // countryCode, so the same call shape means different things.
        mAccountService.resetPassword(account,null,null,callback);
    }

    /**
     * 找回密码（发送验证码至账户）
     *
     * @param account       账号
     * @param type          类型
     * @param callback      回调
     */
    public void resetPassword(String account, String type, IAccount.Callback<String,ErrorCode> callback) {
        mAccountService.resetPassword(account,null,type,callback);
    }

    /**
     * 找回密码（发送验证码至账户）
     *
     * @param account       账号
     * @param countryCode   国家代码
     * @param type          类型
     * @param callback      回调
     */
    public void resetPassword(String account, String countryCode, String type,
                              IAccount.Callback<String,ErrorCode> callback) {
        mAccountService.resetPassword(account,countryCode,type,callback);
    }

    /**
     * 找回密码（使用验证码）
     *
     * @param account       账号
     * @param code          验证码
     * @param token         token
     * @param newPasswd     新密码
     * @param callback      回调
     */
    public void resetPassword(String account, String code, String token, String newPasswd,
                              IAccount.Callback<String,ErrorCode> callback) {
        // The overloads above only ask for a code. This one submits the received code, a token and
        // the new password through a separate five-argument AccountService method.
        mAccountService.resetPassword(account,code,token,newPasswd,callback);
    }


    /**
     * 校验验证码
     *
     * @param account       账号
     * @param code          验证码
     * @param type          类型
     * @param callback      回调
     */
    public void verfyCode(String account, String code, String type,
                          IAccount.Callback<SmsCode,ErrorCode> callback) {
        // The result is delivered as an SmsCode, unlike the neighbouring code-related calls, which
        // report a String.
        mAccountService.verfyCode(account,code,type,callback);
    }

    /**
     * 检查手机绑定情况
     *
     * @param account       账号
     * @param token         token
     * @param callback      回调
     */
    public void checkSmsBinding(String account, String token, IAccount.Callback<Message,ErrorCode> callback) {
        mAccountService.checkSmsBinding(account,token,callback);
    }

    /**
     * 手机服务
     */
    public IPhoneService getPhoneService() {
        return mAccountService.getPhoneService();
    }


    /**
     * 邮箱服务
     */
    public IMailService getMailService() {
        return mAccountService.getMailService();
    }


    /**
     * 获取图形验证码
     *
     * @param callback 回调数据为byte[]数组,需要自己转换为图片
     */
    public void getCaptcha(String t, IAccount.Callback<byte[],ErrorCode> callback) {
        mAccountService.getCaptcha(t,callback);
    }

    /**
     * 更新登录信息
     *
     * @param context       上下文
     * @param loginInfo     登录信息
     */
    public boolean setLoginInfo(Context context, LoginInfo loginInfo) {
        // Fully qualified because an unqualified Keeper in this file resolves to
        // com.normezo.passport.Keeper, the class used by the constructor and debugInfo. This write
        // goes to the user-package Keeper instead, with the caller's context rather than mContext.
        return com.normezo.passport.user.Keeper.setLoginInfo(context,loginInfo);
    }

    /**
     * 获取登录信息
     *
     * @param context  上下文
     */
    public LoginInfo getLoginInfo(Context context) {
        // Reads through AccountService, not directly from the user-package Keeper that
        // setLoginInfo writes to.
        return mAccountService.getLoginInfo(context);
    }

    /**
     * 获取当前登录信息
     *
     * @param account   账号
     */
    public LoginInfo getCurrentLoginInfo(String account) {
        // Looks up login info by account string, whereas getLoginInfo above takes only a Context.
        return mAccountService.getCurrentLoginInfo(account);
    }

    /**
     * 刷新token
     *
     * @param account   账号
     * @param token     token
     * @param code      验证码
     * @param regType   注册类型
     */
    public LoginInfo refreshToken(String account, String token, String code, String regType) {
        // The refreshed LoginInfo is the return value. The callback-based refreshToken(callback)
        // further down goes to AccountApiV2 instead.
        return mAccountService.refreshToken(account,token,code,regType);
    }

    /****
     * IdDati start
     *
     ***/

    /**
     * 检查用户注册的国家是否与当前国家相同
     * @param context             上下文
     * @param userName            用户名
     * @param callback            回调函数
     */

    public void checkUserTransferCountry(Context context,
                                         String userName,
                                         IAccount.Callback<UserRegion, ErrorCode> callback) {
        // This method and the ID-service methods after it call AccountApiV2 directly rather than
        // going through AccountService.
        mAccount.checkUserTransferCountry(context, userName, callback);
    }

    /**
     * 检查用户注册的国家是否与当前国家相同
     * @param context                 上下文
     * @param userName                用户名
     * @param accessToken             access_token
     * @param accessTokenIssuer       token的颁布方
     * @param callback                回调函数
     */

    public void checkUserTransferCountry(Context context,
                                         String userName,
                                         String accessToken,
                                         String accessTokenIssuer,
                                         IAccount.Callback<UserRegion, ErrorCode> callback) {
        mAccount.checkUserTransferCountry(context, userName, accessToken, accessTokenIssuer, callback);
    }

    /**
     * idDati v2 登录
     * @param context             上下文
     * @param idType              登陆使用的第三方类型 (如 normezo)
     * @param openId              三方登陆中需要的openid
     * @param region              三方登陆中的region
     * @param showErrorDialog     是否显示对话框
     * @param callback            三方登陆的回调函数
     */
    public void loginIdV2(Context context, String idType, String openId,
                          String region, boolean showErrorDialog,
                          IAccount.Callback<LoginToken, ErrorCode> callback) {

        // Passes preferDomain as true, so this path stays a login; registerIdV2 is the caller that
        // passes false.
        loginIdV2(context, idType, openId, region, showErrorDialog, true, callback);
    }

    /**
     * idDati v2 登录
     * @param context             上下文
     * @param idType              登陆使用的第三方类型 (如 normezo)
     * @param openId              三方登陆中需要的openid
     * @param region              三方登陆中的region
     * @param callback            三方登陆的回调函数
     */
    public void loginIdV2(Context context, String idType, String openId,
                          String region, IAccount.Callback<LoginToken, ErrorCode> callback) {

        // Also defaults showErrorDialog to true.
        loginIdV2(context, idType, openId, region, true, true, callback);
    }

    /**
     * idDati v2 登录
     * @param context             上下文
     * @param idType              登陆使用的第三方类型 (normezo 或 normezo_phone)
     * @param openId              三方登陆中需要的openid
     * @param region              三方登陆中的region，为空时使用系统国家
     * @param showErrorDialog     是否显示对话框
     * @param preferDomain        登录为 true，注册为 false
     * @param callback            三方登陆的回调函数
     */
    public void loginIdV2(Context context, String idType, String openId,
                          String region, boolean showErrorDialog, boolean preferDomain,
                          IAccount.Callback<LoginToken, ErrorCode> callback) {

        // A null or empty region falls back to the device locale's country, so a device set to
        // en_US sends "US".
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }

        String hostUrl = "normezo";
        if (TextUtils.equals(idType, "normezo_phone")) {
            hostUrl = "normezo_phone";
        }

        // Only "normezo" and "normezo_phone" are accepted. Any other idType, including null, is
        // rejected through the callback before any network call. For the accepted values hostUrl
        // ends up equal to idType.
        if (!TextUtils.equals(idType, "normezo") && !TextUtils.equals(idType, "normezo_phone")) {
            // callback is dereferenced without a null check on this path, so callers must pass
            // one. The error is delivered at once on the calling thread, and loginV2 is never
            // reached.
            callback.onError(ErrorCode.builder("C030005"));
        }else{
            // A static call, not made through mAccount, so it uses none of this instance's fields.
            // The third argument is the fixed string "access_token". preferDomain is the only
            // thing separating this path from registerIdV2.
            AccountApiV2.loginV2(context, idType, "access_token", hostUrl, openId,
                    region, showErrorDialog, preferDomain, callback);
        }

    }

    /**
     * idDati v2 注册
     * @param context             上下文
     * @param idType              登陆使用的第三方类型 (如 normezo)
     * @param openId              三方登陆中需要的openid
     * @param region              三方登陆中的region
     * @param callback            三方登陆的回调函数
     */

    public void registerIdV2(Context context, String idType, String openId,
                             String region, IAccount.Callback<LoginToken, ErrorCode> callback) {
        // Goes through loginIdV2 with showErrorDialog true and preferDomain false, so the idType
        // check and the region fallback apply to registration too.
        loginIdV2(context, idType, openId, region, true, false, callback);
    }

    /**
     * 获取当前regionCode
     */

    public String getCurrentRegion() {
        PanLog.d("###getCurrentRegion");
        return mAccount.getCurrentRegion();
    }


    /**
     * Region is null here, so the full overload substitutes the device locale's country.
     */
    public void login(Activity activity, String userName, boolean showErrorDialog,
                      IAccount.Callback<LoginToken, ErrorCode> callback) {
        login(activity, userName, null, showErrorDialog, callback);
    }

    public void login(Activity activity, String userName,
                      IAccount.Callback<LoginToken, ErrorCode> callback) {
        login(activity, userName, null, true, callback);
    }

    public void login(Activity activity, String userName, String region,
                      IAccount.Callback<LoginToken, ErrorCode> callback) {
        login(activity, userName, region, true, callback);
    }

    /**
     * 提交账号，跳转至Id服务登录
     *
     * @param activity          Activity对象
     * @param userName          账号
     * @param region            区域码
     * @param showErrorDialog   显示错误弹框
     * @param callback          回调
     */
    public void login(Activity activity, String userName, String region,
                      boolean showErrorDialog, IAccount.Callback<LoginToken, ErrorCode> callback) {
        PanLog.d("###login");


        // The activity parameter itself still holds a strong reference, so get() returns null only
        // when activity was null. The check therefore works as a null guard: it reports C020004
        // through the callback, if there is one, and returns before any request.
        WeakReference<Activity> actRef = new WeakReference<>(activity);
        if (actRef.get() == null) {
            if (callback != null) {
                callback.onError(ErrorCode.builder("C020004"));
            }
            PanLog.d("[login] activity ref is null");
            return;
        }

        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }

        // Hands the original activity to AccountApiV2, not the weak reference.
        mAccount.login(activity, userName, region, showErrorDialog, callback);
    }

    /**
     * 提交账号，跳转至Id服务注册
     */
    public void registration(Activity activity, String userName,
                             IAccount.Callback<LoginToken, ErrorCode> callback) {

        // Region is null, so the overload below uses the device locale's country.
        registration(activity, userName, null, callback);
    }

    /**
     * 提交账号，跳转至Id服务注册
     * @param activity          Activity对象
     * @param userName          账号
     * @param region            区域码
     * @param callback          回调
     */
    public void registration(Activity activity, String userName, String region,
                             IAccount.Callback<LoginToken, ErrorCode> callback) {
        PanLog.d("###registration");

        WeakReference<Activity> actRef = new WeakReference<>(activity);
        if (actRef.get() == null) {
            if (callback != null) {
                callback.onError(ErrorCode.builder("C020004"));
            }
            PanLog.d("[registration] activity ref is null");
            return;
        }

        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }

        // Registration reuses regLogin with the same two fixed booleans that both
        // registrationWithoutRef overloads pass.
        mAccount.regLogin(activity, userName, region, true, false, callback);
    }

    /**
     * The WithoutRef variants skip the null-Activity guard and pass the activity straight to
     * AccountApiV2. This one uses the locale country directly. The region-taking variants below
     * pass region as given, with no fallback when it is empty.
     */
    public void loginWithoutRef(Activity activity, String userName,
                                IAccount.Callback<LoginToken, ErrorCode> callback) {
        PanLog.d("###login");

        mAccount.login(activity, userName, Locale.getDefault().getCountry(), true, callback);
    }

    public void loginWithoutRef(Activity activity, String userName, String region,
                                IAccount.Callback<LoginToken, ErrorCode> callback) {
        PanLog.d("###login");

        mAccount.login(activity, userName, region, true, callback);
    }

    public void loginWithoutRef(Activity activity, String userName, String region,
                                boolean showErrorDialog,
                                IAccount.Callback<LoginToken, ErrorCode> callback) {
        PanLog.d("###loginWithoutRef");

        mAccount.login(activity, userName, region, showErrorDialog, callback);

    }

    public void registrationWithoutRef(Activity activity, String userName,
                                       IAccount.Callback<LoginToken, ErrorCode> callback) {
        PanLog.d("###registrationWithoutRef");

        // Same regLogin call as registration, but with the locale country always used and no
        // null-Activity guard.
        mAccount.regLogin(activity, userName, Locale.getDefault().getCountry(), true, false, callback);
    }

    public void registrationWithoutRef(Activity activity, String userName, String region,
                                       IAccount.Callback<LoginToken, ErrorCode> callback) {
        PanLog.d("###registrationWithoutRef");

        mAccount.regLogin(activity, userName, region, true, false, callback);
    }

    public void relogin(IAccount.Callback<LoginToken, ErrorCode> callback) {
        PanLog.d("###relogin");
        mAccount.relogin(callback);
    }

    /**
     * 获取当前uid
     *
     * @return uid
     */
    public String getCurrentUid() {
        PanLog.d("###getCurrentUid");
        return mAccount.getCurrentUid();
    }

    /**
     * 是否已登录
     *
     * @return 已登录 返回 true，未登录 返回false
     */
    public boolean isLogin() {
        PanLog.d("###isLogin");
        return mAccount.isLogin();
    }

    /**
     * 获取用户登录token,建议在线程中调用
     *
     * @return Token
     */
    public Token getToken() {
        PanLog.d("###getToken and return token object");
        return mAccount.getToken();
    }

    /**
     * 异步获取token,结果在回调中获取
     *
     * @param callback 回调
     */
    public void getToken(IAccount.Callback<Token, ErrorCode> callback) {
        PanLog.d("###getToken and callback");
        // The false flag is the only difference from refreshToken(callback) below, which passes
        // true to the same AccountApiV2 method.
        mAccount.getToken(false, callback);
    }

    /**
     * 刷新token,结果在回调中获取
     *
     * @param callback 回调
     */
    public void refreshToken(IAccount.Callback<Token, ErrorCode> callback) {
        PanLog.d("###refreshToken");
        mAccount.getToken(true, callback);
    }

    /**
     * 刷新token，不能在UI线程调用
     *
     * @param callback 回调
     */
    public void syncRefreshToken(IAccount.Callback<Token, ErrorCode> callback) {

        // Comparing the main Looper with the current thread's Looper detects the UI thread. A
        // worker thread without a Looper gets null from myLooper and passes. On the UI thread this
        // throws RuntimeException before any request is made.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("Please don't call in the UI thread");
        }

        PanLog.d("###syncRefreshToken --> callback");
        // Uses getInnerToken rather than getToken(true, callback), which is what the asynchronous
        // refreshToken calls.
        mAccount.getInnerToken(true, callback);
    }

    /**
     * Same UI-thread guard as above, but the Token comes back as the return value of
     * getToken(true) instead of through a callback.
     */
    public Token syncRefreshToken() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("Please don't call in the UI thread");
        }

        PanLog.d("###syncRefreshToken");
        return mAccount.getToken(true);
    }

    public void asyncRefreshToken(IAccount.Callback<Token, ErrorCode> callback) {

        PanLog.d("###syncRefreshToken");
        // Simply delegates to refreshToken(callback), so it has no UI-thread guard and ends in
        // getToken(true, callback).
        refreshToken(callback);
    }

    /**
     * 注销登录
     *
     */
    public void logout(IAccount.Callback<String, ErrorCode> callback) {
        PanLog.d("###logout");
        // Defaults enterLoginFlow to true. The two-argument FragmentActivity overload below does
        // the same.
        logout(callback, true);
    }

    /**
     * 异步注销登录
     *
     * @param callback 注销登录回调
     */
    public void logout(IAccount.Callback<String, ErrorCode> callback, boolean enterLoginFlow) {
        PanLog.d("###logout " + enterLoginFlow);
        mAccount.logout(callback, enterLoginFlow);
    }

    public void logout(FragmentActivity supportFragment, IAccount.Callback<String, ErrorCode> callback) {
        PanLog.d("###logout");
        logout(supportFragment, callback, true);
    }

    public void logout(FragmentActivity supportFragment, IAccount.Callback<String, ErrorCode> callback, boolean enterLoginFlow) {
        PanLog.d("###logout " + enterLoginFlow);
        mAccount.logout(supportFragment, callback, enterLoginFlow);
    }

    public void offlineLogout() {
        PanLog.d("###offlineLogout");
        // Takes neither a callback nor an enterLoginFlow flag, so no result is reported back to
        // the caller.
        mAccount.offlineLogout();
    }

    public void offlineLogout(FragmentActivity supportFragment) {
        PanLog.d("###offlineLogout");
        mAccount.offlineLogout(supportFragment);
    }

    public String debugInfo() {
        // These three values stay null when there is no cached LoginToken or it has no TokenInfo.
        // String concatenation then prints them as "null".
        String uid = null;
        String appToken = null;
        String token = null;
        // Reads the cache through the same-package Keeper, the class the constructor calls
        // compatCheck on.
        LoginToken loginToken = Keeper.getTokenCache(mContext);
        if (loginToken != null) {
            TokenInfo info = loginToken.getTokenInfo();
            if (info != null) {
                appToken = info.getAppToken();
                token = info.getLoginToken();
                uid = info.getUserId();
            }
        }
        // Each entry is a new line of the form "[Label] value". Building the string also calls
        // getUserInfo, getProvider, getCurrentRegion and getCountryCode, so one call writes
        // several PanLog.d entries. The two getIdUrlIndex calls pass true for the login entry and
        // false for the registration entry, matching their labels.
        String debugInfo = "\n[EnvMode] " + (Configs.isDebugMode ? "测试环境" : "生产环境") +
                "\n[Log] " + (PanLog.ENABLE_LOG_FILE ? "已打开" : "已关闭") +
                "\n[IDLogin] " + WebAPI.getIdUrlIndex(true) +
                "\n[IDReg] " + WebAPI.getIdUrlIndex(false) +
                "\n[IDHost] " + WebAPI.getIdUrl(mContext, "") +
                "\n[UserHost] " + Configs.getUserDomain() +
                "\n[UID] " + uid +
                "\n[UserInfo] " + getUserInfo() +
                "\n[Provider] " + getProvider() +
                "\n[AppToken] " + appToken +
                "\n[Locale Country] " + Locale.getDefault().getCountry() +
                "\n[Region] " + getCurrentRegion() +
                "\n[CountryCode] " + getCountryCode() +
                "\n[LoginToken] " + token +
                "\n[Version] " + Configs.SDK_VERSION;
        return debugInfo;
    }

    /**
     * 获取用户信息
     *
     * @return UserInfo
     */
    public UserInfo getUserInfo() {
        PanLog.d("###getUserInfo");
        return mAccount.getUserInfo();
    }

    /**
     * 获取用户accessToken
     *
     * @return accessToken
     */
    public String getAccessToken() {
        PanLog.d("###getAccessToken");
        return mAccount.getAccessToken();
    }

    /**
     * 当前user通过哪种方式登录的
     *
     * @return "xiaomi"= 小米登录，其他情况返回provider原值，
     * "unkown"= 未登录
     */
    public String getProvider() {
        PanLog.d("###getProvider");
        // A null local token, or one with an empty provider, gives the literal "unkown". A
        // provider of exactly "mi" is returned under a fixed longer name, and any other value
        // comes back unchanged.
        Token token = mAccount.getLocalToken();
        if (token != null) {
            String provider = token.getProvider();
            if (!TextUtils.isEmpty(provider)) {
                if (TextUtils.equals("mi", provider)) {
                    return "xiaomi";
                } else {
                    return provider;
                }
            }
        }
        return "unkown";

    }

    /**
     * 当前用户登录的国家码
     */
    public String getCountryCode() {
        PanLog.d("###getCountryCode");
        return mAccount.getCountryCode();
    }

    /**
     * 拉取个人信息
     */
    public void getProfile(IAccount.Callback<Profile,ErrorCode> callback) {
        mAccount.getProfile(callback);
    }

    /**
     * Synchronous form of getProfile(callback): the Profile is the return value. The two overloads
     * below pass an explicit uid and token to AccountApiV2.
     */
    public Profile getProfile() {
        return mAccount.getProfile();
    }

    public void getProfile(String uid, String token, IAccount.Callback<Profile,ErrorCode> callback) {
        mAccount.getProfile(uid, token, callback);
    }

    public Profile getProfile(String uid, String token) {
        return mAccount.getProfile(uid, token);
    }

    public void verifyAccessToken(String accessToken, IAccount.Callback<TokenInfo,ErrorCode> callback) {
        PanLog.d("###verifyAccessToken");
        mAccount.verifyAccessToken(accessToken, callback);

    }

    public void listAccount(IAccount.Callback<List<BindAccount>,ErrorCode> callback) {
        // Defaults needRefreshToken to true.
        mAccount.listAccount(true, callback);
    }

    public void listAccount(boolean needRefreshToken, IAccount.Callback<List<BindAccount>,ErrorCode> callback) {
        mAccount.listAccount(needRefreshToken, callback);
    }

    public void checkLogin(IAccount.Callback<String,ErrorCode> callback) {
        PanLog.d("###checkLogin");
        mAccount.checkLogin(callback);
    }

    public void unbindAccount(String authAccount, String authToken, IAccount.Callback<String,ErrorCode> callback) {
        mAccount.unbindAccount(authAccount, authToken, callback);
    }

    /**
     * Host code forwards its onActivityResult arguments here unchanged. This layer adds only a log
     * line before passing all three values to AccountApiV2.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PanLog.d("###onActivityResult");
        mAccount.onActivityResult(requestCode, resultCode, data);
    }

    public void bindAccount(Activity activity, String authAccount,
                            IAccount.Callback<BindResult, ErrorCode> callback) {
        // Both authToken and code go as null.
        bindAccount(activity, authAccount, null, null, callback);
    }

    public void bindAccount(Activity activity, String authAccount,
                            String code, IAccount.Callback<BindResult, ErrorCode> callback) {
        // The third string fills the code slot, and authToken stays null.
        bindAccount(activity, authAccount, null, code, callback);
    }

    public void bindAccount(Activity activity, String authAccount, String authToken,
                            String code, IAccount.Callback<BindResult, ErrorCode> callback) {
        // Same null-Activity guard as login: the error goes to the callback, if there is one, and
        // the method returns before any request.
        WeakReference<Activity> actRef = new WeakReference<>(activity);
        if (actRef.get() == null) {
            if (callback != null) {
                callback.onError(ErrorCode.builder("C020004"));
            }
            PanLog.d("[bindAccount] activity ref is null");
            return;
        }
        mAccount.bindAccount(activity, authAccount, authToken, code, callback);
    }

    /**
     * synchronized on this instance, so concurrent calls are serialized. The parameter can be any
     * Context despite its name. Without a cached LoginToken it returns an immutable empty list, so
     * this branch never returns null. Otherwise it returns whatever the cached token's getDomains
     * gives.
     */
    public synchronized List<HttpDNS> getHttpDNS(Context activity){
        LoginToken loginToken = Keeper.getTokenCache(activity);

        if ( loginToken != null) {
            return loginToken.getDomains();
        }

        return Collections.emptyList();
    }
}
