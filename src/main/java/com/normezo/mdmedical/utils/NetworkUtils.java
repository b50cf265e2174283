/*
 * Answers questions about connectivity, Bluetooth and location from the platform's system
 * services, treating a missing service or adapter as off. The network checks all go through
 * activeNetwork, so a null ConnectivityManager or no active network makes each of them false; the
 * no-argument isNetworkAvailable uses the application context for callers that have none.
 */
package com.normezo.mdmedical.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.normezo.mdmedical.ECGHealthApp;

/**
 * The state of the phone's network, Bluetooth and location, as the app's checks read it.
 */
public class NetworkUtils {

    /**
     * Null when the connectivity service is unavailable or no network is active; every caller
     * tests for null before reading it.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isNetworkAvailable() {
        return isNetworkConnected(ECGHealthApp.getAppContext());
    }

    public static boolean isConnected(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Both the connection and the type must match, so an active mobile network that is not
        // connected gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isBleEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either GPS or network location is on, so a phone with only network location
        // counts as enabled.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The screen's label from the manifest (the app's name where the screen has none). */
    public static String getLabel(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            // Reads the manifest label through the package manager; if the activity is not found
            // there, the window title stands in.
            return pm.getActivityInfo(activity.getComponentName(), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getTitle().toString();
        }
    }

    /** Sign-in, registration and password reset by phone number: the account service sends SMS codes in every region it serves. */
    public static boolean isPhoneSupported() {
        return true;
    }
}
