/*
 * Activity base that forwards permission results to the onPermissionResult hook, which does
 * nothing unless overridden. It holds the storage-write and camera permission list used for
 * requests.
 */
package com.normezo.mdmedical.ui;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

public abstract class BasePermissionActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private final String tag = getClass().getSimpleName();
    protected final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    protected void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only request code 201 reaches the hook; results for any other code are dropped.
            case 201:
                onPermissionResult(requestCode, permissions, grantResults);
                break;
            default:
                break;
        }

    }
}
