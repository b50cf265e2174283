/*
 * Checks and requests Android runtime permissions through the support library.
 * getPermissionsToRequest builds the list that both request methods rely on, and only those
 * entries go to the system dialog. The dialog's answer arrives later in the activity's
 * permission-result callback, tagged with the given request code. Below API 23 no runtime request
 * is made: checkAndRequestPermissions reports success without asking, and hasPermission falls back
 * to the PackageManager.
 */
package com.normezo.mdmedical.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {


    /**
     * Returns true only when nothing needs asking. Otherwise it starts the request and returns
     * false, so the caller should wait for the result callback.
     */
    public static boolean checkAndRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        boolean hasAllPermission = isPreMarshmallow() || getPermissionsToRequest(activity,permissions).isEmpty();
        if (!hasAllPermission) {
            requestPermissions(activity, permissions, requestCode);
        }
        return hasAllPermission;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if(isPreMarshmallow()) return;

        // Callers may pass the full array; entries that need no request are dropped so the dialog
        // asks only for the rest.
        List<String> permissionsToRequest = getPermissionsToRequest(activity, permissions);
        if (permissionsToRequest != null && permissionsToRequest.size() > 0) {
                 ActivityCompat.requestPermissions(activity,permissionsToRequest.toArray(new String[permissionsToRequest.size()]),requestCode);
        }
    }

    public static List<String> getPermissionsToRequest(Activity activity, String[] permissions) {
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            // A permission is listed when it is not granted, or when the system says a rationale
            // should be shown. An empty array yields an empty list.
            boolean denied = android.support.v4.content.ContextCompat.checkSelfPermission(activity, permission)!= PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (denied) {
                permissionsToRequest.add(permission);
            }
        }
        return permissionsToRequest;
    }

    public static boolean isPreMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static boolean hasPermission(Context context, String permission) {
        // On older versions permissions are granted at install, so the package's grant state is
        // queried instead of the runtime check.
        if (isPreMarshmallow())
            return checkPackagePermission(context.getApplicationContext(), permission);
        else
            return android.support.v4.content.ContextCompat.checkSelfPermission(context.getApplicationContext(),permission)
                    == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean checkPackagePermission(Context context, String permission) {
        boolean hasPermission = false;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                // Any exception from the PackageManager, like a missing PackageManager, leaves the
                // result false.
                int v = pm.checkPermission(permission, context.getPackageName());
                if (v == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                }
            } catch (Exception exception) {
            }
        }

        return hasPermission;
    }

}
