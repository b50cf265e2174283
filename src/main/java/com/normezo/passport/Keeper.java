/*
 * Stores SDK data as strings in a single SharedPreferences file, turning objects into JSON with
 * Gson. The login token is also kept in a static cache: getTokenCache loads it lazily from the
 * "ti" key, saveToken updates the cache only after the write commits, and clearToken empties both
 * the cache and the stored entry. These three methods are synchronized on the class. compatCheck
 * moves a token stored under the older "login_token" key to the new key.
 */
package com.normezo.passport;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.normezo.passport.entity.CompatEntity;
import com.normezo.passport.entity.LoginToken;

public class Keeper {
    private static final String PREFERENCES_NAME = "hm_id_sdk_android";
    /**
     * Key under which the current login token is stored as JSON.
     */
    public static final String LOGIN_TOKEN = "ti";
    public static final String OLD_LOGIN_TOKEN = "login_token";
    public static final String DOMAIN_MAPPING_KEY = "domain_mapping_key";
    public static final String DOMAIN_DEBUG_MAPPING_KEY = "domain_debug_mapping_key";
    public static final String DOMAIN_KEY = "domain_key";

    /**
     * null means the token has not been loaded yet or was cleared, so the next getTokenCache call
     * reads storage again.
     */
    private static volatile LoginToken mTokenCache;

    /**
     * If nothing is stored or the JSON fails to parse, readEntity returns null, the cache stays
     * null, and every later call reads preferences again.
     */
    public static synchronized LoginToken getTokenCache(Context context) {
        if (mTokenCache == null) {
            mTokenCache = readEntity(context.getApplicationContext(), LOGIN_TOKEN, LoginToken.class);
        }
        return mTokenCache;
    }

    /**
     * For a null token or a failed commit, false is returned and the cache keeps its previous
     * value.
     */
    public static synchronized boolean saveToken(Context context, LoginToken loginToken) {
        if (writeEntity(context, LOGIN_TOKEN, loginToken)) {
            mTokenCache = loginToken;
            return true;
        }
        return false;
    }

    /**
     * The cache is cleared before the removal is committed, so even if the commit fails, the next
     * getTokenCache reads whatever is still stored.
     */
    public static synchronized boolean clearToken(Context context) {
        mTokenCache = null;
        return clearEntity(context, LOGIN_TOKEN);
    }

    /**
     * 检查旧的登陆线索
     */
    static void compatCheck(Context context) {
        // Runs only when the old key holds a non-empty string. If that string does not parse,
        // readEntity returns null and the old entry stays in place.
        if (isEntityExist(context, OLD_LOGIN_TOKEN)) {
            CompatEntity mCompatEntity = Keeper.readEntity(context, OLD_LOGIN_TOKEN, CompatEntity.class);
            if (mCompatEntity != null) {
                // The old key is removed whatever saveToken returns, so a failed save still drops
                // the old entry.
                Keeper.saveToken(context, mCompatEntity.buildLoginToken());
                Keeper.clearEntity(context, OLD_LOGIN_TOKEN);
            }
        }
    }

    /**
     * Returns false without writing for a null object, a null context or an empty key. Any
     * exception during serialising or storing also returns false. commit() writes synchronously
     * and returns whether it succeeded.
     */
    public static <T> boolean writeEntity(Context pContext, String pKey,
                                          T pObject) {
        if (pObject == null || pContext == null || TextUtils.isEmpty(pKey)) {
            return false;
        }

        try {
            String jsonStr = new GsonBuilder().create().toJson(pObject);
            SharedPreferences shared = pContext.getSharedPreferences(
                    PREFERENCES_NAME, Context.MODE_APPEND);
            SharedPreferences.Editor editor = shared.edit();
            editor.putString(pKey, jsonStr);
            return editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null for a missing key, an empty stored string or a parse failure. Throwable is
     * caught, so errors from Gson also end as null.
     */
    public static <T> T readEntity(Context pContext, String pKey,
                                   Class<T> clazz) {
        if (pContext == null || TextUtils.isEmpty(pKey)) {
            return null;
        }

        SharedPreferences shared = pContext.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_APPEND);
        String str = shared.getString(pKey, "");

        if (TextUtils.isEmpty(str)) {
            return null;
        }

        T object = null;
        try {
            object = new GsonBuilder().create().fromJson(str, clazz);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Stores the value as given, with no JSON encoding, and catches no exceptions, unlike
     * writeEntity.
     */
    public static boolean writeString(Context pContext, String pKey,
                                      String value) {
        if (value == null || pContext == null || TextUtils.isEmpty(pKey)) {
            return false;
        }
        SharedPreferences shared = pContext.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(pKey, value);
        return editor.commit();
    }

    /**
     * A missing key gives the empty string; null is returned only for a null context or an empty
     * key.
     */
    public static String readString(Context pContext, String pKey) {
        if (pContext == null || TextUtils.isEmpty(pKey)) {
            return null;
        }

        SharedPreferences shared = pContext.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_APPEND);
        String str = shared.getString(pKey, "");
        return str;
    }

    /**
     * An entry that holds an empty string counts as absent.
     */
    public static boolean isEntityExist(Context pContext, String pKey) {
        if (pContext == null || TextUtils.isEmpty(pKey)) {
            return false;
        }

        SharedPreferences shared = pContext.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_APPEND);
        return !TextUtils.isEmpty(shared.getString(pKey, ""));
    }

    /**
     * Removing a key that is not present still commits.
     */
    public static boolean clearEntity(Context pContext, String pKey) {
        if (pContext == null || TextUtils.isEmpty(pKey)) {
            return false;
        }

        SharedPreferences shared = pContext.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = shared.edit();
        editor.remove(pKey);
        return editor.commit();
    }

    /**
     * Example: domain account.passport.example with DOMAIN_KEY gives
     * account.passport.example:domain_key.
     */
    static String buildKeyForDomainCache(String domain,String key){
        return domain+":"+key;
    }
}
