/*
 * Checks whether the phone is ready for a Bluetooth LE bind and turns a failing status into a
 * dialog. checkBleEnvironment runs ordered checks and returns the first failing BleEnvStatus, or
 * OK. The caller passes that status to showEnvDialog, which picks the dialog style and looks up
 * its title and message through getEnvErrorTitle and getEnvErrorMessage. The dialog buttons either
 * dismiss, start a system request to enable Bluetooth or location, or report back through
 * PositiveCallback. isBinding switches the network and Bluetooth cases to a variant with a
 * skip-bind choice.
 */
package com.normezo.mdmedical.ui.bind;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.customization.dialog.MessageDialog;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.LocationSettingsUtils;
import com.normezo.mdmedical.utils.NetworkUtils;
import com.normezo.mdmedical.utils.PermissionUtils;

public class BleBindHelper {

  private static final String TAG = "a";



  /**
   * isBinding changes the title only for NO_NETWORK and NOT_OPEN_BLE; the three system-level
   * statuses share one title.
   */
  public static String getEnvErrorTitle(FragmentActivity compatActivity, BleEnvStatus status,
      boolean isBinding) {
    int idRes;

    switch (status) {
      case NO_NETWORK: {
        return compatActivity.getString(isBinding ? R.string.band_network_bind_failed_title :
            R.string.band_network_failed_title);
      }

      case LOW_SYSTEM_4_3:
      case EQUAL_SYSTEM_4_3:
      case NOT_SUPPORT_BLE4: {
        idRes = R.string.band_system_failed_title;
        break;
      }

      case NOT_OPEN_BLE: {
        return compatActivity.getString(isBinding ? R.string
            .band_ble_bind_failed_title : R.string.band_ble_failed_title);
      }

      case NO_GPS: {
        idRes = R.string.band_gps_failed_title;
        break;
      }

      // Reached for OK, which has no title resource, so a fixed literal is returned instead.
      default: {
        return "\u7ed1\u5b9a\u5931\u8d25";
      }
    }

    return compatActivity.getString(idRes);
  }


  /**
   * Unlike the title, isBinding matters here only for NOT_OPEN_BLE; NO_NETWORK always gets the
   * same message.
   */
  public static String getEnvErrorMessage(FragmentActivity compatActivity,
      BleEnvStatus status, boolean isBinding) {
    int idRes = -1;
    switch (status) {
      case NO_NETWORK: {
        idRes = R.string.band_network_failed_message;
        break;
      }

      case LOW_SYSTEM_4_3:
      case EQUAL_SYSTEM_4_3:
      case NOT_SUPPORT_BLE4: {
        idRes = R.string.band_system_failed_message;
        break;
      }

      case NOT_OPEN_BLE: {
        return compatActivity.getString(isBinding ? R.string
            .band_ble_bind_failed_message : R.string.band_ble_failed_message);
      }

      case NO_GPS: {
        idRes = R.string.band_gps_failed_message;
        break;
      }
    }

    // The -1 sentinel covers OK, which matches no case, so OK yields an empty string rather than a
    // failed resource lookup.
    return idRes == -1 ? "" : compatActivity.getString(idRes);
  }


  /**
   * Checks run in a fixed order and the first failure wins. Example: on API 23 or higher, with a
   * network and Bluetooth on but location off, the result is NO_GPS; with the network also down it
   * is NO_NETWORK, because that check comes first. Passing checkSystem as false skips the hardware
   * and OS version checks.
   */
  public static BleEnvStatus checkBleEnvironment(Context context, boolean checkSystem) {
    if (checkSystem) {
      PackageManager pm = context.getPackageManager();

      //判断蓝牙功能
      if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        // The device lacks the BLE hardware feature; no later check matters.
        String error = "NOT_SUPPORT_BLE4";
        AppLogger.logInfo(TAG, error);
        return BleEnvStatus.NOT_SUPPORT_BLE4;
      }
      //系统版本号低于4.3
      else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        // JELLY_BEAN_MR2 is API 18 (Android 4.3), the first release with the platform BLE API.
        String error = "LOW_SYSTEM_4_3";
        AppLogger.logInfo(TAG, error);
        return BleEnvStatus.LOW_SYSTEM_4_3;
      }
      //系统版本号为4.3
      else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
        // Exactly API 18 gets its own status, although the dialogs treat it the same as the lower
        // versions.
        String error = "EQUAL_SYSTEM_4_3";
        AppLogger.logInfo(TAG, error);
        return BleEnvStatus.EQUAL_SYSTEM_4_3;
      }
    }

    if (!NetworkUtils.isNetworkConnected(context)) {
      AppLogger.logInfo(TAG, "Network dis");
      return BleEnvStatus.NO_NETWORK;
    }

    //如果没打开蓝牙
    if (!NetworkUtils.isBleEnabled()) {
      String error = "NOT_OPEN_BLE";
      AppLogger.logInfo(TAG, error);
      return BleEnvStatus.NOT_OPEN_BLE;
    }

    // From API 23 (M), BLE scanning needs location enabled and the fine location permission, so
    // either one missing reports NO_GPS.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        (!NetworkUtils.isGpsEnabled(context) || !PermissionUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION"))) {
      String error = "NOT_GPS";
      AppLogger.logInfo(TAG, error);
      return BleEnvStatus.NO_GPS;
    }

    AppLogger.logDebug(TAG, "BleEnv is enable");
    return BleEnvStatus.OK;
  }


  /**
   * OK and any other unlisted status show nothing. The callback is used only by the binding
   * variants of the network and Bluetooth dialogs.
   */
  public static void showEnvDialog(final FragmentActivity compatActivity,
      BleEnvStatus status, boolean isBinding, PositiveCallback callback) {

    switch (status) {
      // With isBinding false this case has no break and falls through to the plain error dialog
      // below.
      case NO_NETWORK: {
        if (isBinding) {
          showNetworkDialog(compatActivity, getEnvErrorTitle(compatActivity, status,
              isBinding), getEnvErrorMessage(compatActivity, status, isBinding), callback);
          break;
        }
      }

      case NOT_SUPPORT_BLE4:
      case LOW_SYSTEM_4_3:
      case EQUAL_SYSTEM_4_3: {
        showErrorDialog(compatActivity, getEnvErrorTitle(compatActivity, status,
            isBinding), getEnvErrorMessage(compatActivity, status, isBinding));
        break;
      }

      case NOT_OPEN_BLE: {
        // While binding, the dialog offers skip or retry; retry asks the system to enable
        // Bluetooth rather than calling the callback.
        if (isBinding) {
          showBleSkipDialog(compatActivity, getEnvErrorTitle(compatActivity, status,
              isBinding), getEnvErrorMessage(compatActivity, status, isBinding), callback);
          break;
        }

        showBleDialog(compatActivity, getEnvErrorTitle(compatActivity, status,
            isBinding), getEnvErrorMessage(compatActivity, status, isBinding));
        break;
      }

      // One button, which leads to the location permission request or to location settings in
      // onOpenLocationClick.
      case NO_GPS: {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder();
        builder.setTitle(getEnvErrorTitle(compatActivity, status, isBinding));
        builder.setMessage(getEnvErrorMessage(compatActivity, status, isBinding));
        builder.setNeutralButton(compatActivity.getString(R.string.open_ble),
            (dialog, v) -> onOpenLocationClick(compatActivity, dialog, v));
        MessageDialog dialog = builder.build();
        dialog.show(compatActivity.getSupportFragmentManager(), "gps");
        break;
      }

      default: {
        break;
      }
    }
  }

  /**
   * Not cancelable, so the single got-it button is the only way to close it.
   */
  private static void showErrorDialog(final FragmentActivity compatActivity, String title, String message) {
    MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder();
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setNeutralButton(compatActivity.getString(R.string.got_it),
        (dialog, v) -> onGotItClick(dialog, v));
    MessageDialog dialog = builder.build();
    dialog.show(compatActivity.getSupportFragmentManager(), "err");
  }

  /**
   * Skip reports onPositive(false) and retry reports onPositive(true); the dialog is dismissed
   * before either call.
   */
  private static void showNetworkDialog(final FragmentActivity compatActivity,
                                        String title, String message,
                                        PositiveCallback callback) {
    MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder();
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setNegativeButton(compatActivity.getString(R.string.skip_bind),
        (dialog, v) -> onNetworkSkipClick(callback, dialog, v));
    builder.setPositiveButton(compatActivity.getString(R.string.retry),
        (dialog, v) -> onRetryClick(callback, dialog, v));
    builder.setCancelable(false);
    MessageDialog dialog = builder.build();
    dialog.show(compatActivity.getSupportFragmentManager(), "net");
  }

  private static void showBleSkipDialog(final FragmentActivity compatActivity,
                                        String title, String message,
                                        final PositiveCallback callback) {
    MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder();
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setNegativeButton(compatActivity.getString(R.string.skip_bind),
        (dialog, v) -> onBleSkipClick(callback, dialog, v));

    builder.setPositiveButton(compatActivity.getString(R.string.retry),
        (dialog, v) -> onBleRetryClick(compatActivity, dialog, v));
    MessageDialog dialog = builder.build();
    dialog.show(compatActivity.getSupportFragmentManager(), "ble");
  }

  /**
   * Outside binding there is no skip choice: cancel only closes, and the positive button requests
   * that Bluetooth be enabled.
   */
  private static void showBleDialog(final FragmentActivity compatActivity, String title, String message) {
    MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder();
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setNegativeButton(compatActivity.getString(R.string.cancle),
        (dialog, v) -> onCancelClick(dialog, v));
    builder.setPositiveButton(compatActivity.getString(R.string.open_ble),
        (dialog, v) -> onEnableBleClick(compatActivity, dialog, v));
    MessageDialog dialog = builder.build();
    dialog.show(compatActivity.getSupportFragmentManager(), "BLE");
  }


  private static void onGotItClick(DialogFragment dialog, View view) {
    dialog.dismiss();
  }

  private static void onNetworkSkipClick(PositiveCallback callback, DialogFragment dialog, View view) {
    dialog.dismiss();
    if (callback != null) {
      callback.onPositive(false);
    }
  }

  private static void onRetryClick(PositiveCallback callback, DialogFragment dialog, View view) {
    dialog.dismiss();
    if (callback != null) {
      callback.onPositive(true);
    }
  }

  private static void onBleSkipClick(PositiveCallback callback, DialogFragment dialog, View view) {
    dialog.dismiss();
    if (callback != null) {
      callback.onPositive(false);
    }
  }

  /**
   * The callback is not called here; the outcome arrives through the activity's result for request
   * code 0.
   */
  private static void onBleRetryClick(final FragmentActivity compatActivity, DialogFragment dialog, View view) {
    dialog.dismiss();
    requestBluetoothEnable(compatActivity);
  }

  private static void onOpenLocationClick(final FragmentActivity compatActivity, DialogFragment dialog, View view) {
    dialog.dismiss();
    // Without the permission, request it with code 201; once granted, open location settings with
    // request code 1 so the user can turn location on.
    if (!PermissionUtils.hasPermission(compatActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
      PermissionUtils.checkAndRequestPermissions(compatActivity,
              new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
              201);
    } else {
      LocationSettingsUtils.startLocationSettings(compatActivity, 1);
    }
  }

  private static void onEnableBleClick(final FragmentActivity compatActivity, DialogFragment dialog, View view) {
    dialog.dismiss();
    requestBluetoothEnable(compatActivity);
  }

  private static void onCancelClick(DialogFragment dialog, View view) {
    dialog.dismiss();
  }


  /**
   * startOver is true for retry and false for skip.
   */
  public interface PositiveCallback {
    void onPositive(boolean startOver);
  }

  /**
   * Starts the system enable-Bluetooth prompt; its result goes to the activity's onActivityResult
   * with request code 0. Any exception thrown when starting it is dropped.
   */
  private static void requestBluetoothEnable(final FragmentActivity compatActivity) {
    try {
      compatActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
    } catch (Exception e) {
    }
  }
}
