/*
 * Declares phone-account operations on top of IAuthService: registration, password and user-name
 * changes, and reading stored login info. Operations that reach a service take an
 * IAccount.Callback typed with the success value, LoginInfo or String, and ErrorCode.
 */
package com.normezo.passport.user;

import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.entity.LoginInfo;

public interface IPhoneService extends IAuthService {

    /**
     * @param code   国家/地区
     * @param source 注册来源
     */
    void registrations(String phone, String email, String pwd, String code, String nickname, String countryCode, String[] tags, String userName, String gender, String timezone, String source, IAccount.Callback<LoginInfo, ErrorCode> call);

    /**
     * Same registration as the overload above, without the registration source argument.
     */
    void registrations(String phone, String email, String pwd, String code, String nickname, String countryCode, String[] tags, String userName, String gender, String timezone, IAccount.Callback<LoginInfo, ErrorCode> call);

    /**
     * @param code 国家/地区
     */
    void changePassword(String phone, String code, String password, String vCode, IAccount.Callback<String, ErrorCode> call);

    /**
     * Changes the password by giving the old one instead of a verification code.
     */
    void changePassword(String phone, String oldPassword, String newPassword, IAccount.Callback<String, ErrorCode> call);


    /**
     * @param countryCode 国家代码
     */
    void changeUserName(String phone, String countryCode, String password, String vCode, String userName, IAccount.Callback<String, ErrorCode> call);

    /**
     * Overload that also carries an email and a registration source.
     */
    void changeUserName(String phone, String countryCode, String password, String vCode, String userName, String email, String source, IAccount.Callback<String, ErrorCode> call);

    @Deprecated
    String getLastLoginPhone();

    LoginInfo getCurrentLoginInfo();

    /**
     * 获取已登录账号信息
     */
    LoginInfo getLoginInfo();

    @Deprecated
    LoginInfo getLoginInfo(String phone);


}
