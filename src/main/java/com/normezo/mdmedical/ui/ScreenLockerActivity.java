/*
 * Screen for the device's screen-lock setting, with three modes: unlocked, locked all day, or
 * locked in a sleep window between a start and a stop time. onCreate observes the user setting
 * from UserSettingVM, parses its stored JSON into sleepSilent and pushes the byte form to the
 * device through DeviceManager. Radio and time changes first require network and a device
 * connection. They then edit sleepSilent, and saveSleepSilent writes it to the device and stores
 * its JSON back into deviceSettings. Until the setting arrives, sleepSilent is null and every
 * handler returns early.
 */
package com.normezo.mdmedical.ui;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.models.DeviceSettings;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.models.SleepSilent;
import com.normezo.mdmedical.models.UserSetting;
import com.normezo.mdmedical.ui.customization.button.EnhancedRadioGroup;
import com.normezo.mdmedical.ui.customization.dialog.TimerDialog;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.TimeFormatUtils;
import com.normezo.mdmedical.viewmodel.UserSettingVM;

public class ScreenLockerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ScreenLocker";
    /**
     * Current lock setting. It is null until the user setting has loaded and is shared by the
     * views, the time pickers and saveSleepSilent.
     */
    private SleepSilent sleepSilent;
    private RadioButton unlockRadio, allDayRadio, sleepRadio;
    private View sleepLockerView;
    private TextView startTimeText, stopTimeText;
    /**
     * Chooses 24-hour or 12-hour labels; it is reread in onResume because the system setting can
     * change while the screen is in the background.
     */
    private boolean is24Hour;
    /**
     * Set by refreshTimeTexts: false when the stop time falls on the next day.
     */
    private boolean sameDay;
    private DeviceManager deviceManager;
    /**
     * Setting record whose sleepSilent JSON field is overwritten on each save. It is replaced with
     * an empty record when none was stored or loading fails.
     */
    private DeviceSettings deviceSettings;
    private UserSettingVM userSettingVM;

    /**
     * The failure paths call refreshLockModeViews so the radio group jumps back to the stored
     * mode. Unlock clears the enable flag; all-day and sleep set or clear the all-day flag.
     */
    private void onLockModeChecked(EnhancedRadioGroup group, int checkedId) {
        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.device_screen_fail_network, Toast.LENGTH_SHORT).show();
            refreshLockModeViews();
            return;
        }
        if (!deviceManager.isConnected()) {
            Toast.makeText(this, R.string.device_screen_fail_disconnect, Toast.LENGTH_SHORT).show();
            refreshLockModeViews();
            return;
        }
        // With no loaded setting the change is ignored, and the radio stays as the user left it.
        if (sleepSilent == null)
            return;
        switch (checkedId) {
            case R.id.radio_button_unlock:
                sleepSilent.setEnable(false);
                break;
            case R.id.radio_button_all_day:
                sleepSilent.setAllDayLock(true);
                break;
            case R.id.radio_button_sleep:
                sleepSilent.setAllDayLock(false);
                break;
            default:
                return;
        }
        saveSleepSilent();
    }

    private void initViews() {
        sleepLockerView = findViewById(R.id.sleep_locker_view);
        unlockRadio = findViewById(R.id.radio_button_unlock);
        allDayRadio = findViewById(R.id.radio_button_all_day);
        sleepRadio = findViewById(R.id.radio_button_sleep);
        ((EnhancedRadioGroup) findViewById(R.id.radio_group_lock)).setOnCheckedChangeListener((enhancedRadioGroup, checkedId) -> onLockModeChecked(
                enhancedRadioGroup, checkedId));
        // start_time edits the window's start and start2_time edits its stop; both go through
        // onClick.
        findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.start2_time).setOnClickListener(this);
        startTimeText = findViewById(R.id.start_time_text);
        stopTimeText = findViewById(R.id.stop_time_text);
        is24Hour = DateFormat.is24HourFormat(this);
        // Called from onCreate before the setting is observed, while sleepSilent is still null, so
        // these refreshes return at once; handleSetting fills the views later.
        refreshLockModeViews();
        refreshTimeTexts();
    }

    private void saveSleepSilent() {
        // With the device disconnected, nothing is written or stored and the views are not
        // refreshed; the edited sleepSilent stays only in memory.
        if (!deviceManager.isConnected()) {
            return;
        }
        AppLogger.logInfo(TAG, sleepSilent.toJsonString());
        boolean ret = deviceManager.setScreenLock(sleepSilent.toByte());
        // The result of setScreenLock is only logged; the JSON copy below is saved whether or not
        // the write succeeded.
        AppLogger.logWarn(TAG, "setMeasureLock, success=" + ret);
        if (sleepSilent != null && deviceSettings != null) {
            deviceSettings.sleepSilent = sleepSilent.toJsonString();
            // Each save observes a new LiveData from the view model. LOADING updates are skipped,
            // SUCCESS is logged at debug level and any other status is logged as a warning.
            userSettingVM.saveDeviceSettings(deviceSettings).observe(this, new Observer<Resource<Void>>() {
                @Override
                public void onChanged(Resource<Void> resource) {
                    if (resource == null)
                        return ;
                    if (resource.status == Resource.Status.SUCCESS) {
                        AppLogger.logDebug(TAG, "handle success, data: " + resource.data);
                    }
                    else if (resource.status != Resource.Status.LOADING) {
                        AppLogger.logWarn(TAG, "handle error: " + resource.message);
                    }
                }
            });
        }
        refreshLockModeViews();
    }

    /**
     * If the lock is disabled, unlock is checked; otherwise the all-day flag picks all-day or
     * sleep. sleepLockerView, with the window's start and stop times, shows for sleep only.
     */
    private void refreshLockModeViews() {
        // Safe to call before the setting loads; the views keep their layout defaults until then.
        if (sleepSilent == null)
            return;
        if (!sleepSilent.isEnable()) {
            unlockRadio.setChecked(true);
            allDayRadio.setChecked(false);
            sleepRadio.setChecked(false);
            sleepLockerView.setVisibility(View.GONE);
            return;
        }

        if (sleepSilent.isAllDayLock()) {
            unlockRadio.setChecked(false);
            allDayRadio.setChecked(true);
            sleepRadio.setChecked(false);
        } else {
            unlockRadio.setChecked(false);
            allDayRadio.setChecked(false);
            sleepRadio.setChecked(true);
        }
        sleepLockerView.setVisibility(sleepSilent.isAllDayLock() ? View.GONE : View.VISIBLE);
    }

    private void refreshTimeTexts() {
        if (sleepSilent == null)
            return;
        // Times go to the formatter as minutes of the day times 60; a 22:30 start gives 60 * (22 *
        // 60 + 30) = 81000.
        startTimeText.setText(is24Hour ? TimeFormatUtils.formatTimeHM(60 * (sleepSilent.getStartH() * 60 +
                sleepSilent.getStartM()), true) : TimeFormatUtils.formatTimestamp(
                this, 60 * (sleepSilent.getStartH() * 60 + sleepSilent.getStartM()), true, true, false));
        StringBuilder sb = new StringBuilder();
        // The stop is shown as the next day when it is earlier than the start. Hours are compared
        // first, and minutes only when the hours match. For example, start 22:30 and stop 06:00
        // gives 22 > 6, so the label reads tomorrow 06:00 and sameDay is false. Start 08:10 and
        // stop 08:40 stays on the same day.
        if (sleepSilent.getStartH() != sleepSilent.getStopH()) {
            if (sleepSilent.getStartH() > sleepSilent.getStopH()) {
                sb.append(getString(R.string.tomorrow)).append(" ");
                sameDay = false;
            } else {
                sameDay = true;
            }
        } else {
            if (sleepSilent.getStartM() > sleepSilent.getStopM()) {
                sb.append(getString(R.string.tomorrow)).append(" ");
                sameDay = false;
            } else {
                sameDay = true;
            }
        }
        sb.append(is24Hour ? TimeFormatUtils.formatTimeHM(
                60 * (sleepSilent.getStopH() * 60 + sleepSilent.getStopM()),
                true) : TimeFormatUtils.formatTimestamp(
                this, 60 * (sleepSilent.getStopH() * 60 + sleepSilent.getStopM()), true, true,
                false));
        stopTimeText.setText(sb.toString());
    }

    @Override
    public void onClick(View view) {
        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.device_screen_fail_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!deviceManager.isConnected()) {
            Toast.makeText(this, R.string.device_screen_fail_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }
        // Times can only be edited while the lock is enabled; in unlock mode taps do nothing.
        if (sleepSilent == null || !sleepSilent.isEnable())
            return;
        android.support.v4.app.FragmentManager fm;
        int hour;
        int min;
        TimerDialog.OnTimeSetListener listener;
        switch (view.getId()) {
            case R.id.start_time:
                fm = getSupportFragmentManager();
                // The picker opens on the stored start time; the listener adjusts the chosen time
                // and saves it.
                hour = sleepSilent.getStartH();
                min = sleepSilent.getStartM();
                listener = new TimerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimerDialog timerDialog, int hourOfDay, int minute) {
                        // The dialog closes before validation, so a rejected value also closes it
                        // without saving.
                        timerDialog.dismiss();
                        AppLogger.logDebug(TAG, "hour:" + hourOfDay + ",min:" + minute);
                        if (hourOfDay > 24 || minute > 60)
                            return;
                        int ih = sleepSilent.getStopH();
                        int im = sleepSilent.getStopM();
                        // Start must differ from stop, so move it one minute later
                        int newHour = hourOfDay;
                        int newMin = minute;
                        // A start equal to the stop moves one minute later. For example, 07:59
                        // becomes 08:00; 23:59 wraps to 00:00.
                        if (hourOfDay == ih && im == minute) {
                            if (im != 59) {
                                newMin += 1;
                            } else {
                                newMin = 0;
                                newHour = (newHour + 1) % 24;
                            }
                        }
                        // Labels update before saveSleepSilent, so the new time shows even when
                        // the device is disconnected and the save returns early.
                        sleepSilent.setStartH(newHour);
                        sleepSilent.setStartM(newMin);
                        refreshTimeTexts();
                        saveSleepSilent();
                    }
                };
                break;
            case R.id.start2_time:
                fm = getSupportFragmentManager();
                // Same flow as the start picker, but it opens on the stop time and writes to it.
                hour = sleepSilent.getStopH();
                min = sleepSilent.getStopM();
                listener = new TimerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimerDialog timerDialog, int hourOfDay, int minute) {
                        timerDialog.dismiss();
                        AppLogger.logDebug(TAG, "hour:" + hourOfDay + ",min:" + minute);
                        if (hourOfDay > 24 || minute > 60)
                            return;
                        int ih = sleepSilent.getStartH();
                        int im = sleepSilent.getStartM();
                        // Stop must differ from start, so move it one minute earlier
                        int newHour = hourOfDay;
                        int newMin = minute;
                        // A stop equal to the start moves one minute earlier. For example, 08:00
                        // becomes 07:59; 00:00 wraps to 23:59.
                        if (hourOfDay == ih && minute == im) {
                            if (im != 0) {
                                newMin -= 1;
                            } else {
                                // Adding 23 modulo 24 steps back one hour without going negative:
                                // hour 0 becomes 23.
                                newHour = (newHour + 23) % 24;
                                newMin = 59;
                            }
                        }
                        sleepSilent.setStopH(newHour);
                        sleepSilent.setStopM(newMin);
                        refreshTimeTexts();
                        saveSleepSilent();
                    }
                };
                break;
            default:
                return;
        }
        // fm, hour, min and listener are all set by the switch; any other view id has already
        // returned.
        TimerDialog.newInstance(fm, hour, min, listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_locker);
        // deviceManager is assigned before any listener can fire, because the radio and click
        // handlers all query it.
        deviceManager = DeviceManager.getInstance();
        initViews();
        userSettingVM = ViewModelProviders.of(this).get(UserSettingVM.class);
        // The observer can fire again on later setting updates. Each time it rebuilds
        // deviceSettings and sleepSilent and refreshes the views.
        userSettingVM.getUserSetting().observe(this, new Observer<Resource<UserSetting>>() {
            @Override
            public void onChanged(Resource<UserSetting> resource) {
                new Resource.ResourceBaseHandler() {
                    @Override
                    protected void onResSuccess(Object data) {
                        handleSetting((UserSetting) data);
                    }

                    protected void handleSetting(UserSetting userSetting) {
                        // A missing setting or device-settings part becomes an empty
                        // DeviceSettings. Empty sleepSilent JSON becomes a default SleepSilent
                        // that is not sent to the device. Stored JSON is parsed and pushed to the
                        // device straight away.
                        super.onResSuccess(userSetting);
                        if (userSetting != null && userSetting.getDeviceSettings() != null) {
                            deviceSettings = userSetting.getDeviceSettings();
                        } else {
                            deviceSettings = new DeviceSettings();
                        }
                        if (TextUtils.isEmpty(deviceSettings.sleepSilent)) {
                            sleepSilent = new SleepSilent();
                        } else {
                            sleepSilent = SleepSilent.fromJson(deviceSettings.sleepSilent);
                            deviceManager.setScreenLock(sleepSilent.toByte());
                        }
                        AppLogger.logDebug(TAG, sleepSilent.toString());
                        refreshLockModeViews();
                        refreshTimeTexts();
                    }

                    @Override
                    protected void onResFail(String resMsg) {
                        super.onResFail(resMsg);
                        // On failure only deviceSettings is replaced. sleepSilent keeps its value,
                        // which is null on a first load and leaves every control inactive.
                        deviceSettings = new DeviceSettings();
                    }
                }.handle(ScreenLockerActivity.this, resource);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up a change to the system 12/24-hour setting made while the screen was hidden.
        is24Hour = DateFormat.is24HourFormat(this);
        refreshTimeTexts();
    }
}
