/*
 * Stores the app's persistent key-value settings in one private SharedPreferences file named
 * "keeper". Static getter/setter pairs cover the signed-in user, the bound device, per-device
 * signal settings, sync times, legal-document versions, app-upgrade state and measurement times.
 * init must run first, because the accessors read the static prefs field it fills. Getters pass a
 * fallback for absent keys. Most setters go through small put helpers that each open an editor and
 * call apply, so a value is readable at once while the disk write finishes later.
 */
package com.normezo.mdmedical.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.normezo.mdmedical.models.UrlVersion;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.GsonHelper;

public class Keeper2 {

    private static final String KEY_ACT_LAST_SYNC_ACTIVITY_TIME = "KEY_ACT_LAST_SYNC_ACTIVITY_TIME";
    private static final String KEY_PPG_LAST_SYNC_ACTIVITY_TIME = "KEY_PPG_LAST_SYNC_ACTIVITY_TIME";
    private static final String KEY_ECG_LAST_SYNC_ACTIVITY_TIME = "KEY_ECG_LAST_SYNC_ACTIVITY_TIME";

    private static final String KEY_USER_LOGIN_NAME = "KEY_USER_LOGIN_NAME";
    private static final String KEY_USER_ID = "KEY_USER_ID";
    private static final String KEY_USER_PROFILE = "KEY_USER_PROFILE";
    private static final String KEY_USER_SETTING = "KEY_USER_SETTING";
    private static final String KEY_FIRST_OPEN = "KEY_FIRST_OPEN";
    private static final String KEY_LANGUAGE = "KEY_LANGUAGE";
    private static final String KEY_FIRST_UPGRADE = "KEY_FIRST_UPGRADE";
    private static final String KEY_LAST_SELECT_AREA = "KEY_LAST_SELECT_AREA";
    private static final String KEY_LAST_LOGIN_THIRD_PARTY = "KEY_LAST_LOGIN_THIRD_PARTY";
    private static final String KEY_NEED_NOTICE = "KEY_NEED_NOTICE";
    private static final String KEY_TO_SHOW_PRIVACY_VERSION = "KEY_TO_SHOW_PRIVACY_VERSION";
    private static final String KEY_TO_SHOW_AGREEMENT_VERSION = "KEY_TO_SHOW_AGREEMENT_VERSION";

    private static final String BOUND_DEVICES = "BOUND_DEVICES";
    private static final String BOUND_DEVICES_NAME = "BOUND_DEVICES_NAME";
    private static final String BOUND_DEVICES_TIME = "BOUND_DEVICES_TIME";

    private static final String AUTH_KEY = "AUTH_KEY";
    private static final String KEY_FIRMWARE_VERSION = "KEY_FIRMWARE_VERSION";
    private static final String KEY_MAIN_DEVICE_ID = "KEY_MAIN_DEVICE_ID";

    private static final String KEY_STEPS = "KEY_STEPS";

    private static final String KEY_MEASURE_FILE_TIME = "KEY_MEASURE_FILE_TIME";
    private static final String KEY_MEASURE_DIR_TIME = "KEY_MEASURE_DIR_TIME";
    private static final String KEY_MEASURE_DATA_DURATION = "KEY_MEASURE_DATA_DURATION";
    private static final String KEY_MEASURE_START_TIME = "KEY_MEASURE_START_TIME";


    /**
     * Null until init runs, and the accessors dereference it without a check, so calling one
     * earlier throws a NullPointerException. Because it is static, all callers in the process
     * share it.
     */
    private static SharedPreferences prefs;

    /**
     * Opens the private "keeper" file. A second call only replaces the reference: Android returns
     * the same SharedPreferences object for the same file name within one process, so repeated
     * calls leave the stored state unchanged.
     */
    public static void init(Context context) {
        prefs = context.getSharedPreferences("keeper", Context.MODE_PRIVATE);
    }



    // 主设备id
    public static String getMainDeviceId() {
        return prefs.getString(KEY_MAIN_DEVICE_ID, "");
    }
    public static void setMainDeviceId(String deviceId) {
        putString(KEY_MAIN_DEVICE_ID, deviceId);
    }


    public static String getBoundDevices() {
        return prefs.getString(BOUND_DEVICES, "");
    }
    public static void setBoundDevices(String devices) {
        putString(BOUND_DEVICES, devices);
    }

    // 绑定设备名
    public static String getBoundDevicesName() {
        // The default applies only while the key is absent. resetUserData stores an empty string
        // here, so after a reset this returns "" rather than the default name.
        return prefs.getString(BOUND_DEVICES_NAME, "秦岭");
    }
    public static void setBoundDevicesName(String name) {
        putString(BOUND_DEVICES_NAME, name);
    }

    // 绑定设备时间
    public static long getBoundDevicesTime() {
        // Returns 0 when nothing has been stored, and resetUserData writes 0 back.
        return prefs.getLong(BOUND_DEVICES_TIME, 0);
    }
    public static void setBoundDevicesTime(long time) {
        putLong(BOUND_DEVICES_TIME, time);
    }

    // 设备连接key
    public static String getAuthKey() {
        return prefs.getString(AUTH_KEY, "");
    }
    public static void setAuthKey(String authKey) {
        putString(AUTH_KEY, authKey);
    }

    // 固件版本号
    public static String getFirmwareVersion() {
        return prefs.getString(KEY_FIRMWARE_VERSION, "");
    }
    public static void setFirmwareVersion(String version) {
        putString(KEY_FIRMWARE_VERSION, version);
    }

    // 以下参数按设备保存，key 以设备 id 为前缀
    public static float getSpeedFactor(String deviceId) {
        // Keys are built by prefixing the device id, so id "D7" reads "D7speedF". A null id
        // concatenates to "nullspeedF", so all null-id calls share one slot. A device with nothing
        // saved gets 25.0.
        return prefs.getFloat(deviceId + "speedF", 25.0F);
    }
    /**
     * Writes through its own editor because there is no float put helper; apply gives the same
     * immediate in-memory update as the helpers.
     */
    public static void setSpeedFactor(float factor, String deviceId) {
        SharedPreferences.Editor e = prefs.edit();
        e.putFloat(deviceId + "speedF", factor);
        e.apply();
    }
    /**
     * Defaults for a device with nothing stored: gain 10, low 67, high 4000, filter on. Nothing
     * here enforces that low stays below high.
     */
    public static int getGain(String deviceId) {
        return prefs.getInt(deviceId + "rate", 10);
    }
    /**
     * Stored under the id-prefixed suffix "rate", which getGain reads. Both methods must keep the
     * same suffix, or reads fall back to the default.
     */
    public static void setGain(int gain, String deviceId) {
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(deviceId + "rate", gain);
        e.apply();
    }
    public static int getLowFreq(String deviceId) {
        return prefs.getInt(deviceId + "LOW_FREQ", 67);
    }
    public static void setLowFreq(int freq, String deviceId) {
        putInt(deviceId + "LOW_FREQ", freq);
    }
    public static int getHighFreq(String deviceId) {
        return prefs.getInt(deviceId + "HIGH_FREQ", 4000);
    }
    public static void setHighFreq(int freq, String deviceId) {
        putInt(deviceId + "HIGH_FREQ", freq);
    }
    public static boolean getFilter(String deviceId) {
        return prefs.getBoolean(deviceId + "FILTER", true);
    }
    public static void setFilter(boolean filter, String deviceId) {
        putBoolean(deviceId + "FILTER", filter);
    }


    public static boolean getChest() {
        // Unlike the settings above, this flag uses a fixed key with no device prefix, so one
        // value covers every device.
        return prefs.getBoolean("CHEST", false);
    }
    public static void setChest(boolean chest) {
        putBoolean("CHEST", chest);
    }

    public static String getUserId() {
        return prefs.getString(KEY_USER_ID, "");
    }
    public static void setUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    public static String getUserLoginName() {
        return prefs.getString(KEY_USER_LOGIN_NAME, "");
    }
    public static void setUserLoginName(String loginUserId) {
        putString(KEY_USER_LOGIN_NAME, loginUserId);
    }

    public static String getUserProfile() {
        return prefs.getString(KEY_USER_PROFILE, "");
    }
    public static void setUserProfile(String profile) {
        putString(KEY_USER_PROFILE, profile);
    }

    public static String getUserSetting() {
        return prefs.getString(KEY_USER_SETTING, "");
    }
    public static void setUserSetting(String setting) {
        putString(KEY_USER_SETTING, setting);
    }

    /**
     * Defaults to true, so a fresh install reads as a first open until setFirstOpen(false) is
     * stored.
     */
    public static boolean isFirstOpen() {
        return prefs.getBoolean(KEY_FIRST_OPEN, true);
    }
    public static void setFirstOpen(boolean firstOpen) {
        putBoolean(KEY_FIRST_OPEN, firstOpen);
    }

    /**
     * The fallback is recomputed on each call, so two reads with nothing stored can differ. A
     * clock value ending in 12345 gives 2345, and one ending in 99999 gives 9999.
     */
    public static long getSteps() {
        // 未保存时默认取当前毫秒值 % 10000
        return  prefs.getLong(KEY_STEPS, System.currentTimeMillis() % 10000);
    }

    public static String getLanguage() {
        return prefs.getString(KEY_LANGUAGE, "");
    }
    public static void setLanguage(String language) {
        putString(KEY_LANGUAGE, language);
    }

    /**
     * Defaults to false, the opposite of isFirstOpen, so a first upgrade is reported only after
     * setFirstUpgrade(true).
     */
    public static boolean isFirstUpgrade() {
        return prefs.getBoolean(KEY_FIRST_UPGRADE, false);
    }

    public static void setFirstUpgrade(boolean isFirst) {
        putBoolean(KEY_FIRST_UPGRADE, isFirst);
    }


    /**
     * The three last-sync times (activity, PPG, ECG) live under separate keys and each returns 0
     * until first set, so moving one never changes another.
     */
    public static long getActLastSyncTime() {
        return prefs.getLong(KEY_ACT_LAST_SYNC_ACTIVITY_TIME, 0L);
    }
    public static void setActLastSyncTime(long time) {
        putLong(KEY_ACT_LAST_SYNC_ACTIVITY_TIME, time);
    }

    public static long getPpgLastSyncTime() {
        return prefs.getLong(KEY_PPG_LAST_SYNC_ACTIVITY_TIME, 0L);
    }
    public static void setPpgLastSyncTime(long time) {
        putLong(KEY_PPG_LAST_SYNC_ACTIVITY_TIME, time);
    }

    public static long getEcgLastSyncTime() {
        return prefs.getLong(KEY_ECG_LAST_SYNC_ACTIVITY_TIME, 0L);
    }
    public static void setEcgLastSyncTime(long time) {
        putLong(KEY_ECG_LAST_SYNC_ACTIVITY_TIME, time);
    }

    public static void setLastSelectArea(String regionCode) {
        // Logs the incoming code before saving it, so the debug log records every area change,
        // including null or empty codes.
        AppLogger.logDebug("Keeper", "setLastSelectArea:" + regionCode);
        putString(KEY_LAST_SELECT_AREA, regionCode);
    }
    public static String getLastSelectArea() {
        return prefs.getString(KEY_LAST_SELECT_AREA, "");
    }

    public static void setLastLoginThirdParty(String thirdPartyLoginToken) {
        putString(KEY_LAST_LOGIN_THIRD_PARTY, thirdPartyLoginToken);
    }
    public static String getLastLoginThirdParty() {
        return prefs.getString(KEY_LAST_LOGIN_THIRD_PARTY, "");
    }

    public static void setNeedNotice(boolean needNotice) {
        putBoolean(KEY_NEED_NOTICE, needNotice);
    }
    public static boolean isNeedNotice() {
        return prefs.getBoolean(KEY_NEED_NOTICE, false);
    }

    /**
     * A null info is ignored, and only a metaValue of "privacy" or "agreement" is stored; any
     * other value returns without writing. The whole object is saved as Gson JSON under the
     * matching key, so getUrlVersion can rebuild it.
     */
    public static void saveUrlVersion(UrlVersion info) {
        if (info == null) {
            return;
        }
        String key;
        if (info.metaValue.equals("privacy")) {
            key = KEY_TO_SHOW_PRIVACY_VERSION;
        } else if (info.metaValue.equals("agreement")) {
            key = KEY_TO_SHOW_AGREEMENT_VERSION;
        } else {
            return;
        }

        String json = GsonHelper.getInstance().getGson().toJson(info);
        putString(key, json);
    }

    /**
     * Picks the key using the same two type strings that saveUrlVersion checks, then parses the
     * stored JSON back into a UrlVersion with the shared Gson instance.
     */
    public static UrlVersion getUrlVersion(String type) {
        String key = "";
        if ("privacy".equals(type)) {
            key = KEY_TO_SHOW_PRIVACY_VERSION;
        } else if ("agreement".equals(type)) {
            key = KEY_TO_SHOW_AGREEMENT_VERSION;
        }

        String json = prefs.getString(key, "");
        // Covers both a key that was never written (fallback "") and one cleared by
        // clearPrivacyVersions, returning null in either case.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return GsonHelper.getInstance().getGson().fromJson(json, UrlVersion.class);
    }

    /**
     * Writes empty strings instead of removing the keys. getUrlVersion treats empty as absent, so
     * both versions read back as null afterwards.
     */
    public static void clearPrivacyVersions() {
        putString(KEY_TO_SHOW_PRIVACY_VERSION, "");
        putString(KEY_TO_SHOW_AGREEMENT_VERSION, "");
    }

    /**
     * Each helper commits a single key with apply. The in-memory value changes before the helper
     * returns, the disk write runs in the background, and apply reports no write failure to the
     * caller.
     */
    private static void putLong(String key, long value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(key, value);
        e.apply();
    }
    private static void putString(String key, String value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key, value);
        e.apply();
    }
    private static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(key, value);
        e.apply();
    }
    private static void putInt(String key, int value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(key, value);
        e.apply();
    }

    // 清除绑定设备相关信息
    public static void resetUserData() {

        // Clears only the binding fields; the user id, profile, sync times and per-device gain,
        // frequency and filter values are kept. Each setter applies on its own, so the six writes
        // are not one atomic edit.
        Keeper2.setBoundDevices("");
        Keeper2.setBoundDevicesName("");
        Keeper2.setBoundDevicesTime(0);
        Keeper2.setMainDeviceId("");
        Keeper2.setAuthKey("");
        Keeper2.setFirmwareVersion("");
    }

    public static String getApkDownloadPath() {
        return prefs.getString("apk_download_path", "");
    }

    public static void setApkDownloadPath(String apkDownloadPath) {
        putString("apk_download_path", apkDownloadPath);
    }

    /**
     * Stores the four fields with four separate apply calls rather than one atomic edit.
     */
    public static void saveApkVersion(int apkVersion, String apkUrl, String changeInfo, String apkVersionName) {
        putInt("apk_version_code", apkVersion);
        putString("apk_upgrade_url", apkUrl);
        putString("apk_upgrade_change_log", changeInfo);
        putString("apk_version_name", apkVersionName);
    }

    public static int getApkVersionCode() {
        // Returns -1 when no upgrade info has been saved yet.
        return prefs.getInt("apk_version_code", -1);
    }
    public static String getApkVersionName() {
        return prefs.getString("apk_version_name", "");
    }

    public static String getApkUpgradeUrl() {
        return prefs.getString("apk_upgrade_url", "");
    }

    public static String getApkUpgradeChangeLog() {
        return prefs.getString("apk_upgrade_change_log", "");
    }

    public static long getDownloadIdRef() {
        // Returns -1 when no download id is stored.
        return prefs.getLong("DOWNLOAD_ID_REF", -1);
    }

    public static void setDownloadIdRef(long refId) {
        putLong("DOWNLOAD_ID_REF", refId);
    }

    public static void setUpgradeDialogShowing(boolean show) {
        // The key is spelled "upgrade_dilog_showing" both here and in isUpgradeDialogShowing. The
        // two must match for the flag to round-trip.
        putBoolean("upgrade_dilog_showing", show);
    }

    /** Set when the main screen opens; the upgrade prompt's exit request is an intent extra. */
    public static void setExitFlag(boolean exit) {
        putBoolean("exit_flag", exit);
    }

    public static boolean isUpgradeDialogShowing() {
        return prefs.getBoolean("upgrade_dilog_showing", false);
    }

    public static long getShowNormalUpgradeDialogTime() {
        // Returns -1 until setShowNormalUpgradeDialogTime stores a value.
        return prefs.getLong("show_normal_upgrade_dialog_time", -1);
    }

    public static void setShowNormalUpgradeDialogTime(long time) {
        putLong("show_normal_upgrade_dialog_time", time);
    }

    public static void setMeasureFileTime(long time) {
        putLong(KEY_MEASURE_FILE_TIME, time);
    }

    public static long getMeasureFileTime() {
        // The four measurement values follow one pattern: independent long keys, each 0 until set.
        return prefs.getLong(KEY_MEASURE_FILE_TIME, 0);
    }

    public static void setMeasureDirTime(long time) {
        putLong(KEY_MEASURE_DIR_TIME, time);
    }

    public static long getMeasureDirTime() {
        return prefs.getLong(KEY_MEASURE_DIR_TIME, 0);
    }

    public static void setMeasureDataDuration(long time) {
        putLong(KEY_MEASURE_DATA_DURATION, time);
    }

    public static long getMeasureDataDuration() {
        return prefs.getLong(KEY_MEASURE_DATA_DURATION, 0);
    }

    public static void setMeasureStartTime(long time) {
        putLong(KEY_MEASURE_START_TIME, time);
    }

    public static long getMeasureStartTime() {
        return prefs.getLong(KEY_MEASURE_START_TIME, 0);
    }

    public static String getDefaultUser() {
        // Reads a literal key that none of the constants above define, and returns "" when it is
        // absent.
        return prefs.getString("KEY_DEFAULT_USER", "");
    }
}
