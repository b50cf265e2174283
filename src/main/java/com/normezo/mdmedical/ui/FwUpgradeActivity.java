/*
 * Flashes a firmware or font file to the bound device and shows progress, failure or low battery.
 * The two static starters check the device state and launch it with three boolean extras:
 * firmware, font and cloud. onCreate starts a private HandlerThread and, if the battery is above
 * 10, runs prepareAndFlash on SmartExecutor. That method copies a bundled asset into files/fw,
 * except in cloud mode, and passes the path to DeviceManager.writeWithCallback with
 * progressListener. The listener posts message codes to the handler thread, and dispatchMessage
 * maps them to UI actions on the main thread. The shared finished flag gates the back button and
 * stops a second failure report.
 */
package com.normezo.mdmedical.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.ble.device.DfuUpdater;
import app.device.model.ResourceType;
import app.device.model.VersionInfo;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.model.ModeState;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.AssetsUtils;
import com.normezo.mdmedical.utils.DisplayUtils;
import com.normezo.mdmedical.utils.SmartExecutor;
import com.normezo.mdmedical.utils.StringUtils;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Runs a firmware or font upgrade and shows its progress.
 */
public class FwUpgradeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "FwUpgradeActivity";
    /**
     * Bound to the HandlerThread started in onCreate; set to null in onDestroy, so listener
     * callbacks that arrive after that post nothing.
     */
    private Handler handler;
    /**
     * Written by the flashing callback and read on the UI thread by updateProgress.
     */
    private long totalSize;
    private long currentSize = 0;
    private int startTime;
    private TextView titleView;
    private TextView subTitleView;
    private TextView buttonView;
    private TextView processView;
    private ImageView statusIcon;
    private boolean isFirmware;
    private boolean isFont;
    private boolean isCloud;
    /**
     * Becomes true on success, failure, copy error or connection loss; until then back presses are
     * ignored.
     */
    private boolean finished = false;
    DeviceManager device;

    /**
     * Runs on the handler thread: 0 updates progress, 1 succeeds, 2 fails, and any other code is
     * dropped. Success and failure remove pending progress messages, so no delayed update
     * overwrites the result screen.
     */
    private void dispatchMessage(Message msg) {
        final Runnable action;
        switch (msg.what) {
            case 0:
                action = this::updateProgress;
                break;
            case 1:
                this.handler.removeMessages(0);
                action = this::onUpgradeSuccess;
                break;
            case 2:
                this.handler.removeMessages(0);
                action = this::onUpgradeFailedMessage;
                break;
            default:
                return;
        }
        // The handler thread is not the UI thread, so every view change is posted to it.
        runOnUiThread(action);
    }

    private SpannableStringBuilder highlightPercent(String upgradeString, String percentage) {
        SpannableStringBuilder valueStyle = new SpannableStringBuilder(upgradeString);
        // indexOf finds the first match, so the bold, 20dp black style lands on the first place
        // the digits appear in the full string.
        int percentageIndex = upgradeString.indexOf(percentage);
        valueStyle.setSpan(new StyleSpan(Typeface.BOLD), percentageIndex, percentageIndex + percentage.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        valueStyle.setSpan(new AbsoluteSizeSpan(DisplayUtils.dp2px(this,20.0F)), percentageIndex, percentageIndex + percentage.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        valueStyle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getBaseContext(), R.color.black)), percentageIndex, percentageIndex + percentage.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return valueStyle;
    }

    public static boolean startIfNeeded(Activity activity, int requestCode) {
        DeviceManager deviceManager = DeviceManager.getInstance();
        // Logs the four gate values joined without separators.
        AppLogger.logInfo(TAG,"StartMe" + deviceManager.isConnected() + deviceManager.isBound() + !deviceManager.isBusy() + !Keeper2.isFirstUpgrade());
        if (deviceManager.isConnected() && deviceManager.isBound()
                && !deviceManager.isBusy() &&
                !Keeper2.isFirstUpgrade()) {
            String deviceName = Keeper2.getBoundDevicesName();
            VersionInfo status = deviceManager.getStatus();
            String firmwareVersion = deviceManager.getFirmwareVersion();
            AppLogger.logInfo(TAG,"version" + firmwareVersion + (status != null ? status.fontVer : null));
            boolean isFirmwareValid;
            if (!TextUtils.isEmpty(firmwareVersion)) {
                isFirmwareValid = StringUtils.parseFirmwareVersion(firmwareVersion) < StringUtils.parseFirmwareVersion("V2.0.7.23");
            } else {
                isFirmwareValid = false;
            }
            // The font needs upgrading only when the status is present and fontVer is below 1.
            boolean isFontValid = status != null && status.fontVer < 1;
            AppLogger.logInfo(TAG,"result" + isFirmwareValid + isFontValid);
            if ((isFirmwareValid || isFontValid) && deviceName.equals(Keeper2.getBoundDevicesName())) {
                Intent upgradeActivityIntent = new Intent(activity, FwUpgradeActivity.class);
                // Firmware and font can both be flagged, but the flashing steps read only
                // isFirmware, so firmware wins.
                upgradeActivityIntent.putExtra("upgrade_firmware", isFirmwareValid);
                upgradeActivityIntent.putExtra("upgrade_font", isFontValid);
                upgradeActivityIntent.putExtra("upgrade_cloud", false);
                // Returns true only when the activity was actually launched.
                activity.startActivityForResult(upgradeActivityIntent, requestCode);
                return true;
            }
        }
        return false;
    }

    public static boolean startCloudUpgrade(Activity activity, int requestCode) {
        DeviceManager deviceManager = DeviceManager.getInstance();
        // Applies the same device gate as startIfNeeded but skips the version checks and always
        // asks for firmware.
        if (deviceManager.isConnected() && deviceManager.isBound()
                && !deviceManager.isBusy() && !Keeper2.isFirstUpgrade()) {
            Intent upgradeActivityIntent = new Intent(activity, FwUpgradeActivity.class);
            upgradeActivityIntent.putExtra("upgrade_firmware", true);
            upgradeActivityIntent.putExtra("upgrade_font", false);
            upgradeActivityIntent.putExtra("upgrade_cloud", true);
            activity.startActivityForResult(upgradeActivityIntent, requestCode);
            return true;
        }
        return false;
    }

    /**
     * Switches to the in-progress screen, hides the button so the user can't leave, and starts
     * flashing off the UI thread.
     */
    private void toggleFilterSwitch() {
        this.titleView.setText(getString(this.isFirmware ? R.string.upgrading_title : R.string.upgrading_ft_title));
        this.buttonView.setVisibility(View.INVISIBLE);
        this.processView.setText(getString(R.string.upgrade_updating));
        this.processView.setVisibility(View.VISIBLE);
        this.statusIcon.setImageResource(R.drawable.error_lostband);
        this.startTime = (int) (System.currentTimeMillis() / 1000L);
        SmartExecutor.getExecutor().execute(this::prepareAndFlash);
    }

    /**
     * Shows the failure screen and brings the button back so the user can close the activity.
     */
    private void showFailed() {
        String name = getString(R.string.product_name);
        this.titleView.setText(getString(this.isFirmware ? R.string.upgrade_failed_title : R.string.upgrade_ft_failed_title));
        this.subTitleView.setText(getString(this.isFirmware ? R.string.upgrade_reboot : R.string.upgrade_ft_reboot));
        this.processView.setVisibility(View.INVISIBLE);
        this.buttonView.setVisibility(View.VISIBLE);
        this.statusIcon.setImageResource(R.drawable.bind_healthy_band_error_lostband);

    }

    /**
     * Shown instead of flashing when the battery is at or below 10; nothing is written to the
     * device.
     */
    private void showLowPower() {
        this.titleView.setText(getString(this.isFirmware ? R.string.upgrade_low_power_title : R.string.upgrade_low_power_title_font));
        this.subTitleView.setText(getString(this.isFirmware ? R.string.upgrade_low_power_sub_title : R.string.upgrade_low_power_sub_title_font));
        this.processView.setVisibility(View.INVISIBLE);
        this.buttonView.setVisibility(View.VISIBLE);
        this.statusIcon.setImageResource(R.drawable.low_power);
    }

    private void onUpgradeFailedMessage() {
        showFailed();
    }

    private void onUpgradeSuccess() {
        // For firmware the toast shows the reboot text; for font it shows the font success text.
        Toast.makeText(this, this.isFirmware ? (getString(R.string.upgrade_dialog_reboot) + "\n" + getString(R.string.upgrade_dialog_reboot_sub)) : getString(this.isFirmware ? R.string.upgrade_fw_success : R.string.upgrade_ft_success), Toast.LENGTH_LONG).show();
        // Passes -1, the value of Activity.RESULT_OK, back to the caller.
        setResult(-1);
        finish();
    }

    private final DfuUpdater.DfuListener progressListener = new DfuUpdater.DfuListener() {
        @Override
        public void onSuccess() {
            // Set before posting, so back presses work even if the handler is gone.
            finished = true;
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void onFailure(int error) {
            finished = true;
            if (handler != null) {
                handler.sendEmptyMessage(2);
            }
        }

        @Override
        public void onProgress(long total, long current) {
            AppLogger.logDebug("FwUpgradeActivity", "Progress: " +  current + "-" + total);
            FwUpgradeActivity.this.totalSize = total;
            FwUpgradeActivity.this.currentSize = current;
            Handler h = FwUpgradeActivity.this.handler;
            if (h != null) {
                h.sendEmptyMessage(3);
                // Delays the progress update by one second.
                h.sendEmptyMessageDelayed(0, 1000L);
            }
        }
    };

    private void updateProgress() {
        // Integer percentage: current 512000 of total 2048000 gives 25, shown as "25".
        String progress = String.valueOf(this.currentSize * 100L / this.totalSize);
        if (!TextUtils.isEmpty(progress)) {
            String upgradeString = String.format(getString(R.string.upgrade_percent), progress);
            this.processView.setText(highlightPercent(upgradeString, progress));
        }
    }

    private void prepareAndFlash() {
        File dir = new File(getFilesDir(), "fw");
        if (!dir.exists()) {
            dir.mkdir();
        }
        // Firmware and font go to different files in files/fw, and a copy overwrites the previous
        // file at that path.
        File ecgFirmware = new File(dir, this.isFirmware ? "PAMB.data" : "HZ16.data");
        String builtInFirmwareName = this.isFirmware ? "PAMB.fw" : "HZ16.ft";
        // Cloud mode skips the copy and writes whatever file is already at that path.
        if (!this.isCloud && !AssetsUtils.copyAssetFile(this, builtInFirmwareName, ecgFirmware.getAbsolutePath())) {
            AppLogger.logInfo(TAG,"upgrade failed, copy error:" + ecgFirmware.getAbsolutePath());
            this.finished = true;
            Handler h = this.handler;
            if (h != null) {
                // A failed copy uses the same failure code as a failed transfer.
                h.sendEmptyMessage(2);
            }
            return;
        }
        // Returns at once; results come back through progressListener.
        device.writeWithCallback(this, ecgFirmware.getAbsolutePath(), this.isFirmware ? ResourceType.FIRMWARE : ResourceType.FONT, this.progressListener);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed until a result is known.
        if (this.finished) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.custom_btn) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fw_upgrade);
        getSupportActionBar().hide();
        this.isFirmware = getIntent().getBooleanExtra("upgrade_firmware", false);
        this.isFont = getIntent().getBooleanExtra("upgrade_font", false);
        this.isCloud = getIntent().getBooleanExtra("upgrade_cloud", false);
        this.titleView = findViewById(R.id.upgrade_title);
        this.subTitleView = findViewById(R.id.upgrade_subTitle);
        this.statusIcon = findViewById(R.id.status_icon);
        this.processView = findViewById(R.id.tv_upgrade_process);
        this.buttonView = findViewById(R.id.custom_btn);
        this.buttonView.setOnClickListener(this);
        this.buttonView.setText(R.string.got_it);
        this.device = DeviceManager.getInstance();
        acquireWakeLock();
        HandlerThread hb = new HandlerThread(TAG);
        hb.start();
        this.handler = new Handler(hb.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                FwUpgradeActivity.this.dispatchMessage(msg);
            }
        };
        this.finished = false;
        // The battery is checked before anything is started; 10 or below shows the low-power
        // screen.
        if (device.getBattery().level <= 10) {
            showLowPower();
            // In both branches this records upgrade state in Keeper2, which the starters check
            // before launching again.
            Keeper2.setFirstUpgrade(true);
        } else {
            toggleFilterSwitch();
            Keeper2.setFirstUpgrade(!isFirmware || !isFont);
        }
        registerEventBus();
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        this.handler.removeCallbacksAndMessages(null);
        // Quitting the looper ends the HandlerThread started in onCreate.
        this.handler.getLooper().quit();
        this.handler = null;
        unregisterEventBus();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ModeState modeState) {
        AppLogger.logInfo(TAG,"DeviceConnectEvent " + modeState);
        // Losing the device or turning Bluetooth off before a result reports a failure only once,
        // guarded by finished.
        if ((modeState.isLost() || !modeState.isBluetoothOn()) && !this.finished) {
            this.finished = true;
            this.handler.sendEmptyMessage(2);
        }
    }

}
