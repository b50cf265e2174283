/*
 * Opens the system location-source settings screen for a result, so the activity's
 * onActivityResult receives requestCode when the user comes back.
 */
package com.normezo.mdmedical.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

public class LocationSettingsUtils {

    public static void startLocationSettings(FragmentActivity fragment, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // If no activity handles the settings action, the exception is swallowed and nothing
            // opens.
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
        }
    }
}
