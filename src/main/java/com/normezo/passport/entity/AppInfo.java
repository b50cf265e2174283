package com.normezo.passport.entity;

/**
 * The host app as the account servers see it: the package, its version and the app id from the
 * manifest meta-data "hm_app_id". buildParams gives the "source" value sent with requests.
 */
public class AppInfo {
    private String appId;
    private String packageName;
    private String versionName;
    private int versionCode;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * For example "com.normezo.mdmedical:1.0:1".
     */
    public String buildParams() {
        return packageName + ":" + versionName + ":" + versionCode;
    }
}
