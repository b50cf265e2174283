/*
 * Stores the user's LoginInfo under key "ulk" through the shared passport Keeper and keeps an
 * in-memory copy. Both methods are synchronized on the class, so their cache reads and writes
 * never interleave.
 */
package com.normezo.passport.user;

import android.content.Context;

import com.normezo.passport.entity.LoginInfo;

public class Keeper {

    public static final String USER_LOGIN_KEY = "ulk";
    private static volatile LoginInfo mUserLoginCache = null;

    /**
     * 获取用户登录信息
     */
    public static synchronized LoginInfo getLoginInfo(Context context) {

        if (mUserLoginCache == null) {
            // A null read leaves the cache empty, so the next call reads storage again.
            mUserLoginCache = com.normezo.passport.Keeper.readEntity(context, USER_LOGIN_KEY, LoginInfo.class);
        }

        return mUserLoginCache;
    }

    /**
     * 保存用户登录信息
     */
    public static synchronized boolean setLoginInfo(Context context, LoginInfo info) {
        if (info == null) {
            return false;
        }

        boolean r = com.normezo.passport.Keeper.writeEntity(context, USER_LOGIN_KEY, info);
        // The cache changes only after a successful write, so a failed write keeps the previous
        // value.
        if (r) {
            mUserLoginCache = info;
            return true;
        }
        return false;
    }
}
