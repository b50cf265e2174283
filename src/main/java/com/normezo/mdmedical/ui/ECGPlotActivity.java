/*
 * Shows a live ECG from the bound Bluetooth device, writes each run to files and stores a Realm
 * record for it. Pressing the sample toggle subscribes to the device on workHandler, and each
 * sample batch then goes to parseHandler. There processSamples appends the batch to the current
 * file, filters or scales it, plots it and advances sampleCount. Both handlers share the parseData
 * looper, so file writes, 30-minute segment records, auth checks, battery reads and the final save
 * or discard run one after another in arrival order. ModeState events from EventBus drive the
 * connection status, and a drop while recording stops the run and offers to save it. Rotation is
 * handled in place by rearranging the layout and moving the chart back to its saved position.
 */
package com.normezo.mdmedical.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.normezo.algo.healthcare.HealthCare;
import com.normezo.health.realtimechart.chart.EcgChart;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.model.ModeState;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.models.UserInfo;
import com.normezo.mdmedical.sensor.HealthcareManager;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.login.LoginActivity;
import com.normezo.mdmedical.ui.login.LogoutActivity;
import com.normezo.mdmedical.ui.setting.SettingActivity;
import com.normezo.mdmedical.utils.AdcConverter;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.BioIdUtils;
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.passport.AccountManager;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;

import app.util.Logger;

import io.realm.Realm;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the drawer, the chart, the status row and the sample toggle, and is itself the listener
 * for drawer items, clicks, long clicks and toggle changes.
 */
@Deprecated public class ECGPlotActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, View.OnLongClickListener,
                   CompoundButton.OnCheckedChangeListener {

    /**
     * Request code for the system Bluetooth-enable screen; onActivityResult matches it to choose
     * the next status.
     */
    public static int REQUEST_ENABLE_BLUETOOTH = 2;

    /**
     * Request code for ScanActivity; when that screen returns, onActivityResult reads the bound
     * address again.
     */
    public static int REQUEST_SCAN_BAND = 3;

    /**
     * Serves both as the log tag and as the key passed to Keeper2 for gain, filter, frequency and
     * speed settings, so changing it changes which stored settings are read and written.
     */
    private static String LOG_TAG = "ECGPlotActivity";

    private HealthCare healthCare;

    /**
     * Runs on the parseData thread; a message with what 0 carries an int[] batch for
     * processSamples.
     */
    private Handler parseHandler;
    private DeviceManager deviceManager;
    /**
     * Read from Keeper2.getBoundDevices; the status texts show only the suffix that BioIdUtils
     * derives from it.
     */
    private String deviceAddress;

    /**
     * Folder for one sampling run, named by the start time in milliseconds. MSG_SAVE zips it and
     * MSG_CANCEL_SAVE deletes it.
     */
    private String saveDir;
    private Handler workHandler;
    private HandlerThread sampleHandlerThread;
    /**
     * Set from Keeper2 in onStart. It chooses between smoothing with heart rate and a plain
     * division by 1000 in processSamples, and it chooses the chart midline in getMidValue.
     */
    private boolean filterEnabled = false;
    /**
     * Number of samples drawn since the run started or since the last clear. The code treats 250
     * samples as one second, so 2500 is ten seconds. It is changed on the parseData thread.
     */
    private int sampleCount;
    /**
     * Bounds of the current record. They are set when the toggle changes and again each time a
     * 30-minute segment is written.
     */
    private long sampleStartTime;
    private long sampleStopTime;
    /**
     * Last record created by saveData, assigned inside its transaction.
     */
    DataCollection dataCollection;

    private View placeholder;
    private Toolbar toolbar;
    private View ecgLayout;
    private View timeLayout;
    private View statusLayout;
    private View appBar;
    private View tranButton;
    private View tranButton2;
    private TextView actionButton;
    private TextView statusText;
    private TextView modeText;
    private ToggleButton sampleToggle;
    private TextView heartRateText;
    private TextView batteryInfo;
    private TextView countdownText;
    private EcgChart ecgChart;
    private Realm realm;
    /**
     * Name of the file that samples are appended to; getFileName returns it. It is replaced at run
     * start, at each segment and after a save, so later samples go to a new file.
     */
    private String startTimeText;

    /**
     * Stored frequencies divided by 10, set by loadFilterConfig.
     */
    float filterLowCoef;
    float filterHighCoef;

    /**
     * Updated only in onConfigurationChanged; onBackPressed and toggleOrientation read it.
     */
    private boolean isLandscape = false;

    /**
     * First visible chart index, saved before a rotation and scrolled back to after the new
     * layout.
     */
    private int chartIndex;

    /**
     * Registered in onCreate on the auto-rotate system setting. A self change sets sensor
     * orientation; any other change sets user orientation.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(final boolean selfChange) {
            Logger.debug("ContentObserver,isLandscape:" + isLandscape);
            Logger.debug("ContentObserver :" + selfChange);

            if (selfChange) {
                ECGPlotActivity.this.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                ECGPlotActivity.this.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }
    };

    /**
     * Removes queued segment, auth and battery messages so none of them fire after sampling stops
     * or the link drops. MSG_SAVE and MSG_CANCEL_SAVE stay in the queue.
     */
    private void cancelTimers() {
        workHandler.removeMessages(MSG_UPDATE_DATA);
        workHandler.removeMessages(MSG_TEST_AUTH);
        workHandler.removeMessages(MSG_GET_BATTERY);
    }

    /**
     * Queues a battery refresh on the worker; MSG_GET_BATTERY does nothing unless the device is
     * connected.
     */
    private void requestBattery() {
        workHandler.sendEmptyMessage(MSG_GET_BATTERY);
    }

    /**
     * Asks only when the permission is not yet granted. Request code 100 is checked in
     * handlePermissionResult, which ends the activity on denial.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 申请授权
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 100);
        }
    }

    /**
     * Resets sampleCount on the parseData thread, after any batches already queued there, so the
     * counter never changes while processSamples is running. The timer text, heart rate text and
     * chart are then cleared on the UI thread.
     */
    private void clearChartData() {
        parseHandler.post(new Runnable() {
            @Override public void run() {
                sampleCount = 0;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        countdownText.setText(formatTime(0));
                        heartRateText.setText(getString(R.string.heart_bmp, "--"));
                        ecgChart.clearData();
                    }
                });
            }
        });
    }

    /**
     * Not cancelable, so a run ends only through Save, which writes the record and zips the
     * folder, or Forget, which deletes the folder. Both then clear the display. The message
     * differs depending on whether the device is still connected.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.action_save)
               .setMessage(deviceManager.isConnected() ? R.string.msg_save
                                             : R.string.msg_save_disconnected)
               .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                   @Override public void onClick(DialogInterface dialogInterface, int i) {
                       workHandler.sendEmptyMessage(MSG_SAVE);
                       resetDisplay();
                   }
               })
               .setNegativeButton(R.string.forget, new DialogInterface.OnClickListener() {
                   @Override public void onClick(DialogInterface dialog, int which) {
                       resetDisplay();
                       workHandler.sendEmptyMessage(MSG_CANCEL_SAVE);
                   }
               });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void resetDisplay() {
        clearChartData();
    }

    /**
     * what codes for workHandler. Code 0 is left for sample batches on parseHandler, which shares
     * the same looper.
     */
    public static final int MSG_UPDATE_DATA = 1;
    public static final int MSG_TEST_AUTH = 2;
    public static final int MSG_GET_BATTERY = 3;
    public static final int MSG_SAVE = 4;
    public static final int MSG_CANCEL_SAVE = 5;

    /**
     * Both handlers are built on the looper of the parseData thread, so their messages are handled
     * one at a time in the order they arrive. sampleHandlerThread is started here and quit in
     * onDestroy.
     */
    private void initHandlers() {
        HandlerThread handlerThread = new HandlerThread("parseData");
        handlerThread.start();
        parseHandler = new Handler(handlerThread.getLooper()) {
            @Override public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                // Only what 0 is handled; the callback in startSampling sends each batch that way.
                if (msg.what == 0) {
                    processSamples((int[]) msg.obj);
                }
            }
        };

        sampleHandlerThread = new HandlerThread("WorkHandler");
        sampleHandlerThread.start();
        workHandler = new Handler(handlerThread.getLooper()) {
            @Override public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Every 1800000 ms (30 minutes) the handler arms itself again. It closes the
                    // current segment as a record that points at the file written so far, then
                    // starts a new segment with a fresh start time and file name. Because
                    // processSamples runs on this same looper, no batch can be written between the
                    // record and the name change.
                    case MSG_UPDATE_DATA: {
                        sampleStopTime = System.currentTimeMillis();
                        workHandler.sendEmptyMessageDelayed(MSG_UPDATE_DATA, 1800000);
                        saveData(false);
                        sampleStartTime = System.currentTimeMillis();
                        startTimeText = FileUtils.getEcgFileName(System.currentTimeMillis());
                    }
                    break;
                    case MSG_TEST_AUTH: {
                        // Armed again every 25000 ms (25 seconds) until cancelTimers removes it.
                        deviceManager.checkAuthStatus();
                        workHandler.sendEmptyMessageDelayed(MSG_TEST_AUTH, 25000);
                    }
                    break;
                    case MSG_GET_BATTERY: {
                        // Skipped while disconnected. After the refresh, the battery label is
                        // redrawn on the UI thread.
                        if (deviceManager.isConnected()) {
                            AppLogger.logDebug(LOG_TAG, "MSG_GET_BATTERY");
                            deviceManager.refreshBattery();
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    updateBattery();
                                }
                            });
                        }
                    }
                    break;
                    case MSG_SAVE: {
                        // Writes the final record and shows the success toast, zips the run
                        // folder, then points startTimeText at a new name.
                        saveData(true);
                        FileUtils.zipFolder(saveDir);
                        startTimeText = FileUtils.getEcgFileName(System.currentTimeMillis());
                    }
                    break;
                    case MSG_CANCEL_SAVE: {
                        // Discards every file of the run; no record is written.
                        FileUtils.deleteAppFolder(saveDir);
                    }
                    break;
                }
            }
        };
    }

    /**
     * Requests the opposite of the current orientation; onConfigurationChanged then rearranges the
     * layout and sets isLandscape.
     */
    private void toggleOrientation() {
        setRequestedOrientation(
                isLandscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Opened by a long press on the timer. Clean calls clearChartData, which also resets the timer
     * and heart rate text, while any running recording keeps going.
     */
    private void showCleanDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.clean_chart_data)
                                     .setNegativeButton(R.string.cancle,
                                             new DialogInterface.OnClickListener() {
                                                 @Override public void onClick(
                                                         final DialogInterface dialogInterface,
                                                         final int i) {
                                                     dialogInterface.dismiss();
                                                 }
                                             })
                                     .setPositiveButton(R.string.clean,
                                             new DialogInterface.OnClickListener() {
                                                 @Override public void onClick(
                                                         final DialogInterface dialogInterface,
                                                         final int i) {
                                                     clearChartData();
                                                     dialogInterface.dismiss();
                                                 }
                                             })
                                     .show();
    }

    /**
     * sec is whole seconds, split into hours (sec / 3600), minutes (sec % 3600 / 60) and seconds
     * (sec % 60), each followed by its unit. Hours, minutes or seconds below 10 get a leading
     * zero, so 3725 shows 01h02min05s.
     */
    private String formatTime(final long sec) {
        String minute;
        String second;
        String hour;
        // Each part is built on top of the previous one, so second holds the whole text. A value
        // of 100 hours or more prints all of its digits, for example 360000 gives 100 before the
        // hour unit.
        hour = (int) (sec / 3600) >= 0 && (int) (sec / 3600) < 10
                ? "0" + (int) (sec / 3600) + getString(R.string.hour_length)
                : (int) (sec / 3600) + getString(R.string.hour_length);
        minute = (int) (sec % 3600 / 60) >= 0 && (int) (sec % 3600 / 60) < 10
                ? hour + "0" + (int) (sec % 3600 / 60) + getString(R.string.minute_length)
                : hour + (int) (sec % 3600 / 60) + getString(R.string.minute_length);
        second = (int) (sec % 3600 % 60) >= 0 && (int) (sec % 3600 % 60) < 10
                ? minute + "0" + (int) (sec % 3600 % 60) + getString(R.string.second_length)
                : minute + (int) (sec % 3600 % 60) + getString(R.string.second_length);
        return second;
    }

    /**
     * Handles only request 100, the storage request. A denial shows a long toast and ends the
     * activity, since processSamples writes every batch to storage. An empty result array is
     * ignored.
     */
    private void handlePermissionResult(final int requestCode, final int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showLongToast("应用将无法保存数据");
                finish();
            }
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * s is only logged. When disconnected, the status depends on whether Bluetooth is on, and a
     * recording in progress gets the save prompt before the menu is rebuilt.
     */
    private void updateConnectUI(String s, final boolean isConnected) {
        AppLogger.logInfo(LOG_TAG, "updateConnectUI :" + s + ", isConnected:" + isConnected);
        if (isConnected) {
            // 已连接
            showConnected();
        } else {
            // 未连接
            if (deviceManager.isBluetoothEnabled()) {
                showDisconnected();
            } else {
                showBleNotOpen();
            }
            if (sampleToggle.isChecked()) {
                showSaveDialog();
            }
            refreshOptionsMenu(false);
        }
    }

    /**
     * Runs on the parseData thread for each batch. The raw integers are appended to the current
     * file before any filtering, so the files hold device values. Each sample is then filtered or
     * scaled, drawn and counted.
     */
    private void processSamples(final int[] samples) {
        FileUtils.saveEcgIntData(samples, saveDir, getFileName());
        for (int i : samples) {
            double iDouble = (double) i;

            // With the filter on, each value goes through healthCare.Smooth one at a time and the
            // last output replaces it; an empty output leaves the raw value.
            if (filterEnabled) {
                double[] input = new double[1];
                input[0] = iDouble;
                double[] output = healthCare.Smooth(input);
                if (output.length > 0) iDouble = output[output.length - 1];
                // Heart rate is read every 750 samples, that is three seconds at 250 per second,
                // for example at counts 0, 750 and 1500.
                if (sampleCount % 750 == 0) {
                    final int heartRate = healthCare.getHR();
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            heartRateText.setText(getString(R.string.heart_bmp, heartRate + ""));
                        }
                    });
                }
            } else {
                // Without the filter, the raw value is divided by 1000 before drawing, so 1500
                // becomes 1.5.
                iDouble = iDouble / 1000;
            }
            ecgChart.addEntry((float) iDouble);
            // Every 250 samples the timer shows sampleCount / 250 whole seconds, so count 750
            // shows 3 seconds. The posted runnable reads sampleCount when it runs, so it may show
            // a later count.
            if (sampleCount % 250 == 0) {
                countdownText.post(new Runnable() {
                    @Override public void run() {
                        countdownText.setText(formatTime(sampleCount / 250));
                    }
                });
            }
            // % and * have equal precedence and group left to right, so this reads (sampleCount %
            // 1800000) * 250 == 0. It is true when sampleCount is 0 or a multiple of 1800000.
            if (sampleCount % 1800000 * 250 == 0) {
                requestBattery();
            }
            sampleCount += 1;
        }
    }

    private void showLongToast(final String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Makes the framework rebuild the options menu through onCreateOptionsMenu.
     */
    private void refreshOptionsMenu(final boolean show) {
        invalidateOptionsMenu();
    }

    /**
     * gain is in mm/mV, as offered by showRateDialog. It sets the chart scale and the label under
     * R.id.rate.
     */
    private void setRate(final int gain) {
        AppLogger.logInfo(LOG_TAG, "setRate :" + gain);
        ecgChart.setChartRate(gain);
        TextView rateText = (TextView) findViewById(R.id.rate);
        rateText.setText(getString(R.string.gain_value, gain));
    }

    /**
     * Called on the worker looper, so it opens its own Realm there and closes it after one
     * transaction, since a Realm instance stays bound to the thread that opened it. The tester is
     * the UserInfo whose localId equals the default user, or null if none matches. showDialog only
     * controls the success toast.
     */
    private void saveData(final boolean showDialog) {
        AppLogger.logInfo(LOG_TAG, "saveData start");
        final String fileName = getFileName();
        Realm realm = RealmManager.getRealm();
        final String currentUserId = Keeper2.getDefaultUser();
        final UserInfo userInfo =
                realm.where(UserInfo.class).equalTo("localId", currentUserId).findFirst();

        realm.executeTransaction(new Realm.Transaction() {
            @Override public void execute(final Realm realm) {
                dataCollection = realm.createObject(DataCollection.class);
                dataCollection.realmSet$createdAt(sampleStartTime);
                dataCollection.realmSet$stopTime(sampleStopTime);
                dataCollection.realmSet$tester(userInfo);
                // fileName is read before startTimeText changes, so a periodic segment records the
                // file that has just been finished.
                dataCollection.realmSet$fileName(saveDir + "/" + fileName);
                dataCollection.realmSet$fileDir(saveDir);
                dataCollection.realmSet$withFilter(Keeper2.getFilter(LOG_TAG));
                dataCollection.realmSet$isForBioIdRegistration(false);
                dataCollection.realmSet$isForBioIdVerification(false);
                // Each record gets a fresh random UUID as its localId.
                dataCollection.realmSet$localId(UUID.randomUUID()
                                              .toString());
                dataCollection.realmSet$bioIdStatus(BioIdUtils.INVALID_VALUE);
            }
        });
        realm.close();

        if (showDialog) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    showToast(getString(R.string.save_data_success));
                }
            });
        }
        AppLogger.logInfo(LOG_TAG, "saveData stop");
    }

    /**
     * Without an adapter, the activity ends at once. With Bluetooth off, it opens the system
     * request, whose result arrives in onActivityResult under REQUEST_ENABLE_BLUETOOTH. With
     * Bluetooth on, nothing happens.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "本机没有找到蓝牙硬件或驱动！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(mIntent, REQUEST_ENABLE_BLUETOOTH);
        }
    }

    /**
     * Divides the stored frequencies by 10, so 5 gives 0.5. onStart scales the same stored values
     * by 0.01 for healthCare.setFRcoef.
     */
    private void loadFilterConfig() {
        filterLowCoef = Keeper2.getLowFreq(LOG_TAG) / 10f;
        filterHighCoef = Keeper2.getHighFreq(LOG_TAG) / 10f;
    }

    /**
     * Each show method sets the status text, the visibility of the battery label and action
     * button, and the action label that onClick dispatches on. All of them uncheck the sample
     * toggle, and only showConnected enables it. onCheckedChanged ignores these calls because the
     * button is not pressed.
     */
    private void showConnecting() {
        actionButton.setVisibility(View.GONE);
        batteryInfo.setVisibility(View.GONE);
        String suffix = BioIdUtils.getDeviceIdSuffix(deviceAddress);
        String msg = getString(R.string.msg_connecting, suffix);
        statusText.setTextColor(Color.BLACK);
        statusText.setText(msg);
        sampleToggle.setChecked(false);
        sampleToggle.setEnabled(false);
    }

    /**
     * Falls back to showNotBound when no device is bound, so Retry only appears for a bound
     * device. The status is shown in red.
     */
    private void showDisconnected() {
        if (!deviceManager.isBound()) {
            showNotBound();
            return;
        }
        actionButton.setVisibility(View.VISIBLE);
        batteryInfo.setVisibility(View.GONE);
        actionButton.setText(R.string.retry);
        String suffix = BioIdUtils.getDeviceIdSuffix(deviceAddress);
        String msg = getString(R.string.msg_disconnected, suffix);
        statusText.setTextColor(Color.RED);
        statusText.setText(msg);
        sampleToggle.setChecked(false);
        sampleToggle.setEnabled(false);
    }

    /**
     * Refreshes the battery label from the last level the device manager holds, then enables the
     * toggle so a run can start.
     */
    private void showConnected() {
        actionButton.setVisibility(View.GONE);
        updateBattery();
        String suffix = BioIdUtils.getDeviceIdSuffix(deviceAddress);
        String msg = getString(R.string.msg_connected, suffix);
        statusText.setTextColor(Color.BLACK);
        statusText.setText(msg);
        sampleToggle.setChecked(false);
        sampleToggle.setEnabled(true);
    }

    /**
     * A getBatteryLevel value of 0 or below hides the label. Values from 1 to 10 use the low text,
     * so 8 shows the low form with 8%. Values of 11 or more use the normal text.
     */
    private void updateBattery() {
        int battery = deviceManager.getBatteryLevel();

        if (battery > 0) {
            batteryInfo.setVisibility(View.VISIBLE);
            if (battery <= 10) {
                batteryInfo.setText(
                        getString(R.string.battery_info_low, battery + "%")); // low battery
            } else {
                batteryInfo.setText(getString(R.string.battery_info, battery + "%"));
            }
        } else {
            // 未获取到电量
            batteryInfo.setVisibility(View.GONE);
        }
    }

    private void showBleNotOpen() {
        String msg = getString(R.string.ble_not_open);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.open_ble);
        batteryInfo.setVisibility(View.GONE);
        statusText.setTextColor(Color.BLACK);
        statusText.setText(msg);
        sampleToggle.setChecked(false);
        sampleToggle.setEnabled(false);
    }

    private void showNotBound() {
        String msg = getString(R.string.not_bound);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.band);
        batteryInfo.setVisibility(View.GONE);
        statusText.setTextColor(Color.BLACK);
        statusText.setText(msg);
        sampleToggle.setChecked(false);
        sampleToggle.setEnabled(false);
    }

    /**
     * Must run before any show method, as onCreate orders it. It wires the drawer header items to
     * onClick, stores the chart area height, sets the timer to zero and applies the saved gain.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View navigationLayout = navigationView.getHeaderView(0);
        navigationLayout.findViewById(R.id.menu_user)
                        .setOnClickListener(this);
        navigationLayout.findViewById(R.id.menu_history_data)
                        .setOnClickListener(this);
        navigationLayout.findViewById(R.id.menu_device_manager)
                        .setOnClickListener(this);
        navigationLayout.findViewById(R.id.menu_about)
                        .setOnClickListener(this);
        navigationLayout.findViewById(R.id.menu_logout)
                        .setOnClickListener(this);

        ecgLayout = findViewById(R.id.ecg_layout);
        // The height is known only after layout, so it is read in a posted runnable and kept in
        // the view tag for the portrait branch of onConfigurationChanged.
        ecgLayout.post(new Runnable() {
            @Override public void run() {
                //so we set layout height as tag
                ecgLayout.setTag(ecgLayout.getHeight());
            }
        });
        timeLayout = findViewById(R.id.time_layout);
        statusLayout = findViewById(R.id.status_layout);
        appBar = findViewById(R.id.app_bar);
        tranButton = findViewById(R.id.tran_btn);
        tranButton2 = findViewById(R.id.tran_btn2);
        tranButton.setOnClickListener(this);
        tranButton2.setOnClickListener(this);
        actionButton = (TextView) findViewById(R.id.button);
        actionButton.setOnClickListener(this);
        batteryInfo = (TextView) findViewById(R.id.battery_info);
        heartRateText = (TextView) findViewById(R.id.heart);
        statusText = (TextView) findViewById(R.id.status_text);

        sampleToggle = (ToggleButton) findViewById(R.id.toggleButton);
        // Stays disabled until showConnected enables it.
        sampleToggle.setEnabled(false);
        sampleToggle.setOnCheckedChangeListener(this);

        placeholder = findViewById(R.id.placeholder);
        countdownText = (TextView) findViewById(R.id.countdownTextView);
        countdownText.setOnLongClickListener(this);
        countdownText.setText(formatTime(0));
        modeText = (TextView) findViewById(R.id.mode);

        ecgChart = (EcgChart) findViewById(R.id.chart);

        // On first creation filterEnabled is still false here, since onStart sets it later;
        // onEvent sets the midline again on connect.
        ecgChart.setMidValue(getMidValue());
        setRate(Keeper2.getGain(LOG_TAG));
    }

    /**
     * Chart baseline from AdcConverter.defaultMillivolts for the current filter setting.
     */
    private float getMidValue() {
        AppLogger.logDebug(LOG_TAG,
                "filter:" + filterEnabled
                        + ", value:"
                        + (float) AdcConverter.defaultMillivolts(filterEnabled));
        return (float) AdcConverter.defaultMillivolts(filterEnabled);
    }

    /**
     * True when a default user id is stored and the Realm holds at least one UserInfo row of any
     * id.
     */
    private boolean hasUserInfo() {
        String defaultUserId = Keeper2.getDefaultUser();
        return !TextUtils.isEmpty(defaultUserId) &&
                realm.where(UserInfo.class).findAll().size() != 0;
    }

    /**
     * Subscribes on the worker looper, and the callback forwards each batch as what 0 to
     * parseHandler. On success it names the run folder by the current time, picks the first file
     * name, and arms the 30-minute segment timer and the 25-second auth timer. On failure it shows
     * a toast and flips the toggle back on the UI thread.
     */
    private void startSampling() {

        workHandler.post(new Runnable() {
            @Override public void run() {

                boolean startResult = deviceManager.subscribeData(new DeviceManager.DataCallback() {
                    @Override public void onData(final int resultCode, final int[] samples,
                            final boolean error) {
                        Message msg = Message.obtain();
                        msg.what = 0; // process
                        msg.obj = samples;
                        parseHandler.sendMessage(msg);
                    }
                });

                AppLogger.logInfo(LOG_TAG, "startSampling : " + startResult);

                if (startResult) {
                    refreshOptionsMenu(true);
                    saveDir = String.valueOf(System.currentTimeMillis());
                    startTimeText = FileUtils.getEcgFileName(System.currentTimeMillis());
                    AppLogger.logDebug(LOG_TAG, "file name:" + getFileName());
                    workHandler.sendEmptyMessageDelayed(MSG_UPDATE_DATA, 1800000);
                    workHandler.sendEmptyMessageDelayed(MSG_TEST_AUTH, 25000);
                } else {
                    refreshOptionsMenu(false);

                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            showToast("开启失败！");
                            sampleToggle.toggle();
                        }
                    });
                }
            }
        });
    }

    /**
     * The device stop, filter reset and timer removal run on the worker looper, behind any batches
     * already queued there. More than 2500 samples, ten seconds at 250 per second, brings up the
     * save prompt; a shorter run is cleared from the display with a toast.
     */
    private void stopSampling() {
        workHandler.post(new Runnable() {
            @Override public void run() {
                deviceManager.completePending(true);
                refreshOptionsMenu(false);
                healthCare.Init_RTFilter();
                AppLogger.logInfo(LOG_TAG, "stopSampling");
                cancelTimers();
            }
        });
        ecgChart.stop();
        if (sampleCount > 2500) {
            showSaveDialog();
        } else {
            showToast(getString(R.string.sampl_time_short));
            resetDisplay();
        }
    }

    /**
     * Maps the stored gain to a list position: 5 to 0, 10 to 1, 20 to 2, and any other value to 2.
     * A choice stores the gain through Keeper2 and applies it through setRate before closing the
     * dialog.
     */
    private void showRateDialog() {
        int rateIndex;
        int rate = Keeper2.getGain(LOG_TAG);
        switch (rate) {
            case 5:
                rateIndex = 0;
                break;
            case 10:
                rateIndex = 1;
                break;
            case 20:
                rateIndex = 2;
                break;

            default:
                rateIndex = 2;
                break;
        }

        new AlertDialog.Builder(this).setTitle(R.string.rate_setting)
                                     .setSingleChoiceItems(
                                             new String[] { "5 mm/mV", "10 mm/mV", "20 mm/mV"
                                             }, rateIndex, new DialogInterface.OnClickListener() {
                                                 @Override public void onClick(
                                                         final DialogInterface dialogInterface,
                                                         final int i) {
                                                     final int currentRate;
                                                     switch (i) {
                                                         case 0:
                                                             currentRate = 5;
                                                             break;
                                                         case 1:
                                                             currentRate = 10;
                                                             break;
                                                         case 2:
                                                             currentRate = 20;
                                                             break;
                                                         default:
                                                             currentRate = Keeper2.getGain(LOG_TAG);
                                                             break;
                                                     }
                                                     Keeper2.setGain(currentRate, LOG_TAG);
                                                     setRate(currentRate);
                                                     dialogInterface.dismiss();
                                                 }
                                             })
                                     .show();
    }

    private String getFileName() {
        return startTimeText;
    }

    /**
     * Used when the link drops. It ends drawing, queues the device stop and cancelTimers on the
     * worker looper, and asks about saving.
     */
    private void stopSamplingIfChecked() {
        // Unlike stopSampling, it keeps the filter state and leaves the toggle checked. In onEvent
        // it is followed by a show method that unchecks the toggle.
        if (sampleToggle.isChecked()) {
            workHandler.post(new Runnable() {
                @Override public void run() {
                    deviceManager.completePending(true);
                    cancelTimers();
                }
            });
            ecgChart.stop();
            if (sampleCount > 2500) {
                showSaveDialog();
            } else {
                showToast(getString(R.string.sampl_time_short));
                resetDisplay();
            }
        }
    }

    /**
     * Menu items only close the drawer; navigation comes from the header views wired in initViews.
     */
    @Override public boolean onNavigationItemSelected(final MenuItem menuItem) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Both request codes end in one of the show methods, based on the bound, enabled and connected
     * state at return.
     */
    @Override protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        Logger.debug("requestCode:" + requestCode + ",resultCode:" + resultCode);
        AppLogger.logInfo(LOG_TAG, "requestCode:" + requestCode + ",resultCode:" + resultCode);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // 打开蓝牙返回
            if (deviceManager.isBound()) {
                if (resultCode == RESULT_OK) {
                    // 打开成功
                    showConnecting();
                } else {
                    // 打开失败
                    showBleNotOpen();
                }
            } else {
                // 未绑定手环
                showNotBound();
            }
        } else if (requestCode == REQUEST_SCAN_BAND) {
            if (deviceManager.isBound()) {
                // The address is read again after the scan screen returns, whatever resultCode
                // holds.
                deviceAddress = Keeper2.getBoundDevices();
                if (deviceManager.isBluetoothEnabled()) {
                    if (deviceManager.isConnected()) {
                        showConnected();
                    } else {
                        showConnecting();
                    }
                } else {
                    showBleNotOpen();
                }
            } else {
                showNotBound();
            }
        }
    }

    /**
     * Order of precedence: close an open drawer, else leave landscape, else finish only when no
     * recording is running.
     */
    @Override public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (isLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (!sampleToggle.isChecked()) {
                finish();
            } else {
                showToast(getString(R.string.ecg_is_sampling));
            }
        }
    }

    /**
     * Acts only when the button is pressed, so setChecked and toggle calls from the show methods
     * and error paths do not start or stop a run.
     */
    @Override public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
        AppLogger.logInfo(LOG_TAG,
                "onCheckedChanged: isPressed:" + compoundButton.isPressed() + ", isChecked:" + b);
        if (compoundButton.isPressed()) {
            // Without a user, the toggle is flipped back and nothing starts.
            if (!hasUserInfo()) {
                showToast(getString(R.string.create_user_toast));
                sampleToggle.toggle();
                return;
            }

            if (b) {

                // The clear is posted to the UI queue, so it runs after this callback returns.
                compoundButton.post(new Runnable() {
                    @Override public void run() {
                        ecgChart.clearData();
                    }
                });
                startSampling();
                ecgChart.start();
                sampleStartTime = System.currentTimeMillis();
            } else {
                stopSampling();
                sampleStopTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * The drawer items open their screens only while no recording is running. The action button is
     * dispatched on its current label, which the show methods set. The drawer is closed after
     * every click.
     */
    @Override public void onClick(final View view) {

        switch (view.getId()) {
            case R.id.menu_user: {
                if (!sampleToggle.isChecked()) {
                    startActivity(new Intent(getApplicationContext(), PersonalInfoActivity.class));
                } else {
                    showToast(getString(R.string.ecg_is_sampling));
                }
                break;
            }
            case R.id.menu_history_data: {
                if (!sampleToggle.isChecked()) {
                    startActivity(new Intent(this, DataCollectionListActivity.class));
                } else {
                    showToast(getString(R.string.ecg_is_sampling));
                }
                break;
            }
            case R.id.menu_device_manager: {
                if (!sampleToggle.isChecked()) {
                    startActivity(new Intent(this, DeviceInfoActivity.class));
                } else {
                    showToast(getString(R.string.ecg_is_sampling));
                }
                break;
            }
            case R.id.menu_about: {
                if (!sampleToggle.isChecked()) {
                    startActivity(new Intent(this, AboutActivity.class));
                } else {
                    showToast(getString(R.string.ecg_is_sampling));
                }
                break;
            }
            case R.id.tran_btn2:
            case R.id.tran_btn:
                // The first visible index is saved so the chart can scroll back to it after
                // rotation.
                chartIndex = ecgChart.getMinVisibleIndex();
                Logger.debug("chart index:" + ecgChart.getMinVisibleIndex());
                toggleOrientation();
                break;
            case R.id.button:
                if (TextUtils.equals(actionButton.getText(), getString(R.string.band))) {
                    startActivityForResult(new Intent(getApplicationContext(), ScanActivity.class),
                            REQUEST_SCAN_BAND);
                } else if (TextUtils.equals(actionButton.getText(), getString(R.string.open_ble))) {
                    checkBluetooth();
                } else if (TextUtils.equals(actionButton.getText(), getString(R.string.retry))) {
                    if (deviceManager.isBound()) {
                        showConnecting();
                    }
                }
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Landscape hides the chrome, goes full screen, lets the chart fill the window and shrinks the
     * toggle to the bottom end corner. Portrait restores these and the chart height saved by
     * initViews. Both branches reset the chart and move it to chartIndex after the new layout.
     */
    @Override public void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isLandscape = true;
            timeLayout.setVisibility(View.GONE);
            statusLayout.setVisibility(View.GONE);
            appBar.setVisibility(View.GONE);
            tranButton.setVisibility(View.VISIBLE);
            tranButton2.setVisibility(View.GONE);
            placeholder.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) ecgLayout.getLayoutParams();
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            ecgLayout.setLayoutParams(layoutParams);

            // Posted so the chart resets only after the new size has been laid out.
            ecgLayout.post(new Runnable() {
                @Override public void run() {
                    ecgChart.resetChart();
                    ecgChart.moveChart(chartIndex);
                }
            });
            sampleToggle.post(new Runnable() {
                @Override public void run() {
                    FrameLayout.LayoutParams lp =
                            (FrameLayout.LayoutParams) sampleToggle.getLayoutParams();
                    lp.width = getResources().getDimensionPixelOffset(
                            R.dimen.ecg_sample_button_width_height_mini);
                    lp.height = getResources().getDimensionPixelOffset(
                            R.dimen.ecg_sample_button_width_height_mini);
                    lp.gravity = Gravity.END | Gravity.BOTTOM;
                    lp.bottomMargin =
                            getResources().getDimensionPixelOffset(R.dimen.ecg_sample_button_margin);
                    lp.setMarginEnd(getResources().getDimensionPixelOffset(
                            R.dimen.ecg_sample_button_margin));
                    sampleToggle.setLayoutParams(lp);
                }
            });
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            // Clears the full screen flag set in the landscape branch.
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            isLandscape = false;
            timeLayout.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.VISIBLE);
            sampleToggle.setVisibility(View.VISIBLE);
            appBar.setVisibility(View.VISIBLE);
            tranButton.setVisibility(View.GONE);
            tranButton2.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) ecgLayout.getLayoutParams();

            //so we set layout height as tag
            layoutParams.height = (int) ecgLayout.getTag();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            ecgLayout.setLayoutParams(layoutParams);

            ecgLayout.post(new Runnable() {
                @Override public void run() {
                    ecgChart.resetChart();
                    ecgChart.moveChart(chartIndex);
                }
            });

            sampleToggle.post(new Runnable() {
                @Override public void run() {
                    FrameLayout.LayoutParams lp =
                            (FrameLayout.LayoutParams) sampleToggle.getLayoutParams();
                    lp.width = getResources().getDimensionPixelOffset(
                            R.dimen.ecg_sample_button_width_height);
                    lp.height = getResources().getDimensionPixelOffset(
                            R.dimen.ecg_sample_button_width_height);
                    lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                    lp.bottomMargin =
                            getResources().getDimensionPixelOffset(R.dimen.ecg_sample_button_margin);
                    sampleToggle.setLayoutParams(lp);
                }
            });
        }

        Logger.debug("newConfig.orientation:" + newConfig.orientation + ",isLandscape:" + isLandscape);
    }

    /**
     * Views are set up before the first status is shown, since the show methods write to them. The
     * initial status checks bound first, then Bluetooth on, then connected. Later changes arrive
     * through onEvent once EventBus registration is done.
     */
    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecg_plot);

        deviceManager = DeviceManager.getInstance();
        healthCare = HealthcareManager.getInstance()
                                      .getHealthCare();
        realm = RealmManager.getRealm();
        AppLogger.logDebug(LOG_TAG, "now getSchemaVersion:" + realm.getConfiguration()
                                                                   .getSchemaVersion());
        initViews();
        loadFilterConfig();

        deviceAddress = Keeper2.getBoundDevices();

        if (deviceManager.isBound()) {
            if (deviceManager.isBluetoothEnabled()) {
                if (!deviceManager.isConnected()) {
                    showConnecting();
                } else {
                    showConnected();
                }
            } else {
                showBleNotOpen();
            }
        } else {
            // 显示，去绑定手环
            showNotBound();
        }

        initHandlers();
        // rotationObserver changes this request whenever the auto-rotate setting changes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
                rotationObserver);

        EventBus.getDefault()
                .register(this);
    }

    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.data_acquisition_menu, menu);
        return true;
    }

    /**
     * Gain and speed factor are reset to 10 and 25 for this tag, so the next creation starts from
     * those values. The parseData looper quits through a posted task, so messages already queued,
     * such as a pending MSG_SAVE, run first.
     */
    @Override protected void onDestroy() {

        Logger.trace();
        super.onDestroy();
        EventBus.getDefault()
                .unregister(this);

        Keeper2.setGain(10, LOG_TAG);
        Keeper2.setSpeedFactor(25.0f, LOG_TAG);
        getContentResolver().unregisterContentObserver(rotationObserver);
        if (realm != null) realm.close();
        sampleHandlerThread.quit();
        workHandler.post(new Runnable() {
            @Override public void run() {
                workHandler.getLooper().quit();
            }
        });
    }

    /**
     * Delivered on the main thread. When no device is bound nothing happens, not even a menu
     * refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(ModeState state) {
        AppLogger.logInfo(LOG_TAG, "DeviceConnectEvent: " + state.getMode());
        if (!deviceManager.isBound()) {
            return;
        } else {
            //已经配对
            if (state.isBluetoothOn()) {
                //蓝牙打开
                if (state.isConnected()) {
                    //连接
                    ecgChart.setMidValue(getMidValue());
                    // Connected: the midline is set again because onStart may have changed
                    // filterEnabled since the last call.
                    updateConnectUI(deviceAddress, true);
                    // The battery is read here only when the label has no text yet.
                    if (TextUtils.isEmpty(batteryInfo.getText())) {
                        updateBattery();
                    }
                } else {
                    // Called before the show methods below, because they uncheck the toggle and
                    // the isChecked test would then miss the running recording.
                    stopSamplingIfChecked();
                    // isLost chooses between the connecting state and the disconnected one; only
                    // the disconnected branch also removes the timers.
                    if (!state.isLost()) {
                        //不是首次连接，连接中
                        showConnecting();
                        refreshOptionsMenu(false);
                    } else {
                        //连接失败，没有连接
                        showDisconnected();
                        refreshOptionsMenu(false);
                        cancelTimers();
                    }
                }
            } else {
                // Called before showBleNotOpen for the same reason: the toggle must still be
                // checked when tested.
                stopSamplingIfChecked();
                // 蓝牙未打开，断开连接
                showBleNotOpen();
                refreshOptionsMenu(false);
                cancelTimers();
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Returns false, so the long press is not marked as handled.
     */
    @Override public boolean onLongClick(final View view) {
        if (view.getId() == R.id.countdownTextView) {
            showCleanDialog();
        }
        return false;
    }

    /**
     * Items that open screens do so only while no recording is running; during a recording their
     * cases break to the sampling toast. The user item returns true without action when idle. Rate
     * stays available during a recording, and speed does nothing.
     */
    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.user: {
                if (!sampleToggle.isChecked()) {
                    return true;
                }

                break;
            }
            case R.id.band: {
                if (!sampleToggle.isChecked()) {
                    startActivityForResult(new Intent(getApplicationContext(), ScanActivity.class),
                            REQUEST_SCAN_BAND);
                    return true;
                }

                break;
            }

            case R.id.history: {
                if (!sampleToggle.isChecked()) {
                    startActivity(new Intent(this, DataCollectionListActivity.class));
                    return true;
                }

                break;
            }

            case R.id.about: {
                if (!sampleToggle.isChecked()) {
                    startActivity(new Intent(this, AboutActivity.class));
                    return true;
                }

                break;
            }
            case R.id.setting: {
                if (!sampleToggle.isChecked()) {
                    startActivity(new Intent(this, SettingActivity.class));
                    return true;
                }
                break;
            }
            case R.id.login_info:
                if (!sampleToggle.isChecked()) {

                    // A logged-in result opens LogoutActivity; an error opens LoginActivity.
                    AccountManager.getDefault(getApplicationContext())
                                  .checkLogin(new IAccount.Callback<String, ErrorCode>() {
                                      @Override public void onSuccess(String user) {
                                          AppLogger.logDebug(LOG_TAG, "check login " + user);
                                          startActivity(new Intent(getApplicationContext(),
                                                  LogoutActivity.class));
                                      }

                                      @Override public void onError(ErrorCode err) {
                                          AppLogger.logDebug(LOG_TAG, "check login " + err);
                                          startActivity(new Intent(getApplicationContext(),
                                                  LoginActivity.class));
                                      }
                                  });
                    return true;
                }

                break;
            case R.id.setting_rate: {
                showRateDialog();
                return true;
            }
            case R.id.setting_speed: {
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        Toast.makeText(this, getString(R.string.ecg_is_sampling), Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    /**
     * Runs on each return to the screen, so changes made in settings take effect here: the bound
     * address, the filter frequencies scaled by 0.01 for healthCare, the filter switch and the
     * mode label.
     */
    @Override protected void onStart() {
        super.onStart();
        deviceAddress = Keeper2.getBoundDevices();
        float f_low = Keeper2.getLowFreq(LOG_TAG) * 0.01f;
        float f_high = Keeper2.getHighFreq(LOG_TAG) * 0.01f;
        filterEnabled = Keeper2.getFilter(LOG_TAG);
        healthCare.setFRcoef(f_low, f_high);
        AppLogger.logInfo(LOG_TAG, "low:" + Keeper2.getLowFreq(LOG_TAG) + ",high:" + Keeper2.getHighFreq(LOG_TAG));

        if (Keeper2.getChest()) {
            modeText.setText(R.string.chest_mode);
        } else {
            modeText.setText(R.string.normal_mode);
        }

        // The action button is hidden only in the connecting and connected states, and
        // MSG_GET_BATTERY still refreshes only when connected.
        if (actionButton.getVisibility() != View.VISIBLE) {
            //手环连接正常
            requestBattery();
        }

        // Asked on every start; handlePermissionResult ends the activity if storage is denied.
        requestStoragePermission();
    }
}
