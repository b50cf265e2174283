/*
 * Drives the screen for a bound wearable device: it switches between a bind prompt and a device
 * panel, and shows connection state, battery level, last-charge text, firmware version and MAC
 * address. A background HandlerThread polls the battery every second and reads the firmware
 * version, posting view updates back to the main thread. Main-thread EventBus ModeState events
 * refresh the panel, and handleDeviceStatus turns them into message codes sent to the worker
 * handler. The worker forwards those codes to dispatchMessage on the UI thread, which maps each to
 * a DeviceState that applyState draws. onCreate builds the handlers before registering for events,
 * and onDestroy tears them down and nulls them, which the polling loop checks for.
 */
package com.normezo.mdmedical.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.device.model.Battery;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.model.ModeState;
import com.normezo.mdmedical.observer.DefaultObserver;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.bind.BindDeviceActivity;
import com.normezo.mdmedical.ui.customization.dialog.MessageDialog;
import com.normezo.mdmedical.ui.web.WebActivity;
import com.normezo.mdmedical.ui.web.WebItem;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.DurationTimer;
import com.normezo.mdmedical.utils.LocaleUtils;
import com.normezo.mdmedical.utils.NetworkUtils;
import com.normezo.mdmedical.utils.TimeFormatUtils;
import com.normezo.mdmedical.web.BindDeviceWebApi;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Request code used when launching BindDeviceActivity; onActivityResult compares against it to
     * queue a firmware re-read after binding.
     */
    public static int bindRequestCode = 1;
    private static final String TAG = "DeviceInfoActivity";
    /**
     * Message codes sent to workHandler: the worker thread handles MSG_REFRESH_POWER and
     * MSG_REFRESH_FIRMWARE_VERSION itself, and every other code reaches dispatchMessage on the UI
     * thread.
     */
    private static final int MSG_CHANGE_TO_LOW_BATTERY = 1;
    private static final int MSG_CHANGE_TO_NORMAL = 0;
    private static final int MSG_CHANGE_TO_CHARGING = 5;
    private static final int MSG_CHANGE_TO_CHARGING_FULL = 6;
    private static final int MSG_CLEAN_SEARCHING = 4;
    private static final int MSG_CHANGE_TO_DISCONNECTED = 2;
    private static final int MSG_CHANGE_TO_SEARCHING = 3;
    private static final int MSG_CHANGE_TO_CONNECTING = 7;
    private static final int MSG_REFRESH_POWER = 8;
    private static final int MSG_REFRESH_FIRMWARE_VERSION = 9;

    private TextView bluetoothDisableText;

    /**
     * Only read by the debug log lines in onEvent and dispatchMessage.
     */
    private int lastStatus = -2;

    private ImageView deviceIcon;

    private ImageView deviceIconDisable;

    private View batteryView;

    private View connectionStatusView;

    private View bindLayout;

    private View deviceLayout;

    private TextView boundButton;

    private TextView unboundButton;

    private TextView bindTitleText;

    private TextView batteryVolumeText;

    private TextView batteryChargeText;

    private TextView connectionStatusText;

    private TextView firmwareVersionText;

    private TextView macAddressText;

    /**
     * Flipped by a long press on the device name; countTap counts only while it is true.
     */
    private boolean debugMode = false;

    private boolean enabled = true;

    private View maskView;

    private int tapCount = 0;

    /**
     * Latest battery snapshot, written on the worker thread by the power poll and on the main
     * thread by handleDeviceStatus, and read when drawing battery states.
     */
    private Battery batteryStatus;

    /**
     * Bound to the main looper because it is created in onCreate; set to null in onDestroy.
     */
    private Handler uiHandler;

    /**
     * Bound to the HandlerThread looper; set to null in onDestroy, so worker code copies it to a
     * local and null-checks it before rescheduling.
     */
    private Handler workHandler;

    private DeviceManager deviceManager;

    /**
     * Stays true until a reading with level above zero has been shown; until then, zero readings
     * leave the battery text unchanged.
     */
    private boolean firstBatteryRead = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        deviceManager = DeviceManager.getInstance();
        batteryStatus = deviceManager.getBattery();
        initViews();
        toggleFilterSwitch();

        registerEventBus();
        if (deviceManager.isBound() && !deviceManager.isBluetoothEnabled()) {
            MessageDialog.MessageDialogBuilder messageDialogBuilder = new MessageDialog.MessageDialogBuilder();
            messageDialogBuilder.setMessage(getString(R.string.device_info_bluetooth));
            messageDialogBuilder.setNeutralButton(getString(R.string.got_it), (dialog, button) -> {
                dialog.dismiss();
            });
            MessageDialog messageDialog = messageDialogBuilder.build();
            messageDialog.show(getSupportFragmentManager(), "device info no bluetooth");
        }
        if (!isNetworkAvailable()) {
            showToastResId(R.string.network_unable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
        workHandler.removeCallbacksAndMessages(null);
        workHandler.getLooper().quit();
        workHandler = null;
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ModeState mode) {
        AppLogger.logDebug(TAG, "last status : " + lastStatus + ", now status: " + mode.getMode());
        if (mode.isConnected()) {
            refreshDeviceInfo();
        } else {
            batteryView.setVisibility(View.INVISIBLE);
            applyState(!NetworkUtils.isNetworkAvailable() ? DeviceState.DISCONNECTED :
                    DeviceState.CONNECTING);
            boundButton.setClickable(true);
        }
        handleDeviceStatus(mode);
        refreshBindState();
    }

    /**
     * Chooses the bind prompt or the device panel from isBound, wires the click targets, and hides
     * the battery views until a state shows them. The closing refreshBindState repeats the layout
     * choice and fills in the texts.
     */
    private void initViews() {
        bindLayout = findViewById(R.id.layout_bind);
        deviceLayout = findViewById(R.id.layout_device);
        if (deviceManager.isBound()) {
            bindLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.VISIBLE);
        } else {
            bindLayout.setVisibility(View.VISIBLE);
            deviceLayout.setVisibility(View.GONE);
        }
        bindTitleText = (TextView) findViewById(R.id.tv_bind_title);
        unboundButton = (TextView) findViewById(R.id.unbound_button);
        unboundButton.setOnClickListener(this);
        deviceIcon = (ImageView) findViewById(R.id.device_icon);
        deviceIconDisable = (ImageView) findViewById(R.id.device_icon_disable);
        maskView = findViewById(R.id.mask_view);
        connectionStatusView = findViewById(R.id.device_connection_status);
        connectionStatusText = (TextView) findViewById(R.id.device_connection_status_txt);
        batteryVolumeText = (TextView) findViewById(R.id.device_battery_volume);
        batteryView = findViewById(R.id.device_battery_view);
        batteryChargeText = (TextView) findViewById(R.id.device_battery_charge);
        boundButton = (TextView) findViewById(R.id.bound_button);
        boundButton.setOnClickListener(this);
        TextView deviceName = (TextView) findViewById(R.id.device_name);
        // Draws the name in bold through its Paint without needing a bold typeface.
        deviceName.getPaint().setFakeBoldText(true);
        setDeviceIconVisible(deviceManager.isConnected());
        initFirmwareViews();
        findViewById(R.id.item_screen_display).setOnClickListener(this);
        findViewById(R.id.item_screen_locker).setOnClickListener(this);
        batteryView.setVisibility(View.INVISIBLE);
        batteryChargeText.setVisibility(View.INVISIBLE);
        findViewById(R.id.item_help).setOnClickListener(this);
        bluetoothDisableText = (TextView) findViewById(R.id.tv_bluetooth_disable);
        // The device name gets the long-press debug toggle and the tap counter.
        setViewListeners(deviceName);
        refreshBindState();
    }

    private void initFirmwareViews() {
        // The activity is the long-click listener here, and its onLongClick returns false, so
        // these presses are reported as unhandled.
        findViewById(R.id.item_firmware_version).setOnLongClickListener(this);
        firmwareVersionText = (TextView) findViewById(R.id.text_firmware_version);

        findViewById(R.id.item_mac_address).setOnLongClickListener(this);
        macAddressText = (TextView) findViewById(R.id.text_mac_address);
    }

    private void setViewListeners(View view) {
        // toggleDebugMode returns false, so the long press is reported as unhandled.
        view.setOnLongClickListener((v) -> {
            return toggleDebugMode(v);
        });
        view.setOnClickListener((v) -> {
            countTap(v);
        });
    }

    /**
     * Creates uiHandler on the main thread, starts a worker HandlerThread, and builds workHandler
     * on its looper. It then queues the first battery poll and firmware read.
     */
    private void toggleFilterSwitch() {
        uiHandler = new Handler();
        HandlerThread handlerThread = new HandlerThread(TAG);
        // The thread must be started before getLooper can return its looper.
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // While connected, reads the battery from the device, stores the snapshot and
                    // redraws it on the UI thread. It then reschedules itself 1000 ms later
                    // whether or not the device is connected, so polling continues until onDestroy
                    // clears the queue.
                    case MSG_REFRESH_POWER:
                        if (deviceManager.isConnected()) {
                            AppLogger.logDebug(TAG, "MSG_GET_BATTERY");
                            deviceManager.refreshBattery();
                            DeviceInfoActivity.this.batteryStatus = deviceManager.getBattery();
                            runOnUiThread(() -> {
                                updateStatusFromBattery(batteryStatus);
                            });
                        }
                        // A local copy is taken because onDestroy, on the main thread, can null
                        // the field between the check and the send.
                        Handler work = workHandler;
                        if (work != null) {
                            work.sendEmptyMessageDelayed(MSG_REFRESH_POWER, 1000L);
                        }
                        break;
                    // The version is cached in Keeper2 so that refreshDeviceInfo can show it
                    // later. It runs once at startup and again after returning from binding.
                    case MSG_REFRESH_FIRMWARE_VERSION:
                        if (deviceManager.isConnected()) {
                            String firmwareVersion = deviceManager.getFirmwareVersion();
                            Keeper2.setFirmwareVersion(firmwareVersion);
                            runOnUiThread(() -> {
                                setFirmwareText(firmwareVersion);
                            });
                        }
                        break;
                    default:
                        // State-change codes end up here. They are handed to the main thread
                        // because dispatchMessage touches views.
                        Handler ui = uiHandler;
                        if (ui != null) {
                            // The looper recycles msg as soon as this method returns
                            Message message = Message.obtain(msg);
                            ui.post(() -> {
                                DeviceInfoActivity.this.dispatchMessage(message);
                            });
                        }
                }
            }
        };
        workHandler.sendEmptyMessage(MSG_REFRESH_POWER);
        workHandler.sendEmptyMessage(MSG_REFRESH_FIRMWARE_VERSION);
    }

    /**
     * Shows the values cached in Keeper2, not values read from the device.
     */
    private void refreshDeviceInfo() {
        macAddressText.setText(Keeper2.getBoundDevices());
        firmwareVersionText.setText(Keeper2.getFirmwareVersion());
    }

    /**
     * Charging wins first, then a level of exactly 100 means full, below 20 means low, and
     * anything else is normal. For example, level 15 while not charging gives LOW, and level 100
     * while charging gives CHARGING. A null snapshot leaves the screen untouched.
     */
    private void updateStatusFromBattery(Battery batteryStatus) {
        if (batteryStatus == null) {
            return;
        }
        DeviceState state;
        if (batteryStatus.charging) {
            state = DeviceState.CHARGING;
        } else if (batteryStatus.level == 100) {
            state = DeviceState.CHARGING_FULL;
        } else if (batteryStatus.level < 20) {
            state = DeviceState.LOW;
        } else {
            state = DeviceState.NORMAL;
        }
        applyState(state);
    }

    private void resetState() {

    }

    /**
     * When connected, uses the cached battery and falls back to refreshBattery, then queues one
     * battery message; with no battery at all, no battery message is sent. The connecting and lost
     * checks are separate ifs, so each flag that is set queues its own message. For example, a
     * connected, non-charging level of 15 sends MSG_CHANGE_TO_LOW_BATTERY, which the worker
     * forwards to dispatchMessage and which becomes LOW.
     */
    private void handleDeviceStatus(ModeState status) {
        AppLogger.logDebug(TAG, "status: " + status.getMode());
        if (status.isConnected()) {
            batteryStatus = deviceManager.getBattery();
            if (batteryStatus == null) {
                batteryStatus = deviceManager.refreshBattery();
            }
            if (batteryStatus != null) {
                if (batteryStatus.charging) {
                    workHandler.sendEmptyMessage(MSG_CHANGE_TO_CHARGING);
                } else if (batteryStatus.level >= 100 && batteryStatus.charging) {
                    workHandler.sendEmptyMessage(MSG_CHANGE_TO_CHARGING_FULL);
                } else {
                    workHandler.sendEmptyMessage(batteryStatus.level < 20 ? MSG_CHANGE_TO_LOW_BATTERY :
                            MSG_CHANGE_TO_NORMAL);
                }
            }
        }
        if (status.isConnecting()) {
            workHandler.sendEmptyMessage(MSG_CHANGE_TO_CONNECTING);
        }
        if (status.isLost()) {
            workHandler.sendEmptyMessage(MSG_CHANGE_TO_DISCONNECTED);
        }
    }

    /**
     * For the four battery states on a connected device, it draws the battery and returns early,
     * skipping showConnectionStatus. When not connected, the same states fall back to Connecting
     * text if Bluetooth is on, or Disconnected text if it is off. hasTip is never changed, so
     * every caller below receives false.
     */
    private void applyState(DeviceState state) {
        String status = "";
        boolean hasTip = false;
        switch (state) {
            case NORMAL:
                if (deviceManager.isConnected()) {
                    showBatteryInfo(batteryStatus);
                    String batteryChargeText = null;
                    // The snapshot's own charging flag is checked again because it can differ from
                    // the state that was passed in.
                    if (batteryStatus != null && batteryStatus.charging) {
                        batteryChargeText = getString(R.string.device_battery_charging);
                    } else {
                        batteryChargeText = getBatteryStatusText(this, batteryStatus);
                    }
                    showChargingInfo(batteryChargeText, false);
                    return;
                }
                if (deviceManager.isBluetoothEnabled()) {
                    status = getString(R.string.wristband_connecting);
                } else {
                    status = getString(R.string.band_disconnected);
                }
                break;
            case CHARGING_FULL:
                if (deviceManager.isConnected()) {
                    showBatteryInfo(batteryStatus);
                    String batteryCharge = getBatteryStatusText(this, batteryStatus);
                    showChargingInfo(batteryCharge, false);
                    return;
                }
                if (deviceManager.isBluetoothEnabled()) {
                    status = getString(R.string.wristband_connecting);
                } else {
                    status = getString(R.string.band_disconnected);
                }
                break;
            case LOW:
                if (deviceManager.isConnected()) {
                    String batteryCharge = getBatteryStatusText(this, batteryStatus);
                    String tip = getString(R.string.device_battery_charging_tip);
                    // The low-battery tip sits on the line above the last-charge text.
                    String batteryChargeText = tip + "\n" + batteryCharge;
                    showBatteryInfo(batteryStatus);
                    showChargingInfo(batteryChargeText, hasTip);
                    return;
                }
                if (deviceManager.isBluetoothEnabled()) {
                    status = getString(R.string.wristband_connecting);
                } else {
                    status = getString(R.string.band_disconnected);
                }
                break;
            case CHARGING:
                if (deviceManager.isConnected()) {
                    showBatteryInfo(batteryStatus);
                    showChargingInfo(getString(R.string.device_battery_charging), true);
                    return;
                }
                if (deviceManager.isBluetoothEnabled()) {
                    status = getString(R.string.wristband_connecting);
                } else {
                    status = getString(R.string.band_disconnected);
                }
                break;
            case DISCONNECTED:
                status = getString(R.string.band_disconnected);
                break;
            case SEARCHING:
                status = getString(R.string.device_connection_status_searching);
                break;
            case CONNECTING:
                status = getString(R.string.wristband_connecting);
                break;
            default:
                return;
        }

        // Reached only by the three connection states, or by a battery state while disconnected.
        showConnectionStatus(false, hasTip, status);
    }

    /**
     * Returns either a formatted string or the string for resId. With no snapshot or no
     * last-charge time, it shows the disconnected text. A bind time (stored in seconds, scaled by
     * 1000 to milliseconds) later than the last charge gives the "not charged" text, because that
     * charge happened before binding.
     */
    private String getBatteryStatusText(Context context, Battery batteryStatus) {
        String batteryChargeText = null;
        int resId = 0;
        if (batteryStatus == null || batteryStatus.lastCharge == null) {
            resId = R.string.device_info_disconnected;
        } else if (Keeper2.getBoundDevicesTime() * 1000L > batteryStatus.lastCharge.getTimeInMillis()) {
            resId = R.string.device_battery_not_charge;
        } else if (batteryStatus.level >= 100 && batteryStatus.charging) {
            resId = R.string.device_battery_full_charge;
        } else {
            // seconds since the last charge
            int durations = TimeFormatUtils.secondsSince(batteryStatus.lastCharge);
            // Elapsed time is bucketed: 5400 s gives 0 days and 1 hour, so the hour text shows 1;
            // 90 s gives 1 minute; 30 s gives the charging-now text; 200000 s gives 2 days.
            int durationDays = durations / 86400;
            if (durationDays <= 0) {
                int hours = durations / 3600;
                if (hours > 0) {
                    batteryChargeText = context.getString(R.string.device_battery_charging_last_hour, hours);
                } else {
                    int min = durations / 60;
                    if (min > 0) {
                        batteryChargeText = context.getString(R.string.device_battery_charging_last_min, min);
                    } else {
                        resId = R.string.device_battery_charging_now;
                    }
                }
            } else if (durationDays > 365) {
                batteryChargeText = context.getString(R.string.device_battery_not_charge_long) + "(" + durationDays + ")";
            } else {
                // The plurals resource picks the right quantity form of "days" for the count.
                String days = context.getResources().getQuantityString(R.plurals.plural_days, durationDays, durationDays);
                batteryChargeText = context.getString(R.string.device_battery_charging_last_day, days);
            }
        }
        if (batteryChargeText != null) {
            return batteryChargeText;
        } else {
            return context.getString(resId);
        }
    }

    /**
     * Shows the battery and last-charge text and hides the connection status, the inverse of
     * showConnectionStatus. When not connected, only the device icon is updated.
     */
    private void showChargingInfo(String batteryChargeText, boolean chargingStatus) {
        setDeviceIconVisible(deviceManager.isConnected());
        if (!deviceManager.isConnected()) {
            return;
        }
        bluetoothDisableText.setVisibility(View.GONE);
        batteryView.setVisibility(View.VISIBLE);
        this.batteryChargeText.setVisibility(View.VISIBLE);
        this.batteryChargeText.setText(batteryChargeText);
        connectionStatusView.setVisibility(View.GONE);
        connectionStatusText.setVisibility(View.GONE);
    }

    /**
     * Mapping: a null battery gives icon 2, charging gives icon 5, 75 and above gives icon 4, 50
     * to 74 gives icon 3, below 20 gives icon 1, and 20 to 49 falls to the final else for icon 2.
     * For example, 30 gives icon 2 and 10 gives icon 1.
     */
    private void setBatteryIcon(Battery battery, ImageView batteryIcon) {
        if (battery == null) {
            batteryIcon.setImageResource(R.drawable.set_icon_battery_2);
        } else {
            if (battery.charging) {
                batteryIcon.setImageResource(R.drawable.set_icon_battery_5);
            } else if (battery.level >= 75) {
                batteryIcon.setImageResource(R.drawable.set_icon_battery_4);
            } else if (battery.level < 75 && battery.level >= 50) {
                batteryIcon.setImageResource(R.drawable.set_icon_battery_3);
            } else if (battery.level >= 50 || battery.level < 20) {
                if (battery.level >= 20) {
                    return;
                }
                batteryIcon.setImageResource(R.drawable.set_icon_battery_1);
            } else {
                batteryIcon.setImageResource(R.drawable.set_icon_battery_2);
            }
        }
    }

    /**
     * A level of 0 is shown as "1". Until the first non-zero reading, a zero level updates the
     * icon but returns before the text, leaving it as it was. For example, a first reading of 0
     * leaves the text unchanged, 42 then shows "42" and clears the flag, and a later 0 shows "1".
     */
    private void showBatteryInfo(Battery batteryStatus) {
        if (batteryStatus == null) {
            return;
        }
        int level = batteryStatus.level;
        String value = "";
        if (level == 0) {
            value = "1";
        } else {
            value = "" + level;
        }
        batteryView.setVisibility(View.VISIBLE);
        ImageView batteryIcon = (ImageView) batteryView.findViewById(R.id.device_battery_icon);
        // The icon comes from the batteryStatus field, while the text comes from the argument.
        setBatteryIcon(this.batteryStatus, batteryIcon);

        if (firstBatteryRead) {
            if (batteryStatus.level > 0) {
                batteryVolumeText.setText(String.valueOf(batteryStatus.level));
                firstBatteryRead = false;
            } else {
                return;
            }
        }
        batteryVolumeText.setText(value);
    }

    private void setDeviceIconVisible(boolean connected) {
        if (connected) {
            deviceIcon.setVisibility(View.VISIBLE);
            deviceIconDisable.setVisibility(View.GONE);
        } else {
            deviceIcon.setVisibility(View.GONE);
            deviceIconDisable.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the battery text and shows the status line, with the Bluetooth-disabled hint whenever
     * Bluetooth is off.
     */
    private void showConnectionStatus(boolean boundTxtE, boolean isDoubleLine, String status) {
        setDeviceIconVisible(deviceManager.isConnected());
        connectionStatusView.setVisibility(View.VISIBLE);
        batteryChargeText.setVisibility(View.GONE);
        connectionStatusText.setVisibility(View.VISIBLE);
        connectionStatusText.setText(status);
        if (!deviceManager.isBluetoothEnabled()) {
            bluetoothDisableText.setVisibility(View.VISIBLE);
        } else {
            bluetoothDisableText.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the unbind button clickable; dispatchMessage calls this for each battery and
     * searching state.
     */
    private void enableBoundButton(boolean enable) {
        boundButton.setClickable(true);
    }

    private void enableBoundButtonOnDisconnect() {
        boundButton.setClickable(true);
    }

    private void enableBoundButtonWhileConnecting(boolean connected) {
        boundButton.setClickable(true);
    }

    /**
     * Returns false, so the long press is not consumed.
     */
    private boolean toggleDebugMode(View view) {
        this.debugMode = !debugMode;
        return false;
    }

    /**
     * The comparison uses the value before the increment. Taps 1 to 6 see 0 to 5 and keep
     * counting, and the seventh tap sees 6 and resets the count to 0.
     */
    private void countTap(View view) {
        if (!debugMode) {
            return;
        }
        if (tapCount++ > 5) {
            tapCount = 0;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Intent intent = null;
        switch (id) {
            case R.id.item_screen_display:
                intent = new Intent(this, ScreenDisplayActivity.class);
                break;
            case R.id.item_screen_locker:
                intent = new Intent(this, ScreenLockerActivity.class);
                break;

            case R.id.item_help:
                String url = LocaleUtils.isChineseLocale() ? "https://support.example/local/" : "https://support.example/help2";
                WebActivity.start(this, new WebItem(url, getString(R.string.help_activity_title)));
                break;

            case R.id.unbound_button:
                if (!deviceManager.isBound()) {
                    // The result code is ignored; only the request code matters in
                    // onActivityResult.
                    startActivityForResult(new Intent(this, BindDeviceActivity.class), bindRequestCode);
                }
                break;

            case R.id.bound_button:
                if (deviceManager.isBound()) {
                    if (!isNetworkAvailable()) {
                        MessageDialog.MessageDialogBuilder messageDialogBuilder = new MessageDialog.MessageDialogBuilder();
                        messageDialogBuilder.setMessage(getString(R.string.device_toast_unbind_fail_network));
                        messageDialogBuilder.setNeutralButton(getString(R.string.got_it), (dialog, button) -> {
                            dialog.dismiss();
                        });
                        MessageDialog messageDialog = messageDialogBuilder.build();
                        messageDialog.show(getSupportFragmentManager(), "unbind fail by network");
                    } else {
                        // A pending device task blocks unbinding and shows a toast instead of the
                        // confirmation.
                        if (deviceManager.isTaskPending()) {
                            Toast.makeText(this, R.string.device_toast_unbind_fail_measuring, Toast.LENGTH_SHORT).show();
                        } else {
                            MessageDialog.MessageDialogBuilder messageDialogBuilder = new MessageDialog.MessageDialogBuilder();
                            messageDialogBuilder.setMessage(getString(R.string.cannot_receive_data_after_unbind));
                            messageDialogBuilder.setNegativeButton(getString(R.string.action_cancel), (dialog, button) -> {
                                dialog.dismiss();
                            });
                            messageDialogBuilder.setPositiveButton(getString(R.string.action_unband), (dialog, button) -> {
                                unbindDevice(dialog, button);
                            });
                            MessageDialog messageDialog = messageDialogBuilder.build();
                            messageDialog.show(getSupportFragmentManager(), "unbind");
                        }
                    }
                }
                break;

            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    private void unbindDevice(DialogFragment dialog, View view) {
        // The bind time is cleared before the server call, so it stays cleared even when the call
        // reports failure.
        Keeper2.setBoundDevicesTime(0L);
        // The server call runs on the IO scheduler and its result is delivered on the main thread.
        // On success, the device is disconnected and reset, user data is cleared and the layout
        // switches to the bind prompt. The dialog is dismissed in onNext on either outcome.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                emitter.onNext(BindDeviceWebApi.unbindDevice());
                emitter.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        if (result) {
                            deviceManager.disconnect();
                            deviceManager.reset();
                            Keeper2.resetUserData();
                            refreshBindState();
                            Toast.makeText(DeviceInfoActivity.this, R.string.unbind_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DeviceInfoActivity.this, R.string.unbind_fail, Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        DurationTimer.measure("DeviceInfo onResume");
        resetState();
        refreshBindState();
        updateStatusFromBattery(batteryStatus);
        DurationTimer.measure("DeviceInfo onResume");
    }

    /**
     * Hides the battery views on every call. When connected, the mask is removed and the battery
     * stays hidden until the next poll redraws it, within about a second. When not connected, the
     * mask covers the panel, and the state is Disconnected without network or Connecting with it.
     * It ends by showing the cached MAC and firmware values.
     */
    private void refreshBindState() {
        setDeviceIconVisible(deviceManager.isConnected());
        if (deviceManager.isBound()) {
            bindLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.VISIBLE);
        } else {
            bindLayout.setVisibility(View.VISIBLE);
            deviceLayout.setVisibility(View.GONE);
        }
        bindTitleText.setText(getString(R.string.no_bound));
        unboundButton.setText(R.string.bind_wrist);
        boundButton.setText(getText(R.string.device_unbind));
        batteryView.setVisibility(View.INVISIBLE);
        batteryChargeText.setVisibility(View.INVISIBLE);
        if (deviceManager.isConnected()) {
            boundButton.setClickable(true);
            maskView.setVisibility(View.GONE);
        } else {
            boundButton.setClickable(true);
            maskView.setVisibility(View.VISIBLE);
            DeviceState state;
            if (!NetworkUtils.isNetworkAvailable()) {
                batteryView.setVisibility(View.INVISIBLE);
                state = DeviceState.DISCONNECTED;
            } else {
                state = DeviceState.CONNECTING;
            }
            applyState(state);
        }
        refreshDeviceInfo();
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    /**
     * Runs on the main thread via uiHandler. It maps each state code to a DeviceState for
     * applyState; MSG_CLEAN_SEARCHING only logs, and unknown codes are ignored.
     */
    private void dispatchMessage(Message msg) {
        DeviceState state;
        switch (msg.what) {
            case MSG_CHANGE_TO_SEARCHING:
                enableBoundButton(true);
                state = DeviceState.SEARCHING;
                break;

            case MSG_CHANGE_TO_CHARGING_FULL:
                enableBoundButton(true);
                state = DeviceState.CHARGING_FULL;
                break;

            case MSG_CHANGE_TO_CHARGING:
                enableBoundButton(true);
                state = DeviceState.CHARGING;
                break;

            case MSG_CHANGE_TO_LOW_BATTERY:
                enableBoundButton(true);
                state = DeviceState.LOW;
                break;

            case MSG_CHANGE_TO_NORMAL:
                enableBoundButton(true);
                state = DeviceState.NORMAL;
                break;

            case MSG_CHANGE_TO_DISCONNECTED:
                enableBoundButtonOnDisconnect();
                state = DeviceState.DISCONNECTED;
                break;

            case MSG_CLEAN_SEARCHING:
                AppLogger.logDebug(TAG, "MSG_CLEAN_SEARCHING status : " + lastStatus);
                return;

            case MSG_CHANGE_TO_CONNECTING:
                enableBoundButtonWhileConnecting(true);
                state = DeviceState.CONNECTING;
                break;

            default:
                return;
        }
        applyState(state);
    }

    private void setFirmwareText(String firmwareVersion) {
        firmwareVersionText.setText(firmwareVersion);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.logInfo(TAG, "onActivityResult:" + requestCode);
        if (requestCode == bindRequestCode) {
            workHandler.sendEmptyMessage(MSG_REFRESH_FIRMWARE_VERSION);
        }
    }

    /**
     * States drawn by applyState; CHARGING_FULL comes from updateStatusFromBattery at level 100
     * while not charging.
     */
    private enum DeviceState {
        NORMAL,
        LOW,
        DISCONNECTED,
        SEARCHING,
        CHARGING,
        CHARGING_FULL,
        CONNECTING,
    }
}
