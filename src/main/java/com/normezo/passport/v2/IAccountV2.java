package com.normezo.passport.v2;

import android.app.Activity;

import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.entity.LoginToken;

/**
 * Adds login through a third-party provider to IAccount. Results are reported through the
 * callback, and provider must name a supported channel.
 */
public interface IAccountV2 extends IAccount {

    /**
     * 二类账号登录
     *
     * @param activity    承载登录的Activity
     * @param provider    (第三方 不能为空) 小米帐号渠道名为xiaomi、微信帐号为wechat
     * @param countryCode 第三方国家ISO编码
     **/
    void login(Activity activity, String provider, String countryCode, Callback<LoginToken, ErrorCode> callback);

    /**
     * 二类账号登录
     *
     * @param activity    承载登录的Activity
     * @param provider    (第三方 不能为空) 小米帐号渠道名为xiaomi、微信帐号为wechat
     * @param countryCode 第三方国家ISO编码
     **/
    void login(Activity activity, String provider, String countryCode, boolean isAutoRegister, Callback<LoginToken, ErrorCode> callback);
}
