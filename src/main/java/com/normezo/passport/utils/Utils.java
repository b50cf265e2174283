/*
 * Static helpers the passport code uses for app, device and network data. They read text assets
 * and the third-party login config "tpac.json", build URL-encoded form strings, report the app's
 * package, version, meta-data app id and signing certificate details, and pick a device identifier
 * from the first source that yields one. Failed requests are logged on a background thread with
 * token parameters removed. App info and device info are memoized in static fields on first use,
 * and the server date is shared through a pair of synchronized accessors.
 */
package com.normezo.passport.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.normezo.passport.PanLog;
import com.normezo.passport.entity.AppInfo;
import com.normezo.passport.entity.Device;
import com.normezo.passport.entity.SingInfo;
import com.normezo.passport.entity.TpaConfig;
import com.normezo.passport.net.WebAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;

public class Utils {
    /**
     * Filled on the first getAppInfo call, then returned as is for the life of the process.
     */
    private static AppInfo appInfo;
    /**
     * Filled once by getDeviceCache.
     */
    private static Device device;
    /**
     * Null until setServerDate runs; read and written only through the synchronized accessors.
     */
    private static volatile String serverDate;

    public static String assets2String(Context mContext, String path) throws IOException {
        // A null or empty path fails with IOException before assets are touched.
        // inputStream2String closes the opened stream and returns null if reading fails.
        if (TextUtils.isEmpty(path)) {
            throw new IOException("file name is null");
        }
        AssetManager assetManager = mContext.getResources().getAssets();
        InputStream data = assetManager.open(path);
        return inputStream2String(data);
    }

    public static boolean checkBrowser(Context mContext, String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            PackageManager pm = mContext.getPackageManager();
            // Only whether the lookup succeeds matters. GET_UNINSTALLED_PACKAGES also accepts
            // packages uninstalled with their data kept, and a package that is not found throws,
            // which gives false.
            ApplicationInfo app = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String encodeParameters(Map<String, String> parameters) {
        StringBuilder encodedParams = new StringBuilder();

        try {
            // Keys and values use form encoding, so a space becomes "+". A null key, a null value
            // or a null map throws here, and the method returns null.
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                encodedParams.append('&');
            }
            // Every result ends with "timestamp=<current millis>&", even for an empty map. For
            // example, {a="1 2"} gives "a=1+2&timestamp=<millis>&".
            encodedParams.append("timestamp=").append(System.currentTimeMillis()).append('&');
            return encodedParams.toString();

        } catch (Exception e) {
            PanLog.e(e + "");
            return null;
        }
    }

    public static AppInfo getAppInfo(Context mContext) {
        if (null != appInfo)
            return appInfo;
        try {
            // The object is cached before it is filled, so if a lookup below throws, the partly
            // filled object is returned now and on every later call.
            appInfo = new AppInfo();
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            appInfo.setVersionName(pi.versionName);
            appInfo.setVersionCode(pi.versionCode);
            appInfo.setPackageName(pi.packageName);
            ApplicationInfo applicationInfo = pm.getApplicationInfo(appInfo.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                Bundle bundle = applicationInfo.metaData;
                if (bundle != null) {
                    // The app id comes from manifest meta-data "hm_app_id" and stays null if
                    // absent.
                    appInfo.setAppId(bundle.getString("hm_app_id"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    public static Device getDeviceCache(Context context) {
        if (device == null) {
            // Computed once; later calls return the same Device even if permissions change
            // afterwards.
            device = getDeviceInfo(context);
        }
        return device;
    }

    /**
     * Sets the model from meta-data "hm_device_type", then takes the id from the first non-empty
     * source among IMEI, Wi-Fi MAC and Android ID, returning as soon as one is found. Each source
     * has its own try block, so a failure or a missing permission falls through to the next. If
     * none yields a value, type and id are both "unknown".
     */
    public static Device getDeviceInfo(Context context) {
        Device deviceInfo = new Device();

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                Bundle bundle = applicationInfo.metaData;
                if (bundle != null) {
                    String deviceModel = bundle.getString("hm_device_type");
                    if (!TextUtils.isEmpty(deviceModel)) {
                        deviceInfo.setDeviceModel(deviceModel);
                    }
                }
            }
        } catch (Throwable e) {
            PanLog.e("get device model error");
        }
        //imei
        try {
            String imei = null;
            //检查是否授权
            int permissionState = context.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, context.getPackageName());
            //如果授权了
            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                // The IMEI is read only with READ_PHONE_STATE granted; otherwise imei stays null
                // and the MAC is tried next.
                TelephonyManager telephonyManager = (TelephonyManager) (context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
                imei = telephonyManager.getDeviceId();
            }

            if (!TextUtils.isEmpty(imei)) {
                deviceInfo.setDeviceidType("imei");
                deviceInfo.setDeviceid(imei);
                return deviceInfo;
            }
        } catch (Throwable ignore) {
            PanLog.e("get device imei info error");
        }

        //wifi mac
        try {
            String macAddr = null;
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int permissionState = context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName());
            // Without ACCESS_WIFI_STATE the MAC step is skipped entirely.
            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
                    macAddr = info.getMacAddress();
                }
                if (!TextUtils.isEmpty(macAddr)) {
                    deviceInfo.setDeviceidType("mac");
                    deviceInfo.setDeviceid(macAddr);
                    return deviceInfo;
                }
            }

        } catch (Throwable e) {
            PanLog.e("get device mac error");
        }

        //android id
        try {
            String androids_id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androids_id)) {
                deviceInfo.setDeviceidType("androidid");
                deviceInfo.setDeviceid(androids_id);
                return deviceInfo;
            }
        } catch (Throwable e) {
            PanLog.e("get android id error");
        }
        // Reached only when all three identifiers are empty or unavailable.
        deviceInfo.setDeviceidType("unknown");
        deviceInfo.setDeviceid("unknown");
        return deviceInfo;
    }

    public static String getProvider(String loginname) {
        String provider = null;
        if (TextUtils.isEmpty(loginname)) return provider;
        // Any name containing "@" maps to "normezo", and every other non-empty name maps to
        // "normezo_phone". An empty or null name gives null.
        if (loginname.contains("@")) {
            provider = "normezo";
        } else {
            provider = "normezo_phone";
        }
        return provider;
    }

    /**
     * Returns null until setServerDate has run.
     */
    public static synchronized String getServerDate() {
        return serverDate;
    }

    public static SingInfo getSingInfo(Context mContext) {

        return getSingInfo(mContext, mContext.getPackageName());
    }

    /**
     * Hashes only the first signing certificate with SHA, which is SHA-1, and Base64-encodes the
     * digest; trim removes the line break that Base64.DEFAULT appends. A missing package lands in
     * the catch and returns null, as does an unparsable certificate, where parseSignature returns
     * null and setKeyHash then throws.
     */
    public static SingInfo getSingInfo(Context mContext, String packageName) {
        try {
            String keyHash;
            SingInfo singInfo = null;
            PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature signature = info.signatures[0];
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            singInfo = parseSignature(signature.toByteArray());
            singInfo.setKeyHash(keyHash.trim());
            return singInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Calls android.os.SystemProperties.get(String) by reflection. Any failure other than
     * IllegalArgumentException is swallowed and "" is returned, so a missing property and a failed
     * lookup look the same to callers.
     */
    public static String getSystemProperties(Context context, String key) {
        String ret = "";
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class;
            Method get = SystemProperties.getMethod("get", paramTypes);
            //参数
            Object[] params = new Object[1];
            params[0] = key;
            // get is static, so invoke ignores the class object passed as receiver.
            ret = (String) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {

        }
        return ret;
    }

    public static Map<String, TpaConfig> getTpaConfigs(Context context) throws IOException {
        // Parses the asset as a JSON object whose keys map to TpaConfig values; a missing asset
        // surfaces as IOException from assets2String.
        String json = assets2String(context, "tpac.json");
        return new GsonBuilder().create().fromJson(json, new TypeToken<Map<String, TpaConfig>>() {}.getType());
    }


    /**
     * 将inputStream转换String
     *
     * @param in
     * @return
     */
    public static String inputStream2String(InputStream in) {
        String ret = null;

        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();
            int len = 0;
            // Reads one byte at a time; toString decodes the collected bytes with the platform
            // default charset. After an IOException ret stays null, and both streams are closed
            // either way.
            while ((len = in.read()) != -1) {
                output.write(len);
            }
            ret = output.toString();
        } catch (IOException ignore) {
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignore) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {

                }
            }
        }
        return ret;
    }


    /**
     * 手机的网络是否可用
     *
     * @param context 当前应用程序上下文
     * @return 网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            PanLog.e("isNetworkAvailable --> context is null");
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * check whether the device runs MIUI on Android 4.3 or lower
     *
     * @param context
     * @return
     */
    public static boolean isNoMiui(Context context) {
        try {
            // A failed lookup gives "", so it counts as not MIUI; JELLY_BEAN_MR2 is API level 18.
            String getProp = getSystemProperties(context, "ro.miui.ui.version.name");
            boolean noMiui = TextUtils.isEmpty(getProp);
            boolean checkVersion = android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2;
            return !noMiui && checkVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void parseNetworkError(final VolleyError volleyError, final String url) {
        // The work runs on AsyncTask's shared pool, so the blocking host lookup below does not
        // stall the caller.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse(url);
                    if (volleyError instanceof NoConnectionError) {
                        // the query carries tokens, so it is left out of the log
                        PanLog.e("NoConnectionError uri:" + uri.buildUpon().clearQuery().build());
                        WebAPI.deleteTargetDns(uri.getHost());
                    }
                    // Rebuilds the URL keeping every query parameter except login_token and
                    // app_token, so a query "?a=1&login_token=x" is logged as "?a=1". A repeated
                    // key keeps only its first value.
                    Uri.Builder builder = uri.buildUpon().clearQuery();
                    Set<String> queryParameterNames = uri.getQueryParameterNames();
                    if (queryParameterNames != null) {
                        for (String key : queryParameterNames) {
                            if (!TextUtils.equals("login_token", key) && !TextUtils.equals("app_token", key)) {
                                builder.appendQueryParameter(key, uri.getQueryParameter(key));
                            }
                        }
                    }

                    // If the host cannot be resolved this throws, the catch prints the trace, and
                    // neither the response nor the URL is logged.
                    String ip = InetAddress.getByName(uri.getHost()).getHostAddress();

                    NetworkResponse networkResponse = volleyError.networkResponse;

                    if (networkResponse != null) {
                        // The body is decoded with the charset named in the response headers. The
                        // headers go through encodeParameters, so that part of the log line also
                        // ends with a timestamp entry.
                        String parsed = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                        PanLog.e("DebugInfo IP:" + ip + "statusCode:" + networkResponse.statusCode
                                + "Header:" + Utils.encodeParameters(networkResponse.headers) + " Body:" + parsed);
                    }

                    PanLog.e("uri:" + builder.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static SingInfo parseSignature(byte[] signature) {

        try {
            // Builds SingInfo from the certificate's algorithm name, public key text, decimal
            // serial number and subject DN; an unparsable certificate gives null.
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(new ByteArrayInputStream(signature));
            String pubKey = cert.getPublicKey().toString();
            String signNumber = cert.getSerialNumber().toString();
            SingInfo singInfo = new SingInfo();
            singInfo.setSignName(cert.getSigAlgName());
            singInfo.setPubKey(pubKey);
            singInfo.setSignNumber(signNumber);
            singInfo.setSubjectDN(cert.getSubjectDN().toString());
            return singInfo;
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static synchronized void setServerDate(String date) {
        // Replaces the value read by getServerDate; null is accepted.
        serverDate = date;
    }


    /**
     * normezo_phone passes with just a third-party name. Other types need a name and a non-empty
     * scope, or type "line". After that, xiaomi also needs a redirect URL, and xiaomi, wechat,
     * google and line need an app id.
     */
    public static boolean verifyParamByTpac(String login_type, TpaConfig tpaConfig) {

        // A null tpaConfig fails every branch and returns false.
        if (tpaConfig != null && !TextUtils.isEmpty(tpaConfig.getThirdName()) && TextUtils.equals(login_type, "normezo_phone")) {
            return true;
        }

        if ((tpaConfig != null && !TextUtils.isEmpty(tpaConfig.getThirdName()) && tpaConfig.getScope() != null && tpaConfig.getScope().size() > 0)
                || (tpaConfig != null && TextUtils.equals(login_type, "line"))) {
            // Example: type "wechat" with third name "w", scope ["s"] and an empty app id passes
            // the test above but fails the app id check. Type "line" reaches these checks even
            // with no scope.
            if (TextUtils.isEmpty(tpaConfig.getRedirectUrl()) && TextUtils.equals(login_type, "xiaomi")) return false;
            if (TextUtils.isEmpty(tpaConfig.getAppId())
                    && (TextUtils.equals(login_type, "xiaomi") || TextUtils.equals(login_type, "wechat")
                    || TextUtils.equals(login_type, "google") || TextUtils.equals(login_type, "line")))
                return false;
            return true;
        }
        return false;
    }
}
