package com.normezo.mdmedical.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ble.data.AccelerometerData;
import app.ble.data.ActivityData;
import app.ble.data.EcgData;
import app.ble.data.PpgData;
import app.device.model.Battery;
import app.util.Logger;

import com.normezo.algo.healthcare.HealthCare;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.bluetooth.BleScanHelper;
import com.normezo.mdmedical.bluetooth.BleScanListener;
import com.normezo.mdmedical.bluetooth.DeviceSource;
import com.normezo.mdmedical.bluetooth.DeviceType;
import com.normezo.mdmedical.bluetooth.ScannedDevice;
import com.normezo.mdmedical.bluetooth.SensorDataListener;
import com.normezo.mdmedical.bluetooth.SyncListener;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.model.ModeState;
import com.normezo.mdmedical.model.TokenEvent;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.models.UrlVersion;
import com.normezo.mdmedical.models.UserSetting;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.receiver.ConnectivityReceiver;
import com.normezo.mdmedical.viewmodel2.UserSettingRepository;
import com.normezo.mdmedical.sensor.SensorTaskManager;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.task.BgTaskManager;
import com.normezo.mdmedical.task.UnitUploadTask;
import com.normezo.mdmedical.ui.bind.BindDeviceActivity;
import com.normezo.mdmedical.ui.customization.dialog.FilterDialog;
import com.normezo.mdmedical.ui.customization.dialog.GainDialog;
import com.normezo.mdmedical.ui.customization.dialog.MessageDialog;
import com.normezo.mdmedical.ui.customization.dialog.SpeedDialog;
import com.normezo.mdmedical.ui.customization.view.ECGAnimLineView;
import com.normezo.mdmedical.ui.customization.view.FillWidthImageView;
import com.normezo.mdmedical.ui.login.LoginActivity;
import com.normezo.mdmedical.ui.login.LogoutActivity;
import com.normezo.mdmedical.ui.setting.SettingActivity;
import com.normezo.mdmedical.ui.upgrade.ApkUpgradeUtils;
import com.normezo.mdmedical.ui.web.WebActivity;
import com.normezo.mdmedical.ui.web.WebItem;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.DisplayUtils;
import com.normezo.mdmedical.utils.DurationTimer;
import com.normezo.mdmedical.utils.GsonHelper;
import com.normezo.mdmedical.utils.ImageLoader;
import com.normezo.mdmedical.utils.LocaleUtils;
import com.normezo.mdmedical.utils.NetworkUtils;
import com.normezo.mdmedical.utils.PermissionUtils;
import com.normezo.mdmedical.utils.UserProfileManager;
import com.normezo.mdmedical.viewmodel.UserProfileVM;
import com.normezo.mdmedical.web.SportWebApi;
import com.normezo.mdmedical.web.UserWebApi;
import com.normezo.mdmedical.web.model.SportData;
import com.normezo.mdmedical.web.model.UserProfile;
import com.normezo.passport.AccountManager;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own observer of the user-profile LiveData, its own drawer item listener, the
 * click listener for every button and drawer header entry, and the long-click listener for the two
 * tip texts; these callbacks run on the UI thread, while the handlers below run on their own
 * threads.
 */
public class ECGMeasureActivity extends BaseActivity implements Observer<Resource<UserProfile>>,
        NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Request codes for startActivityForResult; onActivityResult reconnects the band after
     * REQUEST_BLUETOOTH, REQUEST_BAND, REQUEST_DEVICE and REQUEST_UPGRADE and returns at once for
     * any other code. PARAM_BIND is compared with the "param_type" intent extra in onCreate to
     * open the bind screen right away.
     */
    public static int REQUEST_BLUETOOTH = 2;
    public static int REQUEST_BAND = 3;
    public static int REQUEST_DEVICE = 4;
    public static int REQUEST_UPGRADE = 5;
    public static int PARAM_BIND = 1;
    /**
     * Passed to every Keeper2 gain, speed and filter getter and setter, so the chart settings read
     * and written here are the ones stored under this tag.
     */
    private static String TAG = "ECGMeasureActivity";
    private Toolbar toolbar;// 标题
    private ECGAnimLineView ecgChart;// 波形
    private View ecgLayout;
    DrawerLayout drawerLayout;// 整体布局
    // 如果采集过程重启后继续.就显示提示.
    private boolean resumedAfterCrash = false;
    private View statusLayout;// 第一排 绑定与信号展示
    private View appBar;
    private TextView fullScreenButton;// 全屏按钮
    private TextView connectButton;// 绑定与打开蓝牙展示
    private View batteryView;// 电量展示
    private TextView heartText;// 右侧心跳展示
    private FillWidthImageView prepareGif;
    private TextView wristMeasureButton;// 手表测量
    private TextView chestMeasureButton;// 胸带测量
    private TextView bindWristButton;// 未绑定佩戴展示
    private TextView finishMeasureButton;// 胸带结束展示
    private TextView ecgParamButton;
    private View ecgParamLayout;// 右侧原有布局
    // 右侧各个按钮
    private TextView gainButton;// 增益
    private TextView speedButton;// 走速
    private TextView filterButton;// 滤波
    private View controlLayout;// 图表下侧按钮布局
    private TextView statusText;// 展示状态
    private TextView adviceText;// 展示说明与建议
    private TextView noticeTipText;// 提示
    /**
     * Each of these three handlers runs on its own HandlerThread created in setupHandlers;
     * onCreate calls setupHandlers before updateButtons, tryStartSync or connectWristband, because
     * those paths post to the work handler.
     */
    private Handler workHandler;// 工作处理
    private Handler parseHandler;// 解析处理
    private Handler ioHandler;// 流处理 文件传输
    private Realm realm;// Realm缓存
    private HealthCare healthCare;
    // 硬件相关
    private DeviceManager deviceManager;// 硬件连接相关
    private String boundDeviceAddress;// 绑定设备地址
    /**
     * Counts sample batches reported with a not-ok signal during a wrist session;
     * startMeasureTimer resets it, and the seventh such batch (count 7 > 6) ends the wait and
     * triggers the prepare prompt.
     */
    private int abnormalSignalCount;// 检测到异常信号 判断未佩戴
    private TextView topTipText;// 顶部提示
    private TextView middleTipText;// 中部提示
    private TextView modeText;// 展示普通胸带模式
    private TextView analyzeTipText;// 正在分析中提示
    private TextView userNameText;// 侧边姓名
    private ImageView portraitImage;// 侧边头像
    private TextView interruptFirstText;// 中断首行
    private TextView interruptSecondText;// 中断次行
    private ImageView measureStartImage;// 开始测量大图标
    private ImageView measureStartSmallImage;// 开始测量小图标
    private TextView syncingText;// 同步数据提示
    private LiveData<Resource<UserProfile>> userProfileLiveData;// livedata 用户数据
    private BroadcastReceiver timeReceiver;//时间改变监听
    private boolean isForeground;
    /**
     * connectWristband sets this to false when it has to ask for location permission, so that
     * onPermissionChecked starts the connect once the permission is granted; onStart asks with
     * true, so a grant there starts nothing. It goes back to true after every permission result.
     */
    private boolean permissionGranted = true;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Set by onCreate (300 ms late when the bind screen opens first) and consumed once by
     * showNoticeIfNeeded during onStart.
     */
    private boolean showNotice;
    /**
     * True from a mutually-exclusive-login event that arrives while sampling until IO message 2
     * has saved the record; while true, onEvent ignores further token events, and message 2
     * replays pendingInvalidTokenEvent instead of uploading.
     */
    private boolean tokenInvalidCleaning;//Token失效
    private TokenEvent pendingInvalidTokenEvent;
    /**
     * Also works as the cancel flag of a sync: cancelSyncing clears it, the sync callbacks drop
     * data while it is false, and syncOfflineData treats a false value after startDataSync as a
     * failed sync.
     */
    private boolean syncingData;//同步数据
    private boolean chestMode;// 胸带模式
    /**
     * Copied from ModeState.isBluetoothSwitched on each connection event; while it is true,
     * updateWristStatus shows the plain connecting status instead of the yellow chest-session
     * warning.
     */
    private boolean wristDisconnected = false;// 手表断开连接
    /**
     * Kept so that showAnalyzing and an automatic chest resume on reconnect can dismiss the
     * continue-or-abort dialog that was shown after the 20-minute reconnect window.
     */
    private MessageDialog crashDialog = null;// 展示断开连接
    private SensorTaskManager dataRecorder = null;
    /**
     * Set once the wrist wait has seen seven not-ok batches; from then on onSampleData uses the
     * signal flag to start or cancel the interrupt countdown.
     */
    private boolean noSignalDetected = false;// 无信号状态
    /**
     * True while the 5-second interrupt countdown driven by work messages 5 and 7 runs; while it
     * is true, ECG batches are neither recorded nor sent to the parse thread.
     */
    private boolean countdownRunning = false;// 倒计时状态
    /**
     * Samples are recorded and drawn only while this is true; beginPrepareMeasure and startMeasure
     * set it, stopWristMeasure clears it, and startMeasure returns at once while it is set.
     */
    private boolean measuring = false;// 测量中
    /**
     * Wider session flag, true from the start button until the idle, failure or result screen; it
     * blocks back, logout, offline sync and most menu entries, and the prompt and interrupt
     * screens do nothing while it is false.
     */
    private boolean sampling = false;// 采样中
    private boolean isLandscape = false;// 现在是全屏状态
    private boolean smoothEnabled = false;// 是否滤波
    /**
     * Timer start times are in milliseconds, and 0 means the timer is not running; the one-second
     * work tick (message 12) compares each with the clock and clears it once it fires. This one
     * sends message 8 after 20 seconds without a connection.
     */
    private long connectStartTime = 0;//开始连接
    /**
     * Sends message 8 after 60 seconds; handlePressConnecting then restarts it while a chest
     * session still shows the yellow disconnect warning, so the reconnect is retried once a
     * minute.
     */
    private long wristTimeoutStart = 0;// 手表超时
    /**
     * Sends message 9 every 15 minutes and is restarted each time, so the periodic offline sync
     * keeps repeating.
     */
    private long syncCheckTime = 0;//同步超时
    /**
     * Sends message 4 after 20 seconds if the wrist wait has not yet seen seven not-ok batches.
     */
    private long noSignalStartTime = 0;//未佩戴超时
    /**
     * Remaining seconds of the interrupt countdown: message 5 sets it to 5 and each message 7
     * takes one away.
     */
    private int countdownSeconds;//倒计时秒数
    /**
     * Start of the chest session, mirrored into Keeper2 on every tick so that a resumed session
     * keeps its first start time; after 24 hours message 10 ends the session.
     */
    private long measureStartTime = 0;//采集开始时间
    /**
     * Set when a chest session loses the band or Bluetooth; after 20 minutes without a reconnect,
     * message 111 asks whether to continue or abort.
     */
    private long reconnectStartTime = 0;//重连时间
    /**
     * Samples processed in the current session; the code counts 250 samples as one second, so
     * elapsedSeconds is sampleCounter / 250, and startMeasure seeds it from the saved duration so
     * a resumed session continues its clock.
     */
    private long sampleCounter = 0;// 采集次数
    /**
     * Whole seconds recorded: the chest clock, the wrist countdown (60 minus this value) and the
     * duration saved to Keeper2 all come from it.
     */
    private long elapsedSeconds = 0;// 已采集秒数
    private ContentObserver orientationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Logger.debug("ContentObserver,isLandscape:" + isLandscape);
            Logger.debug("ContentObserver :" + selfChange);
            setRequestedOrientation(selfChange ? ActivityInfo.SCREEN_ORIENTATION_SENSOR :
                    ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    };

    // 更新手表状态
    private void updateWristStatus() {
        removeSearchTimer();
        // An already-connecting status is left as it is, so repeated calls while a connect is
        // pending change nothing.
        if (statusText.getText().equals(getString(R.string.wristband_connecting))) {
            return;
        }
        connectButton.setVisibility(View.GONE);
        batteryView.setVisibility(View.GONE);
        statusText.setTextColor(Color.BLACK);
        String status;
        // During a chest session, a band that drops without a Bluetooth switch turns the bar
        // yellow with the disconnect text; every other case shows the neutral connecting text.
        if (sampling && chestMode && !wristDisconnected) {
            status = getString(R.string.measure_status_wristband_disconnect);
            statusLayout.setBackgroundColor(getResources().getColor(R.color.colorYellow));
            // The five-second vibration and the notification fire only on the change from the
            // connected text, so later calls during the same outage stay silent.
            if (statusText.getText().equals(getString(R.string.wristband_connected))) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(5000L);// 手表需要震动
                notifyWristBand(status);// 通知采集断开
            }
        } else {
            status = getString(R.string.wristband_connecting);
            statusLayout.setBackgroundColor(getResources().getColor(R.color.pale_grey_f4));
        }

        statusText.setText(status);

        // Starts the 20-second connect timeout only if it is not already running;
        // showWristConnected and showWristDisconnected reset it to 0.
        if (connectStartTime == 0) {
            connectStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Shows the disconnected bar with a connect button; both disconnect texts count as already
     * shown, so the yellow chest-session warning is not replaced by the grey one.
     */
    private void showWristDisconnected() {
        if (statusText.getText().equals(getString(R.string.wristband_disconnected)) || statusText
                .getText().equals(getString(R.string.measure_status_wristband_disconnect))) {
            //already disconnected
            return;
        }
        removeSearchTimer();
        // Both connect timeouts stop here, so the tick sends no message 8 once the user has been
        // offered the connect button.
        connectStartTime = 0;
        wristTimeoutStart = 0;
        connectButton.setVisibility(View.VISIBLE);
        connectButton.setText(R.string.button_connect);
        batteryView.setVisibility(View.GONE);
        String status = getString(R.string.wristband_disconnected);
        statusText.setText(status);
        statusLayout.setBackgroundColor(getResources().getColor(R.color.pale_grey_f4));
    }

    /**
     * Shows the connected bar, clears both connect timeouts and removes the disconnect
     * notification; it returns early when the connected text is already shown.
     */
    private void showWristConnected() {
        if (statusText.getText().equals(getString(R.string.wristband_connected))) {
            return;
        }

        connectStartTime = 0;
        wristTimeoutStart = 0;
        connectButton.setVisibility(View.GONE);
        // Null makes updateBattery read the level from DeviceManager itself.
        updateBattery(null);
        String status = getString(R.string.wristband_connected);
        statusText.setTextColor(Color.BLACK);
        statusText.setText(status);

        statusLayout.setBackgroundColor(getResources().getColor(R.color.pale_grey_f4));
        cancelNotification();
    }

    /**
     * The connect button text becomes open_ble, which onClick maps to checkBluetooth.
     */
    private void showBleOff() {
        String status = getString(R.string.ble_not_open);
        connectButton.setVisibility(View.VISIBLE);
        connectButton.setText(R.string.open_ble);
        batteryView.setVisibility(View.GONE);
        statusText.setTextColor(Color.BLACK);
        statusText.setText(status);
    }

    /**
     * Returns the controls to the two start buttons; it resets sampleCounter and sampling but
     * leaves measuring, chestMode and elapsedSeconds as they are.
     */
    private void showIdleState() {
        sampleCounter = 0;
        sampling = false;
        removeSearchTimer();
        wristMeasureButton.setVisibility(View.VISIBLE);
        chestMeasureButton.setVisibility(View.VISIBLE);
        finishMeasureButton.setVisibility(View.GONE);
        bindWristButton.setVisibility(View.GONE);
        topTipText.setVisibility(View.GONE);
        middleTipText.setVisibility(View.GONE);
        measureStartImage.setVisibility(View.GONE);
        measureStartSmallImage.setVisibility(View.GONE);
        interruptFirstText.setVisibility(View.GONE);
        interruptSecondText.setVisibility(View.GONE);
        analyzeTipText.setVisibility(View.GONE);
        heartText.setVisibility(View.GONE);
        noticeTipText.setVisibility(View.GONE);
    }

    // 采集刚开始连接
    private void showConnectingState() {
        // Only acts when the band is connected; otherwise nothing on screen changes.
        if (deviceManager.isConnected()) {
            // Two seconds later restartMeasureFlow shows the press prompt and starts sampling on
            // the work thread.
            topTipText.postDelayed(() -> {
                restartMeasureFlow();
            }, 2000L);
            wristMeasureButton.setVisibility(View.GONE);
            chestMeasureButton.setVisibility(View.GONE);
            finishMeasureButton.setVisibility(View.GONE);
            bindWristButton.setVisibility(View.GONE);
            topTipText.setText(getString(R.string.ecg_measuring_connecting_title));
            TextPaint tp = topTipText.getPaint();
            tp.setAntiAlias(true);
            tp.setStyle(Paint.Style.FILL_AND_STROKE);
            tp.setStrokeWidth(2.5f);
            topTipText.setVisibility(View.VISIBLE);
            middleTipText.setVisibility(View.GONE);
            measureStartImage.setVisibility(View.GONE);
            measureStartSmallImage.setVisibility(View.GONE);
            interruptFirstText.setVisibility(View.GONE);
            interruptSecondText.setVisibility(View.GONE);
            showStartIcon();
            heartText.setVisibility(View.VISIBLE);
            heartText.setText(getString(R.string.heart_bmp, "--"));
        }
    }

    /**
     * Press prompt of a wrist session; it does nothing if the session was cancelled (sampling
     * false) while the two-second delay ran.
     */
    private void showPressPrompt() {
        if (!sampling) {
            return;
        }
        wristMeasureButton.setVisibility(View.GONE);
        chestMeasureButton.setVisibility(View.GONE);
        finishMeasureButton.setVisibility(View.GONE);
        bindWristButton.setVisibility(View.GONE);
        topTipText.setText(getString(R.string.ecg_measuring_press_title));
        TextPaint tp = topTipText.getPaint();
        tp.setAntiAlias(true);
        tp.setStyle(Paint.Style.FILL_AND_STROKE);
        tp.setStrokeWidth(2.5f);
        topTipText.setVisibility(View.VISIBLE);
        middleTipText.setVisibility(View.GONE);
        measureStartImage.setVisibility(View.GONE);
        measureStartSmallImage.setVisibility(View.GONE);
        interruptFirstText.setVisibility(View.GONE);
        interruptSecondText.setVisibility(View.GONE);
        noticeTipText.setVisibility(View.GONE);
        showStartIconChest();
    }


    /**
     * Prepare prompt, reached through work message 3 after the seventh not-ok batch; like the
     * press prompt it does nothing once sampling is false.
     */
    private void showPreparePrompt() {
        if (!sampling) {
            return;
        }
        wristMeasureButton.setVisibility(View.GONE);
        chestMeasureButton.setVisibility(View.GONE);
        finishMeasureButton.setVisibility(View.GONE);
        bindWristButton.setVisibility(View.GONE);
        topTipText.setText(getString(R.string.ecg_measuring_prepare_title));
        TextPaint tp = topTipText.getPaint();
        tp.setAntiAlias(true);
        tp.setStyle(Paint.Style.FILL_AND_STROKE);
        tp.setStrokeWidth(2.5f);
        topTipText.setVisibility(View.VISIBLE);
        middleTipText.setVisibility(View.GONE);
        measureStartImage.setVisibility(View.GONE);
        measureStartSmallImage.setVisibility(View.GONE);
        interruptFirstText.setVisibility(View.GONE);
        interruptSecondText.setVisibility(View.GONE);
        noticeTipText.setVisibility(View.GONE);
        showStartIconPrepare();
        // After 3.5 seconds beginPrepareMeasure opens the record and sets measuring, so only
        // samples from then on count toward the 60 seconds.
        topTipText.postDelayed(() -> {
            beginPrepareMeasure();
        }, 3500L);
    }

    /**
     * Chest mode shows the elapsed clock, the finish button and an 85 dp notice; wrist mode shows
     * the remaining-seconds countdown, the small icon and a 70 dp notice.
     */
    private void showMeasuringProgress() {
        if (!sampling) {
            return;
        }
        removeSearchTimer();
        wristMeasureButton.setVisibility(View.GONE);
        chestMeasureButton.setVisibility(View.GONE);
        bindWristButton.setVisibility(View.GONE);
        interruptFirstText.setVisibility(View.GONE);
        interruptSecondText.setVisibility(View.GONE);
        heartText.setVisibility(View.VISIBLE);
        heartText.setText(getString(R.string.heart_bmp, "--"));
        ViewGroup.LayoutParams lp;
        if (chestMode) {
            finishMeasureButton.setVisibility(View.VISIBLE);
            topTipText.setText(formatElapsed(elapsedSeconds));
            topTipText.setVisibility(View.VISIBLE);
            middleTipText.setVisibility(View.GONE);
            measureStartImage.setVisibility(View.GONE);
            measureStartSmallImage.setVisibility(View.GONE);
            lp = noticeTipText.getLayoutParams();
            lp.height = DisplayUtils.dpToPx(this, 85.0F);
            noticeTipText.setLayoutParams(lp);
            noticeTipText.setVisibility(View.VISIBLE);
        } else {
            finishMeasureButton.setVisibility(View.GONE);
            TextPaint tp = topTipText.getPaint();
            tp.setAntiAlias(true);
            tp.setStyle(Paint.Style.FILL_AND_STROKE);
            tp.setStrokeWidth(0f);
            // Example: with elapsedSeconds 15 the text is built from "45", and highlightCountdown
            // bolds that number inside the measure_counter_down sentence.
            topTipText.setText(highlightCountdown(String.format(getString(R.string.measure_counter_down), 60 -
                    elapsedSeconds + ""), 60 - elapsedSeconds + ""));
            topTipText.setVisibility(View.VISIBLE);
            middleTipText.setVisibility(View.GONE);
            measureStartImage.setVisibility(View.GONE);
            measureStartSmallImage.setVisibility(View.VISIBLE);
            lp = noticeTipText.getLayoutParams();
            lp.height = DisplayUtils.dpToPx(this, 70.0F);
            noticeTipText.setLayoutParams(lp);
            noticeTipText.setVisibility(View.VISIBLE);
        }
    }

    // 分析中
    private void showAnalyzing() {
        // A continue-or-abort dialog still open is dismissed, so it does not sit over the
        // analyzing and result screens.
        if (crashDialog != null) {
            crashDialog.dismiss();
        }
        removeSearchTimer();
        wristMeasureButton.setVisibility(View.GONE);
        chestMeasureButton.setVisibility(View.GONE);
        bindWristButton.setVisibility(View.GONE);
        interruptFirstText.setVisibility(View.GONE);
        interruptSecondText.setVisibility(View.GONE);
        finishMeasureButton.setVisibility(View.GONE);
        topTipText.setVisibility(View.GONE);
        middleTipText.setVisibility(View.GONE);
        measureStartImage.setVisibility(View.GONE);
        measureStartSmallImage.setVisibility(View.GONE);
        analyzeTipText.setText(R.string.measure_analyze);
        analyzeTipText.setVisibility(View.VISIBLE);
        noticeTipText.setVisibility(View.GONE);
        // The chart is cleared a second later while the analyzing text stays; showMeasureResult
        // later checks that text's visibility to decide whether to show the result.
        analyzeTipText.postDelayed(() -> {
            resetChartAfterAnalyze();
        }, 1000L);
    }


    /**
     * With no bound band only the bind button is shown and the full-screen and parameter buttons
     * are greyed; onClick checks isBound for full screen and returns from the parameter button
     * while the bind button is visible.
     */
    private void showNoBound() {
        connectButton.setVisibility(View.GONE);
        batteryView.setVisibility(View.GONE);
        statusText.setText("");
        statusLayout.setBackgroundColor(getResources().getColor(R.color
                .white));
        wristMeasureButton.setVisibility(View.GONE);
        chestMeasureButton.setVisibility(View.GONE);
        finishMeasureButton.setVisibility(View.GONE);
        bindWristButton.setVisibility(View.VISIBLE);
        topTipText.setVisibility(View.GONE);
        middleTipText.setText(getString(R.string.no_bound));
        middleTipText.setVisibility(View.VISIBLE);
        interruptFirstText.setVisibility(View.GONE);
        interruptSecondText.setVisibility(View.GONE);
        noticeTipText.setVisibility(View.GONE);
        heartText.setVisibility(View.GONE);
        fullScreenButton.setTextColor(getResources().getColor(R.color.colorGrey));
        fullScreenButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable
                .icon_enlarge_unbind, 0, 0, 0);
        ecgParamButton.setTextColor(getResources().getColor(R.color.colorGrey));
        ecgParamButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R
                .drawable.icon_open_unbind, 0);
        if (!isLandscape) {
            statusLayout.setVisibility(View.VISIBLE);
        }
        ecgParamLayout.setVisibility(View.GONE);
    }

    /**
     * An offline sync starts only when Bluetooth is on, the band is bound and connected, no sync
     * is running, no session is sampling, and no unfinished chest duration is saved in Keeper2.
     */
    private void tryStartSync() {
        if (deviceManager.isBluetoothEnabled() && deviceManager.isBound() && deviceManager.isConnected()
                && !syncingData && !sampling && Keeper2.getMeasureDataDuration() == 0L) {
            // Posted to the work thread because syncOfflineData blocks while it waits for the
            // recorder queue and for startDataSync.
            workHandler.post(() -> {
                syncOfflineData();
            });
        }
    }

    /**
     * The flag is cleared first so sync callbacks that still arrive drop their data; the text is
     * then hidden on the UI thread and the band is asked to stop.
     */
    private void cancelSyncing() {
        if (syncingData) {
            syncingData = false;
            syncingText.post(() -> {
                hideSyncingTextNow();
            });
            deviceManager.stopDataSync();
        }
    }

    /**
     * Common start of sampling for both modes: a disconnected band clears measuring and starts
     * nothing; otherwise the signal counters and countdown state are reset for the new session.
     */
    private void startMeasureTimer() {
        if (!deviceManager.isConnected()) {
            measuring = false;
            return;
        }
        abnormalSignalCount = 0;
        noSignalDetected = false;
        countdownRunning = false;

        // Only wrist mode starts the 20-second no-signal timer; if seven not-ok batches have not
        // arrived by then, the tick sends message 4, which ends the session with the
        // press-overtime dialog.
        if (!chestMode) {
            noSignalStartTime = System.currentTimeMillis();
        }
        workHandler.post(() -> {
            startSampling();
        });
    }


    /**
     * Low cut-off is chosen in 0.01 to 1.5 and high cut-off in 20 to 75 (the two Pair ranges);
     * Keeper2 holds each value times 100 as an int.
     */
    private void showFilterDialog() {
        FilterDialog.newInstance(getSupportFragmentManager(), new FilterDialog.FilterListener() {
            @Override
            public void onRestoreDefault(FilterDialog dialog) {
                // Stored defaults 67 and 4000 are 0.67 and 40.0 in dialog units, matching the
                // setFRcoef call and the dialog values below.
                Keeper2.setLowFreq(67, TAG);
                Keeper2.setHighFreq(4000, TAG);
                healthCare.setFRcoef(0.67f, 40.0f);

                dialog.setFilterValues(0.67f, 40.0f, Keeper2.getFilter(TAG));
            }

            @Override
            public void onFilterValueChanged(FilterDialog dialog,
                                             FilterDialog.FilterType filterType, float progress) {
                if (filterType == FilterDialog.FilterType.FILTER_LOW) {
                    // Example: a low value of 0.5 is stored as 50, and the high value is read back
                    // times 0.01 (4000 gives 40.0), so both setFRcoef arguments are in dialog
                    // units.
                    Keeper2.setLowFreq((int) (100.0f * progress), TAG);
                    healthCare.setFRcoef(progress, Keeper2.getHighFreq(TAG) * 0.01f);
                } else {
                    Keeper2.setHighFreq((int) (100.0f * progress), TAG);
                    healthCare.setFRcoef(Keeper2.getLowFreq(TAG) * 0.01f, progress);
                }
            }

            @Override
            public void onFilterToggled(boolean checked) {
                Keeper2.setFilter(checked, TAG);
                smoothEnabled = checked;
                if (smoothEnabled) {
                    healthCare.setFRcoef(Keeper2.getLowFreq(TAG) * 0.01f,
                            Keeper2.getHighFreq(TAG) * 0.01f);
                } else {
                    // With filtering off the coefficients become 0.01 and 75.0, and processEcgData
                    // also skips Smooth and only divides each raw value by 1000.
                    healthCare.setFRcoef(0.01f, 75.0f);
                }
            }

            @Override
            public void onViewReady(FilterDialog dialog) {
                // Stored ints are divided by 100 for the dialog, for example 67 becomes 0.67.
                dialog.setFilterValues(Keeper2.getLowFreq(TAG) / 100.0f,
                        Keeper2.getHighFreq(TAG) / 100.0f, Keeper2.getFilter(TAG));
            }

            @Override
            public void onRangeCommitted(FilterDialog dialog) {
            }
        }, Pair.create(0.01f, 1.5f), Pair.create(20.0f, 75.0f));
    }


    /**
     * Maps the stored speed to a dialog choice: 12.5 is the first, 25 the second, and any other
     * value the third, which applySpeed turns back into 50.
     */
    private void showSpeedDialog() {
        float speed = Keeper2.getSpeedFactor(TAG);
        SpeedDialog.SpeedType speedType;
        if (speed == 12.5f) {
            speedType = SpeedDialog.SpeedType.SPEED_FIRST;
        } else if (speed == 25f) {
            speedType = SpeedDialog.SpeedType.SPEED_SECOND;
        } else {
            speedType = SpeedDialog.SpeedType.SPEED_THIRD;
        }

        SpeedDialog.newInstance(getSupportFragmentManager(), speedType,
                (dialog, speedType1) -> applySpeed(dialog, speedType1));
    }


    /**
     * Maps the stored gain to a dialog choice: 5 and 10 have their own entries and any other value
     * selects twenty.
     */
    private void showGainDialog() {
        int gain = Keeper2.getGain(TAG);
        GainDialog.GainType gainType;
        if (gain == 5) {
            gainType = GainDialog.GainType.GAIN_FIVE;
        } else if (gain == 10) {
            gainType = GainDialog.GainType.GAIN_TEN;
        } else {
            gainType = GainDialog.GainType.GAIN_TWENTY;
        }

        GainDialog.newInstance(getSupportFragmentManager(), gainType,
                (dialog, gainType1) -> applyGain(dialog, gainType1));
    }

    /**
     * Drops the pending session messages: IO 1 (file rotation) and work 3 (prepare prompt), 4
     * (press overtime) and 7 (countdown step); the one-second tick and the other messages stay
     * queued.
     */
    private void removeHandlerMessages() {
        ioHandler.removeMessages(1);
        workHandler.removeMessages(3);
        workHandler.removeMessages(4);
        workHandler.removeMessages(7);
    }

    /**
     * Starts the screen with no extras, so onCreate takes the path without the bind screen.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ECGMeasureActivity.class));
    }

    /**
     * Clears the waveform and shows "--" for the heart rate.
     */
    private void resetChart() {
        heartText.setVisibility(View.VISIBLE);
        heartText.setText(getString(R.string.heart_bmp, "--"));
        ecgChart.clear();
    }

    /**
     * Guarded because connectivityReceiver stays null until registerConnectivityReceiver has run.
     */
    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    // 消息循环
    private void setupHandlers() {
        // Parse thread: message 0 carries the List<EcgData> from onSampleData, so filtering, heart
        // rate and chart values are computed off the UI thread.
        HandlerThread parseThread = new HandlerThread("parseData");
        parseThread.start();
        parseHandler = new Handler(parseThread.getLooper()) { // post thread
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        processEcgData((List<EcgData>) msg.obj);// 获取到原始数据 处理数据
                        break;
                }
            }
        };

        HandlerThread workThread = new HandlerThread("WorkHandler");
        workThread.start();
        // Work thread: the one-second watchdog tick, session-state messages and startup web
        // checks; screen changes are sent back with runOnUiThread.
        workHandler = new Handler(workThread.getLooper()) {// work thread
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                AppLogger.logDebug(TAG, "Thread=" + Thread.currentThread().getName() +
                        ", handleMessage.what=" + msg.what);
                switch (msg.what) {
                    // Message 3 comes from the seventh not-ok batch of a wrist wait.
                    case 3:
                        runOnUiThread(() -> {
                            showPrepareMeasure();
                        });
                        break;
                    // Message 4 is the 20-second no-signal timeout; only a wrist session is
                    // stopped, with stopWristMeasure(false), before the press-overtime dialog.
                    case 4:
                        if (!chestMode) {
                            stopWristMeasure(false);
                            runOnUiThread(() -> {
                                showPressOvertimeDialog();
                            });
                        }
                        break;
                    // Message 12 is the watchdog; each timer fires once and is cleared, except the
                    // sync timer, which restarts.
                    case 12:
                        // Example: a connect started at T makes the first tick at or after T +
                        // 20000 ms send message 8 and stop the timer.
                        if (connectStartTime != 0 && (System.currentTimeMillis() - connectStartTime)
                                >= 20000) {
                            workHandler.sendEmptyMessage(8);
                            connectStartTime = 0;
                        }
                        if (wristTimeoutStart != 0 && (System.currentTimeMillis() - wristTimeoutStart)
                                >= 60000) {
                            workHandler.sendEmptyMessage(8);
                            wristTimeoutStart = 0;
                        }

                        // 15 * 60 * 1000 = 900000 ms between periodic sync attempts.
                        if (syncCheckTime != 0 && (System.currentTimeMillis() - syncCheckTime)
                                >= 15 * 60
                                * 1000) {
                            workHandler.sendEmptyMessage(9);
                            syncCheckTime = System.currentTimeMillis();
                        }
                        if (noSignalStartTime != 0 && (System.currentTimeMillis() - noSignalStartTime)
                                >= 20000) {
                            workHandler.sendEmptyMessage(4);
                            noSignalStartTime = 0;
                        }
                        // 24 * 60 * 60 * 1000 = 86400000 ms; until then the current start time is
                        // written to Keeper2 on every tick so a restart keeps it.
                        if (measureStartTime != 0) {
                            if ((System.currentTimeMillis() - measureStartTime) >= 24 * 60 * 60 *
                                    1000L) {
                                workHandler.sendEmptyMessage(10);
                                measureStartTime = 0;
                                Keeper2.setMeasureStartTime(0L);
                            }
                            Keeper2.setMeasureStartTime(measureStartTime);
                        }
                        // 20 * 60 * 1000 = 1200000 ms after a chest session lost the band or
                        // Bluetooth, the continue-or-abort dialog is shown.
                        if (reconnectStartTime != 0 && (System.currentTimeMillis() - reconnectStartTime)
                                >= 20 * 60 * 1000) {
                            workHandler.sendEmptyMessage(111);
                            reconnectStartTime = 0;
                        }

                        // The tick schedules itself again, so it keeps running until the handler's
                        // messages are removed or its looper quits.
                        sendEmptyMessageDelayed(12, 1000L);
                        break;
                    // Message 5 starts the 5-second interrupt countdown, shows its first value and
                    // steps it once a second through message 7.
                    case 5:
                        countdownSeconds = 5;
                        runOnUiThread(() -> {
                            showCountdownTip();
                        });
                        workHandler.sendEmptyMessageDelayed(7, 1000L);
                        break;
                    // Message 6 cancels the countdown: the measuring screen returns and the
                    // pending step is removed.
                    case 6:
                        runOnUiThread(() -> {
                            showMeasuringProgressNow();
                        });
                        workHandler.removeMessages(7);
                        break;
                    // Message 7 counts down and reschedules itself; at 0 measureFailed stops the
                    // wrist session, and stopSampling's removeHandlerMessages then removes the
                    // step already rescheduled. Example: 5 goes to 4, 3, 2, 1 and 0 over five
                    // seconds.
                    case 7:
                        countdownSeconds--;
                        runOnUiThread(() -> {
                            showCountdownValue();
                        });
                        workHandler.sendEmptyMessageDelayed(7, 1000L);
                        if (countdownSeconds == 0) {
                            runOnUiThread(() -> {
                                measureFailed();
                            });
                        }
                        break;
                    // Message 8 comes from either the 20-second connect timeout or the 60-second
                    // reconnect window.
                    case 8:
                        runOnUiThread(() -> {
                            handlePressConnecting();
                        });
                        break;
                    // Message 9 is the periodic sync; tryStartSync repeats these checks and also
                    // requires no sampling and no saved chest duration.
                    case 9:
                        if (deviceManager.isBluetoothEnabled() && deviceManager.isBound()
                                && deviceManager.isConnected()) {
                            tryStartSync();
                        }
                        break;
                    // Message 10 is the 24-hour chest limit.
                    case 10:
                        runOnUiThread(() -> {
                            showChestFinishDialog();
                        });
                        break;
                    // Message 111 is the end of the 20-minute reconnect window.
                    case 111:
                        runOnUiThread(() -> {
                            showCrashContinueDialog();
                        });
                        break;
                    // Message 14 makes a blocking web call for the device id of the last logon and
                    // compares it with this device's Android id; the dialog appears only when both
                    // are non-empty and differ, and the current id is then saved back.
                    case 14: {
                        String lastAndroidID = UserWebApi.getLastLogOnPhone(Keeper2.getUserId());
                        String currAndroidID = NetworkUtils.getAndroidId(ECGMeasureActivity.this);
                        AppLogger.logDebug(TAG, "lastAndroidID=" + lastAndroidID +
                                ", currAndroidID=" + currAndroidID);
                        if (!TextUtils.isEmpty(lastAndroidID) && !TextUtils
                                .isEmpty(currAndroidID) && !TextUtils.equals(lastAndroidID, currAndroidID)) {
                            showLastLogonDialog();
                        }

                        if (!TextUtils.isEmpty(currAndroidID)) {
                            UserWebApi.saveSettings(Keeper2.getUserId(), GsonHelper.getInstance()
                                    .createJsonObject("normezo.amazfit.mdmedical.settings.lastlogonphone",
                                            currAndroidID));
                        }

                        break;
                    }
                    // Message 15 checks for an app upgrade unless Keeper2 says the upgrade dialog
                    // is showing.
                    case 15:
                        if (!Keeper2.isUpgradeDialogShowing()) {
                            ApkUpgradeUtils.checkUpgrade(ECGMeasureActivity.this, false);
                        }
                        break;
                    // Message 16 checks for a firmware upgrade; it is sent after a connection when
                    // no firmware screen opened and no chest duration is saved.
                    case 16:
                        ApkUpgradeUtils.checkFwUpgrade(ECGMeasureActivity.this, REQUEST_UPGRADE);
                        break;
                    // Message 17 reads the agreed privacy and agreement versions with
                    // blockingFirst, fetches the server list and saves through
                    // Keeper2.saveUrlVersion only the entries newer than the agreed ones. Example:
                    // agreed privacy 2 and server privacy 3 saves that entry and sets
                    // toShowPrivacyVersion to 3; server privacy 2 is skipped. Any exception is
                    // printed and the message ends.
                    case 17:
                        try {
                            UserSettingRepository settingRepository = new UserSettingRepository();
                            int agreedPrivacyVer = settingRepository.getVersion("privacy").blockingFirst();
                            int agreedAgreeVer = settingRepository.getVersion("agreement").blockingFirst();
                            List<UrlVersion> versionList = UserWebApi
                                    .getUrlVersions(agreedPrivacyVer, agreedAgreeVer);
                            int toShowAgreementVersion = -1;
                            int toShowPrivacyVersion = -1;
                            if (versionList != null) {
                                // Entries whose metaValue is neither "privacy" nor "agreement",
                                // and entries not newer than the agreed version, reach a continue
                                // and are not saved.
                                for (UrlVersion version : versionList) {
                                    if (version.metaValue.equals("privacy")) {
                                        if (version.version > agreedPrivacyVer) {
                                            toShowPrivacyVersion = version.version;
                                        } else {
                                            continue;
                                        }
                                    } else if (version.metaValue.equals("agreement")
                                            && version.version > agreedAgreeVer) {
                                        toShowAgreementVersion = version.version;
                                    } else {
                                        continue;
                                    }
                                    Keeper2.saveUrlVersion(version);
                                }
                            }

                            // The to-show versions are only logged here.
                            DurationTimer.logFormatted(TAG,
                                    "toShowAgreementVersion=%d, toShowPrivacyVersion=%d,"
                                            + " agreedPrivacyVer=%d, agreedAgreeVer=%d",
                                    new Object[]{toShowAgreementVersion,
                                            toShowPrivacyVersion,
                                            agreedPrivacyVer, agreedAgreeVer});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }

            // These helper methods of the work handler are called inside runOnUiThread, so they
            // touch views on the UI thread.
            private void showPrepareMeasure() {
                ECGMeasureActivity.this.showPreparePrompt();
            }

            // Called when the interrupt countdown reaches 0: the wrist session stops and the
            // failure screen appears, returning to idle after five seconds.
            private void measureFailed() {
                ECGMeasureActivity.this.stopWristMeasure(false);
                ECGMeasureActivity.this.showMeasureFailure(R.string.measure_fail,
                        R.drawable
                                .bind_healthy_band_error_lostband);
            }

            // Cancel returns to idle; retest starts a new wrist session the same way the wrist
            // button does (chestMode false, sampling true, connecting state).
            private void showPressOvertimeDialog() {
                MessageDialog.MessageDialogBuilder builder = new
                        MessageDialog.MessageDialogBuilder();
                builder.setMessage(getString(R.string.measure_dialog_press_overtime));
                builder.setNegativeButton(getString(R.string.action_cancel), (dialog, view) -> {
                    dialog.dismiss();
                    ECGMeasureActivity.this.showIdleState();
                });
                builder.setPositiveButton(getString(R.string.action_retest), (dialog, view) -> {
                    dialog.dismiss();
                    ECGMeasureActivity.this.chestMode = false;
                    ECGMeasureActivity.this.sampling = true;
                    ECGMeasureActivity.this.showConnectingState();
                });
                MessageDialog dialogPressOvertime = builder.build();
                dialogPressOvertime.show(getSupportFragmentManager(), "press overtime");
            }

            private void showCountdownTip() {
                showInterruptTips(countdownSeconds);
            }

            // Message 8 has two cases, told apart by the loading text. If the connecting spinner
            // from a start button is still up, the connect timed out and a dialog offers to
            // discard or retry; retry presses the measure button again when connected, or else
            // restarts the 20-second timer, spinner and scan.
            private void handlePressConnecting() {
                if (getLoadingMessage().equals(getString(R.string.measure_button_connecting))) {
                    dismissLoading();
                    MessageDialog.MessageDialogBuilder builder = new
                            MessageDialog.MessageDialogBuilder();
                    builder.setTitle(getString(R.string.measure_start_connect_timeout));
                    builder.setMessage(getString(R.string.measure_start_connect_timeout_sub));
                    builder.setNegativeButton(getString(R.string.action_connect_discard), (dialog, view) -> {
                        dialog.dismiss();
                        updateButtons(false);
                    });
                    builder.setPositiveButton(getString(R.string.action_connect_retry), (dialog, view) -> {
                        dialog.dismiss();
                        if (deviceManager.isConnected()) {
                            (chestMode ? chestMeasureButton : wristMeasureButton).callOnClick();
                        } else {
                            connectStartTime = System.currentTimeMillis();
                            showLoading(getString(R.string.measure_button_connecting));
                            connectWristband();
                            updateButtons(true);
                        }
                    });
                    MessageDialog dialogConnectingTimeout = builder.build();
                    dialogConnectingTimeout.show(getSupportFragmentManager(), "press overtime");
                } else {
                    // Otherwise the timeout came from the status-bar connect or the 60-second
                    // window; the status bar is refreshed, and a chest session still showing the
                    // yellow warning opens another 60-second window and scan.
                    updateButtons(false);
                    if (sampling && chestMode && !wristDisconnected && statusText
                            .getText().equals(getString(R.string.measure_status_wristband_disconnect))) {
                        wristTimeoutStart = System.currentTimeMillis();
                        connectWristband();
                    }
                }
            }

            // Continue resumes the chest session from the saved duration and clears
            // resumedAfterCrash, so a later reconnect may resume automatically.
            private void continueMeasure(DialogFragment dialog, View view) {
                dialog.dismiss();
                ECGMeasureActivity.this.startMeasure();
                resumedAfterCrash = false;
            }

            // Abort opens a chest record, closes it and saves it through IO message 2, the same
            // steps as abortMeasure.
            private void abortMeasureFromDialog(DialogFragment dialog, View view) {
                dialog.dismiss();
                dataRecorder.startDataDealTask(true);
                showAnalyzing();
                dataRecorder.stopMeasurement(true);
                ioHandler.sendEmptyMessage(2);
                resumedAfterCrash = false;
            }

            // Shown when the 20-minute reconnect window ends; crashDialog is kept so a reconnect
            // or showAnalyzing can dismiss it.
            private void showCrashContinueDialog() {
                MessageDialog.MessageDialogBuilder builder = new
                        MessageDialog.MessageDialogBuilder();
                builder.setMessage(getString(R.string.measure_dialog_disconnect_timeout));
                builder.setNegativeButton(getString(R.string.action_abort_test),
                        (dialog, view) -> abortMeasureFromDialog(dialog, view));
                builder.setPositiveButton(getString(R.string.action_continue_test),
                        (dialog, view) -> continueMeasure(dialog, view));
                crashDialog = builder.build();
                crashDialog.show(getSupportFragmentManager(), "crash continue measure");
            }

            // 24-hour limit: the session is stopped first, and the save waits until the user
            // acknowledges the dialog.
            private void showChestFinishDialog() {
                stopWristMeasure(true);
                MessageDialog.MessageDialogBuilder builder = new
                        MessageDialog.MessageDialogBuilder();
                builder.setMessage(getString(R.string.measure_dialog_finish_24hour));
                builder.setNeutralButton(getString(R.string.got_it),
                        (dialog, view) -> finishChestDialog(dialog, view));
                MessageDialog finishDialog = builder.build();
                finishDialog.show(getSupportFragmentManager(), "chest finish 24h");
            }

            // The save runs on the IO thread through message 2 while the analyzing text is shown.
            private void finishChestDialog(DialogFragment dialog, View view) {
                dialog.dismiss();
                showAnalyzing();
                ioHandler.sendEmptyMessage(2);
            }

            private void showCountdownValue() {
                showInterruptTips(countdownSeconds);
            }

            private void showMeasuringProgressNow() {
                showMeasuringProgress();
            }
        };
        // Startup checks are queued on the work thread in the order 14, 17, 15; the upgrade-dialog
        // flag is cleared before 15 so that check runs.
        workHandler.sendEmptyMessage(14);
        workHandler.sendEmptyMessage(17);
        Keeper2.setUpgradeDialogShowing(false);
        workHandler.sendEmptyMessage(15);

        HandlerThread ioThread = new HandlerThread("IOHandler");
        ioThread.start();
        // IO thread: message 1 rotates the record file every five minutes of chest data, 2 saves a
        // finished session and picks the upload path, and 13 posts the data event and the result.
        ioHandler = new Handler(ioThread.getLooper()) { // io thread
            @Override
            public void handleMessage(Message msg) {
                // startTime and the message hash pair the DurationTimer.logDuration calls at the
                // start and end of each case; the default case returns before the closing call.
                long startTime = System.currentTimeMillis();
                switch (msg.what) {
                    case 1:
                        DurationTimer.logDuration(msg.what, true, msg.hashCode() + startTime);
                        dataRecorder.changeDataFileName();
                        dataRecorder.postStopEvent(false);
                        break;
                    // After the save, the saved duration and start time are cleared, so the next
                    // onCreate offers no resume and tryStartSync is no longer blocked.
                    case 2:
                        DurationTimer.logDuration(msg.what, true, msg.hashCode() + startTime);
                        dataRecorder.saveData(true);
                        elapsedSeconds = 0L;
                        Keeper2.setMeasureDataDuration(0L);

                        measureStartTime = 0;
                        Keeper2.setMeasureStartTime(0L);
                        // A token event held back during sampling is replayed once the record is
                        // saved; with sampling now false, onEvent takes the logout branch, and
                        // nothing is uploaded.
                        if (tokenInvalidCleaning) {
                            AppLogger.logDebug(TAG, "mTokenInvalidCleaning=true, save db and logout");
                            tokenInvalidCleaning = false;
                            sampling = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onEvent(pendingInvalidTokenEvent);
                                }
                            });
                            return;
                        }
                        // Above 30 * 1024 * 1024 = 31457280 bytes on Wi-Fi the warning dialog
                        // decides, posting 13 with arg1 1 or 0; above the limit without Wi-Fi, or
                        // at or below it, the code goes on to 13 with arg1 2, and at or below it
                        // on Wi-Fi it first calls markUnuploadAllowMobile.
                        long toUploadSize = dataRecorder.getUnuploadedZipSize();
                        if (toUploadSize > 30 * 1024 * 1024) {
                            if (NetworkUtils.isWifiConnected(ECGMeasureActivity.this)) {
                                showUploadWarning(toUploadSize);
                                return;
                            }
                        } else if (NetworkUtils.isWifiConnected(ECGMeasureActivity.this)) {
                            dataRecorder.markUnuploadAllowMobile();
                        }
                        // The message is obtained from workHandler but sent through ioHandler,
                        // which makes ioHandler its target, so case 13 below handles it.
                        Message msgIO = workHandler.obtainMessage();
                        msgIO.arg1 = 2;
                        msgIO.what = 13;
                        ioHandler.sendMessage(msgIO);
                        break;
                    case 13:
                        DurationTimer.logDuration(msg.what, true, msg.hashCode() + startTime);
                        long invalidMeasureTime = dataRecorder.getLastInvalidMeasureTime();
                        // arg1 1 uploads and then finishes, 2 only finishes, and 0 does neither.
                        // All three post the result, passing true when getLastInvalidMeasureTime
                        // reports 0 or less.
                        if (msg.arg1 == 1) {
                            dataRecorder.markUnuploadAllowMobile();
                            dataRecorder.postDataEvent(true, invalidMeasureTime);
                        } else if (msg.arg1 == 2) {
                            dataRecorder.postDataEvent(true, invalidMeasureTime);
                        }
                        // The result is true when getLastInvalidMeasureTime reports 0 or less;
                        // showMeasureResult shows it only while the analyzing text is still
                        // visible.
                        postMeasureResult(invalidMeasureTime <= 0);
                        break;
                    default:
                        return;
                }
                DurationTimer.logDuration(msg.what, false, startTime + msg.hashCode());
            }
        };
    }

    /**
     * Starts or resumes a chest session; it does nothing while measuring is already true.
     */
    private void startMeasure() {
        if (measuring) {
            return;
        }
        elapsedSeconds = Keeper2.getMeasureDataDuration();
        // Example: a saved duration of 600 seconds gives sampleCounter 150000, so the next
        // whole-second point in processEcgData shows 600 seconds and the clock continues from
        // there.
        sampleCounter = elapsedSeconds * 250;
        measuring = true;
        sampling = true;
        chestMode = true;
        startMeasureTimer();

        dataRecorder.startDataDealTask(true);
        showMeasuringProgress();
        // A resumed session keeps its first start time from Keeper2, so the 24-hour limit counts
        // from the first start.
        measureStartTime = Keeper2.getMeasureStartTime() != 0 ? Keeper2
                .getMeasureStartTime() : System.currentTimeMillis();
    }

    /**
     * Flips the selected state and swaps the label and icon; the full-screen button and the back
     * press call it on every orientation switch, so the selected state follows landscape.
     */
    private void toggleFullScreenIcon() {
        fullScreenButton.setSelected(!fullScreenButton.isSelected());
        fullScreenButton.setTextColor(Color.BLACK);
        if (fullScreenButton.isSelected()) {
            fullScreenButton.setText(R.string.exit_full_screen);
            fullScreenButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable
                    .icon_collapse, 0, 0, 0);
        } else {
            fullScreenButton.setText(R.string.full_screen);
            fullScreenButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable
                    .icon_enlarge, 0, 0, 0);
        }
    }

    /**
     * Asks for the opposite orientation of isLandscape; onConfigurationChanged then updates
     * isLandscape and the layout.
     */
    private void applyFullScreenOrientation() {
        int orientation;
        if (!isLandscape) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();// 关闭ActionBar
            }
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();// 展示
            }
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        setRequestedOrientation(orientation);
    }

    /**
     * Long-pressing a tip text asks for confirmation before clearing the chart.
     */
    private void showCleanDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.clean_chart_data)
                .setNegativeButton(R.string.cancle, (dialog, which) -> dismissOnly(dialog,
                        which)).setPositiveButton(R.string.clean, (dialog, which) -> dismissAndReset(dialog,
                which)).show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Clears the chart before closing the dialog.
     */
    private void dismissAndReset(DialogInterface dialog, int which) {
        resetChart();
        dialog.dismiss();
    }

    // 退出登陆
    private void confirmLogout(DialogFragment dialog, View v) {
        DeviceManager.getInstance().disconnect();
        dialog.dismiss();
        // The band is disconnected and the saved chest duration cleared before logout, so the next
        // login offers no resume.
        Keeper2.setMeasureDataDuration(0L);
        AppLogger.logDebug(TAG, "t:" + Thread.currentThread().getName()
                + ", accountManager logout");
        // The callback's Object overloads cast and forward to the typed ones; on success the
        // screen finishes, the login screen opens and cached user data is cleared, and on error a
        // toast shows the error message.
        AccountManager.getDefault(getApplicationContext()).logout(this, new IAccount.Callback() {
            public void onError(ErrorCode errorCode) {
                AppLogger.logError(TAG, "logout " + errorCode);
                Toast.makeText(getApplicationContext(), errorCode.getErrorMsg(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Object error) {
                onError((ErrorCode) error);
            }

            @Override
            public void onSuccess(Object result) {
                onSuccess((String) result);
            }

            public void onSuccess(String s) {
                AppLogger.logDebug(TAG, "logout " + s);
                finish();
                startActivity(new Intent(getApplicationContext(), LoginActivity
                        .class));
                UserProfileManager.getInstance().clearUserData();
            }
        });
    }

    private void showNoHeartRate() {
        heartText.setVisibility(View.VISIBLE);
        heartText.setText(getString(R.string.heart_bmp, "--"));
    }

    /**
     * Shows the heart rate as a whole number; processEcgData calls it only for values above 0.
     */
    private void showHeartRate(int heartRate) {
        heartText.setVisibility(View.VISIBLE);
        heartText.setText(getString(R.string.heart_bmp, "" + heartRate));
    }

    /**
     * Only acts for a bound, connected band; a null battery is read from DeviceManager, and read
     * once more if that read is still null.
     */
    private void updateBattery(Battery battery) {
        if (!deviceManager.isBound() || !deviceManager.isConnected()) {
            return;
        }

        if (battery == null) {
            battery = deviceManager.getBattery();
            if (battery == null) {
                battery = deviceManager.getBattery();
            }
        }

        if (battery != null) {
            // A level of 0 triggers one more read before display.
            if (battery.level == 0) {
                battery = deviceManager.getBattery();
            }
            // Zero is shown as "1"; for example 0 shows "1" and 57 shows "57".
            String displayLevel = battery.level == 0 ? "1" : "" + battery.level;
            batteryView.setVisibility(View.VISIBLE);
            ImageView batteryIcon = batteryView.findViewById(R.id.status_battery_icon);
            TextView batteryLevel = batteryView.findViewById(R.id.status_battery_volume);
            batteryLevel.setText(displayLevel);
            // Icon choice: charging uses level 5; otherwise 75 and up uses 4, 50 to 74 uses 3, 20
            // to 49 uses 2, and below 20 uses 1.
            if (battery.charging) {
                batteryIcon.setImageResource(R.drawable.set_icon_battery_5);
            } else if (battery.level >= 75) {
                batteryIcon.setImageResource(R.drawable.set_icon_battery_4);
            } else if (battery.level < 75 && battery.level >= 50) {
                batteryIcon.setImageResource(R.drawable.set_icon_battery_3);
            } else if (battery.level < 50 && battery.level >= 20) {
                batteryIcon.setImageResource(R.drawable.set_icon_battery_2);
            } else if (battery.level < 20) {
                batteryIcon.setImageResource(R.drawable.set_icon_battery_1);
            }
        } else {
            batteryView.setVisibility(View.GONE);
        }
    }


    /**
     * Shown by onCreate when a saved chest duration is non-zero: continue resumes the session,
     * abort saves what was recorded.
     */
    private void showCrashDialog() {
        MessageDialog.MessageDialogBuilder builder = new
                MessageDialog.MessageDialogBuilder();
        builder.setMessage(getString(R.string.measure_dialog_crash));
        builder.setNegativeButton(getString(R.string.action_abort_test), (dialog, view) -> abortMeasure
                (dialog, view));
        builder.setPositiveButton(getString(R.string.action_continue_test), (dialog, view) -> resumeMeasure
                (dialog, view));
        MessageDialog dialogCrash = builder.build();
        dialogCrash.show(getSupportFragmentManager(), "crash continue measure");
    }

    /**
     * Resumes from the saved duration and clears resumedAfterCrash, so later reconnects may resume
     * on their own.
     */
    private void resumeMeasure(DialogFragment dialog, View v) {
        dialog.dismiss();
        startMeasure();
        resumedAfterCrash = false;
    }

    /**
     * Abort button of the restart dialog: the analyzing text appears while IO message 2 saves the
     * record and clears the saved duration.
     */
    private void abortMeasure(DialogFragment dialog, View v) {
        dialog.dismiss();
        // A record is opened before being closed, so stopMeasurement and the save in IO message 2 have
        // a record even when the session was not resumed.
        dataRecorder.startDataDealTask(true);
        showAnalyzing();
        dataRecorder.stopMeasurement(true);
        ioHandler.sendEmptyMessage(2);
        resumedAfterCrash = false;
    }

    /**
     * The four start-icon helpers all show the same drawable.
     */
    private void showStartIcon() {
        measureStartImage.setImageResource(R.drawable.measure_start);
        measureStartImage.setVisibility(View.VISIBLE);
    }

    private void showStartIconRetry() {
        measureStartImage.setImageResource(R.drawable.measure_start);
        measureStartImage.setVisibility(View.VISIBLE);
    }

    private void showStartIconPrepare() {
        measureStartImage.setImageResource(R.drawable.measure_start);
        measureStartImage.setVisibility(View.VISIBLE);
    }

    private void showStartIconChest() {
        measureStartImage.setImageResource(R.drawable.measure_start);
        measureStartImage.setVisibility(View.VISIBLE);
    }

    /**
     * The whole text is set normal and then the first occurrence of countdownText is made bold, so
     * the number must appear in originText.
     */
    private SpannableStringBuilder highlightCountdown(String originText, String countdownText) {

        SpannableStringBuilder ssb = new SpannableStringBuilder(originText);
        ssb.setSpan(new StyleSpan(Typeface.NORMAL), 0, originText.length(), Spanned
                .SPAN_EXCLUSIVE_INCLUSIVE);
        int start = originText.indexOf(countdownText);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), start, start +
                        countdownText.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return ssb;
    }

    private void removeSearchTimer() {

    }

    /**
     * Example: 3725 seconds gives the prefix, "01", the hour unit, "02", the minute unit, "05" and
     * the second unit; each part is padded to two digits, and hours above 99 print in full.
     */
    private String formatElapsed(long elapsedSeconds) {
        int hour = (int) (elapsedSeconds / 60 / 60);
        String hourTip = getString(R.string.measure_time_length);
        if (hour >= 0 && hour < 10) {
            hourTip += "0";
        }
        hourTip += hour;
        hourTip += getString(R.string.hour_length);

        int minute = (int) (elapsedSeconds / 60 % 60);
        if (minute >= 0 && minute < 10) {
            hourTip += "0";
        }
        hourTip += minute;
        hourTip += getString(R.string.minute_length);

        int second = (int) (elapsedSeconds % 60);
        if (second >= 0 && second < 10) {
            hourTip += "0";
        }
        hourTip += second;
        hourTip += getString(R.string.second_length);


        return hourTip;
    }

    /**
     * Starts a scan for the bound band; it ends early when nothing is bound, the connected text is
     * already shown, or location permission is missing, in which case permission is requested with
     * false so a grant starts the connect.
     */
    private void connectWristband() {
        if (!deviceManager.isBound()) {
            return;
        }

        if (statusText.getText().equals(getString(R.string.wristband_connected))) {
            return;
        }

        if (!PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissions(false);
            return;
        }

        // Any earlier scan is stopped so only the new listener receives results.
        BleScanHelper.getInstance().stopScan();
        BleScanListener scanListener = new BleScanListener() {
            @Override
            public void onScanFailed() {
                // A failed scan refreshes the status bar as still connecting.
                updateButtons(true);
            }

            @Override
            public void onDeviceFound(ScannedDevice scannedDevice) {

            }

            @Override
            public void onDevicesUpdated(List<ScannedDevice> devices) {
                // The first scanned device whose address equals boundDeviceAddress ends the scan,
                // any existing connection is dropped, and that device is connected; other devices
                // are ignored.
                for (ScannedDevice device : devices) {
                    if (device.getDevice().getAddress().equals(boundDeviceAddress)) {
                        BleScanHelper.getInstance().stopScan();
                        deviceManager.disconnect();
                        deviceManager.connectDevice(ECGMeasureActivity.this, device.getDevice());
                        break;
                    }
                }
            }
        };
        BleScanHelper.getInstance().startScan(scanListener, Keeper2.getBoundDevices());
    }

    /**
     * Removes notification id 2, the one notifyWristBand posts.
     */
    private void cancelNotification() {
        NotificationManager notificationService = (NotificationManager) getSystemService
                (Context.NOTIFICATION_SERVICE);
        notificationService.cancel(2);
    }

    /**
     * Runs on the work thread: chest mode is sent to the band before the task starts, and the
     * listener routes accelerometer and PPG data to the recorder and ECG data to the recorder and
     * the parse thread.
     */
    private void startSampling() {
        if (chestMode) {
            deviceManager.setChestMode(chestMode);
        }

        SensorDataListener sensorDataListener = new SensorDataListener() {
            @Override
            public void onAccelerometerData(List<AccelerometerData> accelerometerDataList) {
                dataRecorder.enqueue(accelerometerDataList);
            }

            @Override
            public void onSampleData(List<EcgData> ecgDataList, boolean signalOk) {
                // ECG is recorded and drawn only while measuring and no countdown runs; samples
                // during the wrist press, wait and prepare steps are dropped.
                if (measuring) {
                    if (!countdownRunning) {
                        dataRecorder.feedEcgData(ecgDataList);
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = ecgDataList;
                        parseHandler.sendMessage(message);
                    }
                }
                if (!chestMode) {
                    // Each not-ok batch counts until the seventh; then the no-signal timer is
                    // cleared, message 3 shows the prepare prompt, and counting stops.
                    if (!signalOk && !noSignalDetected) {
                        abnormalSignalCount++;
                        if (abnormalSignalCount > 6) {
                            noSignalStartTime = 0;
                            workHandler.sendEmptyMessage(3);
                            noSignalDetected = true;
                        }
                    }

                    // From then on, while measuring, an ok batch starts the 5-second countdown
                    // (message 5) and a not-ok batch cancels it (message 6); countdownRunning
                    // makes each change send one message only.
                    if (measuring && noSignalDetected) {
                        if (signalOk) {
                            if (!countdownRunning) {
                                countdownRunning = true;
                                workHandler.sendEmptyMessage(5);
                            }
                        } else {
                            if (countdownRunning) {
                                countdownRunning = false;
                                workHandler.sendEmptyMessage(6);
                            }
                        }
                    }
                }
            }

            @Override
            public void onValueData(List<PpgData> ppgDataList) {
                dataRecorder.dispatchBatch(ppgDataList);
            }
        };
        // If the band refuses the task, the session stops and the idle screen returns with an
        // offline toast.
        boolean started = deviceManager.startTask(sensorDataListener, chestMode);
        AppLogger.logInfo(TAG, "startSampling : " + started);
        if (!started) {
            stopWristMeasure(true);
            runOnUiThread(() -> {
                showSampleFailed();
            });
        }
    }

    private void showSampleFailed() {
        showIdleState();
        showToast(getString(R.string.measure_fail_offline));
    }

    /**
     * Runs on the work thread and blocks until startDataSync returns; progress shows 0, 30, 50, 80
     * and 100 as the stages pass.
     */
    private void syncOfflineData() {
        syncingData = true;
        runOnUiThread(() -> {
            showSyncProgressStart();
        });
        long actLastSync = Keeper2.getActLastSyncTime();
        long ppgLastSync = Keeper2.getPpgLastSyncTime();
        long ecgLastSync = Keeper2.getEcgLastSyncTime();
        // Waits until the recorder queue is empty before the sync data is added to it.
        dataRecorder.waitUntilEmpty();
        deviceManager.startDataSync(actLastSync, ppgLastSync, ecgLastSync, new SyncListener() {
            @Override
            public void onSportSamples(List<ActivityData> sportSamples, long lastSample) {
                if (syncingData) {
                    // The next activity sync starts one minute per sample after the last sample;
                    // for example 10 samples and lastSample T give T + 600000 ms. The upload
                    // result is only logged.
                    Keeper2.setActLastSyncTime(sportSamples.size() * 60 * 1000 + lastSample);
                    SportData sportData = new SportData();
                    SensorTaskManager.getInstance().buildSportData(
                            Keeper2.getUserId(), Keeper2.getMainDeviceId(),
                            DeviceSource.MILI_PAMB.getCode(), sportSamples, lastSample, sportData);
                    Boolean succeed = SportWebApi.createSportData(Keeper2.getUserId(),
                            DeviceType.MILI.getCode(), sportData);
                    AppLogger.logDebug(TAG, "onActivityData, " +
                            "sportData=" + sportData + ", success=" + succeed);

                    runOnUiThread(() -> {
                        showSyncProgress30();
                    });
                }
            }


            @Override
            public void onPgSamples(List<PpgData> ppgSamples, long lastSample) {
                if (syncingData) {
                    // The next PPG and ECG syncs start 30000 ms after the last sample of each.
                    Keeper2.setPpgLastSyncTime(30000L + lastSample);
                    dataRecorder.setPpgStartTime(lastSample);
                    dataRecorder.dispatchBatch(ppgSamples);
                    dataRecorder.pausePpgTask();
                }
            }

            @Override
            public void onEgSamples(List<EcgData> ecgSamples, long lastSample) {
                if (syncingData) {
                    Keeper2.setEcgLastSyncTime(30000L + lastSample);
                    dataRecorder.setEcgStartTime(lastSample);
                    dataRecorder.feedEcgData(ecgSamples);
                    dataRecorder.pauseEcgTask();
                    // Each synced ECG chunk is saved with saveData(false), while a finished
                    // session uses saveData(true).
                    dataRecorder.saveData(false);

                    runOnUiThread(() -> {
                        showSyncProgress50();
                    });
                }
            }
        });

        // If syncingData was cleared by the time startDataSync returns, the sync counts as failed,
        // and neither endSync nor commit runs.
        if (!syncingData) {
            // failed
            syncingText.post(() -> {
                hideSyncingTextAfterFail();
            });

            return;
        } else {
            runOnUiThread(() -> {
                showSyncProgress80();
            });
        }
        // After a successful sync the queue is flushed and a stop event posted; the success text
        // appears after 0.5 seconds and hides after 3, and the flag is cleared last, so
        // tryStartSync stays blocked until here.
        dataRecorder.flushQueue();
        dataRecorder.postStopEvent(false);
        AppLogger.logDebug(TAG, "t:" + Thread.currentThread().getName()
                + ", startSyncData finish");
        runOnUiThread(() -> {
            showSyncProgress100();
        });
        syncingText.postDelayed(() -> {
            showSyncSuccess();
        }, 500L);

        syncingText.postDelayed(() -> {
            hideSyncingTextLater();
        }, 3000L);
        syncingData = false;
    }

    /**
     * Runs on the parse thread once per batch: each value is filtered or scaled, every 250th
     * sample triggers the once-per-second work, and the whole batch goes to the chart in one call.
     */
    private void processEcgData(List<EcgData> ecgDataList) {
        List<Float> values = new ArrayList<>();
        for (EcgData ecgData : ecgDataList) {
            double value = ecgData.getEcg();
            DurationTimer.measure("filter");
            // Smooth is given one value at a time and its last returned element is used; an empty
            // result keeps the raw value. Without filtering the raw value is divided by 1000, for
            // example 1500 becomes 1.5.
            if (smoothEnabled) {
                double[] dataLF = new double[1];
                dataLF[0] = value;
                double[] ecgLF = healthCare.Smooth(dataLF);
                if (ecgLF.length > 0) {
                    value = ecgLF[ecgLF.length - 1];
                }
            } else {
                value /= 1000.0;
            }
            DurationTimer.measure("filter");

            DurationTimer.measure("getHR");
            // Whole-second points fall on samples 0, 250, 500 and so on; the heart rate read there
            // is shown, or "--" when it is not above 0.
            if ((sampleCounter % 250) == 0) {
                int hr = healthCare.getHR();
                if (hr > 0) {
                    runOnUiThread(() -> {
                        showHeartRate(hr);
                    });
                } else {
                    runOnUiThread(() -> {
                        showNoHeartRate();
                    });
                }

            }

            DurationTimer.measure("getHR");
            DurationTimer.measure("updateTime");
            values.add((float) value);
            // The same whole-second point updates elapsedSeconds, for example sample 75000 gives
            // 300.
            if ((sampleCounter % 250) == 0) {
                elapsedSeconds = sampleCounter / 250;
                if (chestMode) {
                    // The chest duration is saved every second so that a restart can offer to
                    // resume, and the clock text is refreshed.
                    Keeper2.setMeasureDataDuration(elapsedSeconds);
                    topTipText.post(() -> {
                        showAnalyzingTime();
                    });
                    // Every 300 seconds (samples 75000, 150000 and so on) IO message 1 rotates the
                    // record file; second 0 is skipped.
                    if (elapsedSeconds > 0 && elapsedSeconds % (5 * 60) == 0) {
                        ioHandler.sendEmptyMessage(1);
                    }
                } else {
                    // The wrist countdown is 60 minus the elapsed seconds; sample 15000 gives 60
                    // elapsed and "0".
                    String countdown = 60 - elapsedSeconds + "";
                    topTipText.post(() -> {
                        showCountdownText(countdown);
                    });
                    // At exactly 60 seconds the wrist session finishes and saves.
                    if (elapsedSeconds == 60) {
                        runOnUiThread(() -> {
                            showFinishAfterSeconds();
                        });
                    }
                }
            }

            // The counter is raised after the checks, so the first sample of a fresh session is
            // the whole-second point 0.
            sampleCounter++;
            DurationTimer.measure("updateTime");
        }

        DurationTimer.measure("drawEcg");
        // The chart gets the whole batch in one call.
        ecgChart.addData(values);
        DurationTimer.measure("drawEcg");
    }

    /**
     * Runs 3.5 seconds after the prepare prompt: a non-chest record is opened and counting starts
     * again from 0.
     */
    private void beginPrepareMeasure() {
        removeSearchTimer();
        dataRecorder.startDataDealTask(false);
        measuring = true;
        elapsedSeconds = 0;
        showMeasuringProgress();
    }

    /**
     * Wrist start: press prompt first, then sampling on the work thread.
     */
    private void restartMeasureFlow() {
        showPressPrompt();
        startMeasureTimer();
    }


    /**
     * Maps the dialog choice to 5, 10 or 20, stores it, and updates the label and chart; any other
     * choice keeps the stored gain.
     */
    private void applyGain(GainDialog dialog, GainDialog.GainType gainType) {
        int gain;
        switch (gainType) {
            case GAIN_FIVE:
                gain = 5;
                break;
            case GAIN_TEN:
                gain = 10;
                break;
            case GAIN_TWENTY:
                gain = 20;
                break;
            default:
                gain = Keeper2.getGain(TAG);
                break;
        }
        Logger.debug("gain : " + gain);
        Keeper2.setGain(gain, TAG);
        showGainValue(gain);
        dialog.dismiss();
        ecgChart.setGain(gain);
    }

    /**
     * Maps the dialog choice to 12.5, 25 or 50, stores it, and updates the label and chart; any
     * other choice keeps the stored speed.
     */
    private void applySpeed(SpeedDialog dialog, SpeedDialog.SpeedType speedType) {
        float speed;
        switch (speedType) {
            case SPEED_FIRST:
                speed = 12.5f;
                break;
            case SPEED_SECOND:
                speed = 25f;
                break;
            case SPEED_THIRD:
                speed = 50f;
                break;
            default:
                speed = Keeper2.getSpeedFactor(TAG);
                break;
        }

        Logger.debug("speed : " + speed);
        Keeper2.setSpeedFactor(speed, TAG);
        showSpeedValue(speed);
        dialog.dismiss();
        ecgChart.setSpeed(speed);
    }

    private void hideSyncingTextDelayed() {
        syncingText.setVisibility(View.GONE);
    }

    /**
     * Keeps the chart's laid-out portrait height in its tag; onConfigurationChanged reads it back
     * when returning to portrait.
     */
    private void recordEcgLayoutHeight() {
        ecgLayout.setTag(ecgLayout.getHeight());
    }

    private void showLoadingRetry() {
        resetChart();
    }

    /**
     * Runs three seconds after a short chest recording fails: idle screen, then a status-bar
     * refresh as connecting.
     */
    private void finishAfterFailure() {
        showIdleState();
        updateButtons(true);
    }

    // 腕表测量满60秒后结束并保存
    private void showFinishAfterSeconds() {
        // The wrist session stops, the analyzing text shows, and the save on the IO thread is
        // queued 1.5 seconds after stopSampling was posted to the work thread.
        stopWristMeasure(true);
        showAnalyzing();
        ioHandler.sendEmptyMessageDelayed(2, 1500L);
    }

    private void showAnalyzingTime() {
        topTipText.setText(formatElapsed(elapsedSeconds));
    }

    /**
     * Puts the start icon back to wrap-content size after the enlarged result icon, then shows the
     * idle screen.
     */
    private void resetLayoutParams(ViewGroup.LayoutParams lp4) {
        lp4.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp4.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        measureStartImage.setLayoutParams(lp4);
        showIdleState();
    }

    // 开始测量异常
    private void showMeasureFailure(int textId, int iconId) {
        resetChart();
        // Used for failures and, through showMeasureResult, for success as well: it clears
        // sampling and shows the given text with a 108 dp icon.
        sampleCounter = 0;
        sampling = false;
        removeSearchTimer();
        wristMeasureButton.setVisibility(View.GONE);
        chestMeasureButton.setVisibility(View.GONE);
        bindWristButton.setVisibility(View.GONE);
        interruptFirstText.setVisibility(View.GONE);
        interruptSecondText.setVisibility(View.GONE);
        finishMeasureButton.setVisibility(View.GONE);
        topTipText.setText(textId);
        TextPaint tp = topTipText.getPaint();
        tp.setAntiAlias(true);
        tp.setStyle(Paint.Style.FILL_AND_STROKE);
        tp.setStrokeWidth(2.5f);
        topTipText.setVisibility(View.VISIBLE);
        middleTipText.setVisibility(View.GONE);
        measureStartImage.setAdjustViewBounds(true);
        measureStartImage.setImageResource(iconId);
        ViewGroup.LayoutParams lp = measureStartImage.getLayoutParams();
        lp.width = DisplayUtils.dpToPx(this, 108.0F);
        lp.height = DisplayUtils.dpToPx(this, 108.0F);
        measureStartImage.setLayoutParams(lp);
        measureStartImage.setVisibility(View.VISIBLE);
        measureStartSmallImage.setVisibility(View.GONE);
        analyzeTipText.setVisibility(View.GONE);
        noticeTipText.setVisibility(View.GONE);
        // After five seconds the same LayoutParams object goes back to wrap content and the idle
        // screen returns.
        topTipText.postDelayed(() -> {
            resetLayoutParams(lp);
        }, 5000L);
    }

    /**
     * The dialog cannot be cancelled: later posts message 13 with arg1 0, continue posts it with
     * arg1 1.
     */
    private void showUploadWarning(long fileSize) {
        new AlertDialog.Builder(this).setMessage(getString(R.string
                .no_wifi_warning, Formatter.formatFileSize(this, fileSize)))
                .setNegativeButton(getString(R.string.upload_later),
                        (dialog, which) -> uploadLaterDialog(dialog, which))
                .setPositiveButton(getString(R.string.continue_upload),
                        (dialog, which) -> uploadNowDialog(dialog, which)).setCancelable(false).show();
    }

    /**
     * arg1 1 makes case 13 mark the records as uploadable over mobile data before posting the data
     * event.
     */
    private void uploadNowDialog(DialogInterface dialog, int which) {
        Message msg = workHandler.obtainMessage();
        msg.arg1 = 1;
        msg.what = 13;
        ioHandler.sendMessage(msg);
        dialog.dismiss();
    }

    /**
     * arg1 0 makes case 13 skip the data event and only post the result.
     */
    private void uploadLaterDialog(DialogInterface dialog, int which) {
        Message msg = workHandler.obtainMessage();
        msg.what = 13;
        msg.arg1 = 0;
        ioHandler.sendMessage(msg);
        dialog.dismiss();
    }

    /**
     * Dismiss-only handlers for the no, cancel, low-battery and got-it buttons.
     */
    private static void dismissNo(DialogFragment dialog, View view) {
        dialog.dismiss();
    }

    private static void dismissCancel(DialogFragment dialog, View view) {
        dialog.dismiss();
    }

    private static void dismissLowBattery(DialogFragment dialog, View view) {
        dialog.dismiss();
    }

    private static void dismissGotIt(DialogFragment dialog, View view) {
        dialog.dismiss();
    }

    private static void dismissOnly(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showMutualExclusiveDialog(final TokenEvent tokenEvent) {
        // The competing login time from the event is formatted with a localized pattern; the only
        // button opens the login screen.
        SimpleDateFormat sdf = new SimpleDateFormat(getResources()
                .getString(R.string.mut_exc_login_format), Locale.getDefault());
        String content = String.format(getResources().getString(R.string
                .mut_exc_login_content), sdf.format(new Date(tokenEvent.getTimeMillis())));
        new AlertDialog.Builder(this).setMessage(content)
                .setPositiveButton(getString(R.string.got_it),
                        (dialog, which) -> loginFromDialog(tokenEvent, dialog, which))
                .setCancelable(false).show();
    }

    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stroke width 0 keeps the countdown sentence from being drawn with the heavy stroke of the
     * prompt screens.
     */
    private void showCountdownText(String countdownText) {
        TextPaint tp = topTipText.getPaint();
        tp.setAntiAlias(true);
        tp.setStyle(Paint.Style.FILL_AND_STROKE);
        tp.setStrokeWidth(0f);
        topTipText.setText(highlightCountdown(String.format(getString(R.string.measure_counter_down), countdownText), countdownText));
    }

    /**
     * Brings the result from the IO thread to the UI thread.
     */
    private void postMeasureResult(boolean signalOk) {
        runOnUiThread(() -> {
            showMeasureResult(signalOk);
        });
    }

    /**
     * Central refresh of the status bar and start buttons from DeviceManager state; true means a
     * connection attempt is in progress, false that none is.
     */
    private void updateButtons(boolean connected) {
        // An unbound band only ever gets the bind screen.
        if (!deviceManager.isBound()) {
            showNoBound();
            return;
        }
        // Leaving the unbound state: while the bind button is still visible, the start buttons and
        // normal icons are restored.
        if (bindWristButton.getVisibility() == View.VISIBLE) {
            showIdleState();
            fullScreenButton.setTextColor(Color.BLACK);
            fullScreenButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R
                    .drawable.icon_enlarge, 0, 0, 0);
            ecgParamButton.setTextColor(Color.BLACK);
            ecgParamButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R
                    .drawable.icon_open, 0);
        }
        // The loading spinner is dismissed only when no connect is in progress, so the spinner of
        // a start button stays up during its connect.
        if (!connected) {
            dismissLoading();
        }

        // A sync running while the band is gone shows the failure text, hidden three seconds
        // later.
        if (!deviceManager.isConnected() && syncingData) {
            syncingText.setText(R.string.var_syncing_fail);
            syncingText.postDelayed(() -> {
                hideSyncingTextDelayed();
            }, 3000L);
        }
        // Bluetooth off shows the off bar; a connected band shows the connected bar; otherwise the
        // argument picks connecting or disconnected.
        if (!deviceManager.isBluetoothEnabled()) {
            showBleOff();
        } else {
            if (deviceManager.isConnected()) {
                showWristConnected();
            } else {
                if (connected) {
                    updateWristStatus();
                } else {
                    showWristDisconnected();
                }
            }
        }
    }

    /**
     * Acts only while the analyzing text is visible, that is, on the screen showAnalyzing put up.
     */
    private void showMeasureResult(boolean signalOk) {
        if (analyzeTipText.getVisibility() == View.VISIBLE) {
            int titleText;
            int iconId;
            // A chest session marked not ok shows a long toast and returns to idle after three
            // seconds; a wrist session shows the signal-failure text and icon.
            if (!signalOk) {
                if (chestMode) {
                    showToastLong(getString(R.string.measure_fail_short_time));
                    topTipText.postDelayed(() -> {
                        finishAfterFailure();
                    }, 3000L);
                    return;
                }
                titleText = R.string.measure_fail_signal;
                iconId = R.drawable.bind_healthy_band_error_lostband;
            } else {
                titleText = R.string.measure_success;
                iconId = R.drawable
                        .icon_blue_circle_correct;
            }
            // The success and failure screens share showMeasureFailure, which returns to idle
            // after five seconds.
            showMeasureFailure(titleText, iconId);
            updateButtons(true);
        }
    }

    private void resetChartAfterAnalyze() {
        resetChart();
    }

    private void hideSyncingTextNow() {
        syncingText.setVisibility(View.GONE);
    }

    private void showSyncSuccess() {
        syncingText.setText(getString(R.string.var_syncing_success));
    }

    private void hideSyncingTextLater() {
        syncingText.setVisibility(View.GONE);
    }

    /**
     * Sync texts: 0 at start, 30 after activity data, 50 after ECG data, 80 when startDataSync
     * returns and 100 at the end.
     */
    private void showSyncProgress100() {
        syncingText.setText(getString(R.string.var_syncing_ecg, 100));
    }

    private void showSyncProgress80() {
        syncingText.setText(getString(R.string.var_syncing_ecg, 80));
    }

    private void hideSyncingTextAfterFail() {
        syncingText.setVisibility(View.GONE);
    }

    private void showSyncProgress50() {
        syncingText.setText(getString(R.string.var_syncing_ecg, 50));
    }

    private void showSyncProgress30() {
        syncingText.setText(getString(R.string.var_syncing_ecg, 30));
    }

    private void showSyncProgressStart() {
        syncingText.setVisibility(View.VISIBLE);
        syncingText.setText(getString(R.string.var_syncing_ecg, 0));
    }

    private void hideSyncingText() {
        syncingText.setVisibility(View.GONE);
    }

    /**
     * Ends a session in either mode: the no-signal and reconnect timers stop, measuring is
     * cleared, the band task stops on the work thread and the chart resets on the UI thread.
     * sampling is left alone; callers then show idle, failure or analyzing.
     */
    private void stopWristMeasure(boolean original) {
        noSignalStartTime = 0;
        reconnectStartTime = 0;
        measuring = false;
        workHandler.post(() -> {
            stopSampling(original);
        });
        runOnUiThread(() -> {
            showLoadingRetry();
        });
    }

    /**
     * The original flag goes to completePending, the record is closed with the current chestMode, and
     * Init_RTFilter is called so each session re-initialises the filter.
     */
    private void stopSampling(boolean original) {
        deviceManager.completePending(original);
        dataRecorder.stopMeasurement(chestMode);
        healthCare.Init_RTFilter();
        // The band leaves chest mode after every session, so the next session sets it again in
        // startSampling.
        deviceManager.setChestMode(false);
        AppLogger.logInfo(TAG, "stopSampling");
        // Runs on the work thread after the stop, so a countdown step queued just before the stop
        // is removed too.
        removeHandlerMessages();
    }

    /**
     * Interrupt screen: the countdown from message 5 or 7 plus the remaining measuring seconds; it
     * does nothing once sampling is false.
     */
    private void showInterruptTips(int interruptCount) {
        if (!sampling) {
            return;
        }
        wristMeasureButton.setVisibility(View.GONE);
        chestMeasureButton.setVisibility(View.GONE);
        finishMeasureButton.setVisibility(View.GONE);
        bindWristButton.setVisibility(View.GONE);
        String tipText = String.format(getString(R.string
                .ecg_measuring_interrupt_title), interruptCount + "");
        interruptFirstText.setText(tipText);
        interruptFirstText.setVisibility(View.VISIBLE);
        // For example 20 elapsed seconds shows "40".
        String countDown = (60 - elapsedSeconds) + "";
        interruptSecondText.setText(highlightCountdown(String.format(getString(R
                .string.measure_counter_down), countDown), countDown));
        interruptSecondText.setVisibility(View.VISIBLE);
        topTipText.setVisibility(View.GONE);
        middleTipText.setVisibility(View.GONE);
        measureStartImage.setVisibility(View.GONE);
        measureStartSmallImage.setVisibility(View.GONE);
        noticeTipText.setVisibility(View.GONE);
        showStartIconRetry();
    }


    private void showSpeedValue(float speed) {
        AppLogger.logInfo(TAG, "setSpeed :" + speed);
        TextView measure_speed = findViewById(R.id.speed_value);
        // Whole speeds print without decimals: 25.0 shows "25" and 12.5 shows "12.5".
        measure_speed.setText(speed - (int) speed > 0 ? getString(R.string
                .speed_value, String.valueOf(speed)) : getString(R.string.speed_value, String.valueOf((int) speed)));
    }

    private void showGainValue(int gain) {
        AppLogger.logInfo(TAG, "setRate :" + gain);
        TextView measure_gain = findViewById(R.id.gain_value);
        measure_gain.setText(getString(R.string.gain_value, gain));
    }


    /**
     * One-shot: the flag is cleared before Keeper2 is asked, so the notice screen opens at most
     * once each time the flag is set.
     */
    private void showNoticeIfNeeded() {
        if (showNotice) {
            showNotice = false;
            if (Keeper2.isNeedNotice()) {
                NoticeActivity.start(this);
            }
        }
    }

    /**
     * Posts, or replaces, notification id 2 with the given text; from Android 8 on it uses a
     * channel id and cancels the old one first.
     */
    private void notifyWristBand(String content) {
        NotificationManager manager = (NotificationManager) getSystemService
                (Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.cancel(2);
            builder = new NotificationCompat.Builder(this,
                    "com.normezo.mdmedical").setContentText(content).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable
                    .app_icon);
        } else {
            builder = new NotificationCompat.Builder(this).setWhen
                    (System.currentTimeMillis()).setContentText
                    (content);
            builder.setSmallIcon(R.drawable.app_icon);
        }
        Notification notification = builder.build();
        manager.notify(2, notification);
    }

    /**
     * Asks for storage and location with code 100; in grantResults index 0 is storage and index 1
     * is location, in the order of this array.
     */
    private void requestPermissions(boolean permissionGranted) {
        this.permissionGranted = permissionGranted;
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                },
                100);
    }

    private void showLastLogonDialog() {
        new AlertDialog.Builder(this).setMessage(R.string
                .last_log_on_phone_different_tip).setPositiveButton(getString(R.string.got_it),
                (dialog, which) -> dismissDialog(dialog, which)).show();
    }

    private void showToastLong(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * A toast appears when either permission is denied; a location grant answering
     * connectWristband's own request starts the connect. The flag returns to true afterwards.
     */
    private void onPermissionChecked(int requestCode, int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] != 0 || grantResults[1] != 0) {
                    showToastLong(getString(R.string
                            .ble_no_permission_title));
                }
                if (grantResults[1] == 0) {
                    if (!permissionGranted) {
                        connectWristband();
                        updateButtons(true);
                    }
                }
            }
        }
        permissionGranted = true;
    }


    /**
     * Clears the task stack and opens the login screen with the event type as "param_type".
     */
    private void redirectToLogin(TokenEvent tokenEvent) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                .FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("param_type", tokenEvent.getType());
        startActivity(intent);
        finish();
    }

    private void loginFromDialog(final TokenEvent tokenEvent, DialogInterface dialog, int which) {
        redirectToLogin(tokenEvent);
        dialog.dismiss();
    }

    /**
     * Registers the unit-upload task with BgTaskManager.
     */
    private void registerBackgroundTasks() {
        BgTaskManager.getInstance().registerTasks(new UnitUploadTask());
    }

    /**
     * A time change sends the 24-hour setting to the band; a finished download lets
     * ApkUpgradeUtils check it. Registered in onCreate and unregistered in onDestroy.
     */
    private void registerTimeReceiver() {
        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (TextUtils.isEmpty(action)) {
                    return;
                }
                AppLogger.logDebug(TAG, "action : " + action);
                if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                    deviceManager.set24HourClock(DateFormat.is24HourFormat(context));
                } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals
                        (action)) {
                    ApkUpgradeUtils.checkDownloadStatus(context);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(timeReceiver, filter);
    }

    /**
     * Network-change receiver, registered in onCreate and unregistered in onDestroy.
     */
    private void registerConnectivityReceiver() {
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    private void unregisterTimeReceiver() {
        unregisterReceiver(timeReceiver);
    }

    /**
     * Registered again on every connect event; battery updates are posted to the UI thread.
     */
    private void registerDeviceCallback() {
        deviceManager.setBatteryCallback(new DeviceManager.BatteryCallback() {
            private void updateBatteryView(Battery battery) {
                updateBattery(battery);
            }

            @Override
            public void onBattery(Battery battery) {
                runOnUiThread(() -> {
                    updateBatteryView(battery);
                });
            }
        });
    }

    private void initViews() {
        parseToolbar();
    }

    /**
     * Looks up every view and wires the toolbar, drawer, drawer header entries and all buttons to
     * this activity's listeners.
     */
    private void parseToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(NetworkUtils.getLabel(this));
        }
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R
                .string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();


        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        headerView.findViewById(R.id.menu_user).setOnClickListener(this);
        headerView.findViewById(R.id.menu_history_data).setOnClickListener(this);
        headerView.findViewById(R.id.menu_device_manager).setOnClickListener(this);
        headerView.findViewById(R.id.menu_about).setOnClickListener(this);
        headerView.findViewById(R.id.menu_setting).setOnClickListener(this);
        findViewById(R.id.menu_logout).setOnClickListener(this);
        userNameText = headerView.findViewById(R.id.text_user_name);
        portraitImage = headerView.findViewById(R.id.image_portrait);


        ecgLayout = findViewById(R.id.ecg_layout);
        // Posted so the height is read after the first layout pass.
        ecgLayout.post(() -> {
            recordEcgLayoutHeight();
        });
        statusLayout = findViewById(R.id.status_layout);
        appBar = findViewById(R.id.app_bar);
        fullScreenButton = findViewById(R.id.button_full_screen);
        fullScreenButton.setOnClickListener(this);
        connectButton = findViewById(R.id.button);
        connectButton.setOnClickListener(this);
        batteryView = findViewById(R.id.status_battery_view);
        heartText = findViewById(R.id.heart);
        heartText.setVisibility(View.GONE);
        wristMeasureButton = findViewById(R.id.button_wrist_measure);
        wristMeasureButton.setOnClickListener(this);
        chestMeasureButton = findViewById(R.id.button_chest_measure);
        chestMeasureButton.setOnClickListener(this);
        bindWristButton = findViewById(R.id.button_bind_wrist);
        bindWristButton.setOnClickListener(this);
        finishMeasureButton = findViewById(R.id.button_finish_measure);
        finishMeasureButton.setOnClickListener(this);
        ecgParamButton = findViewById(R.id.button_ecg_param);
        ecgParamButton.setOnClickListener(this);
        ecgParamLayout = findViewById(R.id.ecg_param_layout);
        gainButton = findViewById(R.id.button_gain);
        gainButton.setOnClickListener(this);
        speedButton = findViewById(R.id.button_speed);
        speedButton.setOnClickListener(this);
        filterButton = findViewById(R.id.button_filter);
        filterButton.setOnClickListener(this);

        controlLayout = findViewById(R.id.control_layout);
        statusText = findViewById(R.id.status_text);
        prepareGif = findViewById(R.id.iv_prepare_gif);
        interruptFirstText = findViewById(R.id.tv_interrupt_first);
        interruptFirstText.getPaint().setFakeBoldText(true);
        interruptSecondText = findViewById(R.id.tv_interrupt_second);
        topTipText = findViewById(R.id.textview_top_tip);
        // The top tip starts with stroke width 3; the prompt screens later set 2.5 and the
        // countdown 0.
        TextPaint tp = topTipText.getPaint();
        tp.setAntiAlias(true);
        tp.setStyle(Paint.Style.FILL_AND_STROKE);
        tp.setStrokeWidth(3f);
        topTipText.setOnLongClickListener(this);
        String text = formatElapsed(0);
        topTipText.setText(text);
        middleTipText = findViewById(R.id.textview_middle_tip);
        middleTipText.getPaint().setFakeBoldText(true);
        middleTipText.setOnLongClickListener(this);
        middleTipText.setText(formatElapsed(0));
        modeText = findViewById(R.id.mode);
        analyzeTipText = findViewById(R.id.textview_analyze_tip);
        analyzeTipText.getPaint().setFakeBoldText(true);
        ecgChart = findViewById(R.id.chart);
        syncingText = findViewById(R.id.tv_syncing_ecg);
        // Labels and chart start from the stored speed and gain.
        showSpeedValue(Keeper2.getSpeedFactor(TAG));
        showGainValue(Keeper2.getGain(TAG));

        ecgChart.setSpeed(Keeper2.getSpeedFactor(TAG));
        ecgChart.setGain(Keeper2.getGain(TAG));
        adviceText = findViewById(R.id.textview_advice);
        adviceText.setOnClickListener(this);
        measureStartImage = findViewById(R.id.iv_measure_start);
        measureStartSmallImage = findViewById(R.id.iv_measure_start_small);
        noticeTipText = findViewById(R.id.textview_notice_tip);
    }

    /**
     * Finishes the screen with a toast when there is no Bluetooth adapter; otherwise, when
     * Bluetooth is off, asks the system to enable it, with the answer coming back as
     * REQUEST_BLUETOOTH.
     */
    private void checkBluetooth() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "本机没有找到蓝牙硬件或驱动！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH);
        }
    }

    private void loadFilterSettings() {
        float low = Keeper2.getLowFreq(TAG);
        float high = Keeper2.getHighFreq(TAG);

        filterLow = low / 10f;
        filterHigh = high / 10f;
    }

    float filterLow;
    float filterHigh;


    /**
     * Drawer name and avatar change only for a SUCCESS with data; loading and error states are
     * ignored.
     */
    @Override
    public void onChanged(Resource<UserProfile> userProfileResource) {
        if (userProfileResource != null && userProfileResource.status == Resource.Status.SUCCESS
                && userProfileResource.data != null) {
            userNameText.setText(userProfileResource.data.getNickName());
            ImageLoader.loadImage(portraitImage, userProfileResource.data.getIconUrl(),
                    DisplayUtils.dpToPx(getApplicationContext(), 32.0F), R.drawable.head_portrait);
        }
    }

    /**
     * Any navigation item only closes the drawer; the header entries are handled in onClick.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // On return from Bluetooth enable, binding, device info or firmware upgrade, the band is
        // reconnected when that makes sense.
        Logger.debug("requestCode:" + requestCode + ",resultCode:" + resultCode);
        AppLogger.logInfo(TAG, "requestCode:" + requestCode + ",resultCode:" + resultCode);
        boolean updateButton = true;
        // Reconnect only if Bluetooth was enabled and the band is not already connected.
        if (requestCode == REQUEST_BLUETOOTH) {
            if (resultCode != RESULT_OK || deviceManager.isConnected()) {
                updateButton = false;
            } else {
                connectWristband();
            }
        } else if (requestCode == REQUEST_BAND || requestCode == REQUEST_DEVICE) {
            // Unbound after the bind or device screen: the sync text hides and the refresh shows
            // the bind screen.
            if (!deviceManager.isBound()) {
                syncingText.post(() -> {
                    hideSyncingText();
                });
                updateButton = false;
            } else {
                // The address is read again so the scan matches the band bound now.
                boundDeviceAddress = Keeper2.getBoundDevices();
                if (!deviceManager.isBluetoothEnabled() || deviceManager.isConnected()) {
                    updateButton = false;
                } else {
                    connectWristband();
                }
            }
        } else if (requestCode == REQUEST_UPGRADE) {
            if (resultCode != RESULT_OK || deviceManager.isConnected()) {
                updateButton = false;
            } else {
                connectWristband();
            }
        } else {
            // Any other request code leaves the screen unchanged.
            return;
        }

        updateButtons(updateButton);
    }

    /**
     * Back priority: close the drawer, then leave full screen, then finish when idle, else a toast
     * that sampling is running.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (isLandscape) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            toggleFullScreenIcon();
        } else if (!sampling) {
            finish();
        } else {
            showToast(getString(R.string.ecg_is_sampling));
        }
    }

    // Actions
    @Override
    public void onClick(View v) {
        // Dispatches every click by view id, then closes the drawer if it is open.
        int id = v.getId();
        Intent intent;

        if (id == R.id.button_full_screen) {
            if (deviceManager.isBound()) {
                applyFullScreenOrientation();// 处理全屏操作
                toggleFullScreenIcon(); // 图标变换
            }
        } else if (id == R.id.textview_advice) {
            if (!isNetworkAvailable()) {
                showToastResId(R.string.network_unable);
            } else {
                WebActivity.start(this, new WebItem("http://advice.example/archives/series/0823/",
                        getString(R.string.advice)));
            }
        } else if (id == R.id.button) {// 进行绑定
            // The connect button's current text picks its action: bind, enable Bluetooth, or
            // connect.
            if (TextUtils.equals(connectButton.getText(), getString(R.string.band))) {
                startActivityForResult(new Intent(getApplicationContext(), ScanActivity.class),
                        REQUEST_BAND);
            } else if (TextUtils.equals(connectButton.getText(), getString(R.string.open_ble))) {
                checkBluetooth();
            } else if (TextUtils.equals(connectButton.getText(), getString(R.string.button_connect))) {
                // Connects only a bound, disconnected band; anything else just refreshes the bar.
                if (deviceManager.isBound() && !deviceManager.isConnected()) {
                    connectWristband();
                    updateButtons(true);
                    return;
                }
                updateButtons(false);
            }
        } else if (id == R.id.menu_user) {
            startActivity(new Intent(getApplicationContext(), PersonalInfoActivity.class));
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, VersionActivity.class));
        } else if (id == R.id.menu_setting) {
            startActivity(new Intent(this, AppSettingActivity.class));
        } else if (id == R.id.menu_history_data) {
            startActivity(new Intent(this, EcgHistoryActivity.class));
        } else if (id == R.id.menu_logout) {
            // Logout is refused while sampling; otherwise it needs confirmation.
            if (sampling) {
                showToast(getString(R.string.ecg_is_sampling_logout));
                return;
            } else {
                MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder();
                builder.setMessage(getString(R.string.measure_dialog_logout));
                builder.setNegativeButton(getString(R.string.action_cancel), (dialog, view) -> dismissCancel(dialog, view));
                builder.setPositiveButton(getString(R.string.action_yes_confirm), (dialog, view) -> confirmLogout(dialog, view));
                MessageDialog dialogLogout = builder.build();
                dialogLogout.show(getSupportFragmentManager(), "logout");
            }
        } else if (id == R.id.menu_device_manager) {
            intent = new Intent(this, DeviceInfoActivity.class);
            startActivityForResult(intent, REQUEST_DEVICE);
        } else if (id == R.id.button_wrist_measure) {// 腕表采集
            // Wrist start: the profile reloads, and Bluetooth must be on.
            ViewModelProviders.of(this).get(UserProfileVM.class).loadProfile();
            if (!deviceManager.isBluetoothEnabled()) {
                showToast(getString(R.string.measure_button_bluetooth));
                return;
            }
            // Connected and idle: a battery below 10 percent blocks the start; otherwise a running
            // sync is cancelled and the wrist session begins with the connecting screen. While
            // already sampling the tap does nothing.
            if (deviceManager.isConnected()) {
                if (!sampling) {
                    updateButtons(false);
                    Battery battery = deviceManager.getBattery();
                    if (battery != null && battery.level < 10) {
                        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder();
                        builder.setMessage(String.format(getString(R.string.measure_dialog_low_battery), "10"));
                        builder.setNeutralButton(getString(R.string.got_it), (dialog, view) -> dismissLowBattery(dialog, view));
                        MessageDialog dialogLowBattery = builder.build();
                        dialogLowBattery.show(getSupportFragmentManager(), "low battery");
                        return;
                    } else {
                        cancelSyncing();
                        chestMode = false;
                        sampling = true;
                        showConnectingState();
                    }
                }
            } else {
                // Not connected: wrist mode is remembered, a scan starts, and the spinner and
                // 20-second timer run; the connect event presses this button again while the
                // spinner shows.
                chestMode = false;

                connectWristband();
                updateButtons(true);
                showLoading(getString(R.string.measure_button_connecting));
                connectStartTime = System.currentTimeMillis();
            }
        } else if (id == R.id.button_chest_measure) {// 胸带采集
            ViewModelProviders.of(this).get(UserProfileVM.class).loadProfile();
            if (!deviceManager.isBluetoothEnabled()) {
                showToast(getString(R.string.measure_button_bluetooth));
                return;
            }
            if (deviceManager.isConnected()) {
                if (!sampling) {
                    updateButtons(false);
                    Battery battery = deviceManager.getBattery();
                    // The chest start needs at least 20 percent battery and then goes through
                    // startMeasure.
                    if (battery != null && battery.level < 20) {
                        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder();
                        builder.setMessage(String.format(getString(R.string.measure_dialog_low_battery), "20"));
                        builder.setNeutralButton(getString(R.string.got_it), (dialog, view) -> dismissGotIt(dialog, view));
                        MessageDialog dialogLowBattery = builder.build();
                        dialogLowBattery.show(getSupportFragmentManager(), "low battery");
                        return;
                    } else {
                        cancelSyncing();
                        startMeasure();
                    }
                }
            } else {
                chestMode = true;

                connectWristband();
                updateButtons(true);
                showLoading(getString(R.string.measure_button_connecting));
                connectStartTime = System.currentTimeMillis();
            }
        } else if (id == R.id.button_bind_wrist) {
            intent = new Intent(getApplicationContext(), BindDeviceActivity.class);
            startActivityForResult(intent, REQUEST_BAND);
        } else if (id == R.id.button_finish_measure) {
            // Finishing asks for confirmation; yes goes to dismissAndFinish.
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder();
            builder.setMessage(getString(R.string.measure_dialog_finish));
            builder.setNegativeButton(getString(R.string.action_no), (dialog, view) -> dismissNo(dialog, view));
            builder.setPositiveButton(getString(R.string.action_yes), (dialog, view) -> dismissAndFinish(dialog, view));
            MessageDialog dialogFinish = builder.build();
            dialogFinish.show(getSupportFragmentManager(), "press overtime");
        } else if (id == R.id.button_ecg_param) {
            // The parameter button swaps the status bar for the gain, speed and filter panel; it
            // does nothing while unbound.
            if (bindWristButton.getVisibility() == View.VISIBLE) {
                statusLayout.setBackgroundColor(getResources().getColor(R.color.white));
                return;
            }
            if (statusText.getText().equals(getString(R.string.measure_status_wristband_disconnect))) {
                statusLayout.setBackgroundColor(getResources().getColor(R.color
                        .colorYellow));
            } else {
                statusLayout.setBackgroundColor(getResources().getColor(R.color
                        .pale_grey_f4));
            }
            if (ecgParamLayout.getVisibility() == View.VISIBLE) {// 侧边组合按钮
                if (!isLandscape) {
                    statusLayout.setVisibility(View.VISIBLE);
                }
                ecgParamLayout.setVisibility(View.GONE);
                ecgParamButton.setTextColor(Color.BLACK);
                ecgParamButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R
                        .drawable.icon_open, 0);
            } else {
                statusLayout.setVisibility(View.GONE);
                ecgParamLayout.setVisibility(View.VISIBLE);
                ecgParamButton.setTextColor(Color.BLACK);
                ecgParamButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R
                        .drawable.icon_close, 0);
            }
        } else if (id == R.id.button_gain) {
            showGainDialog();// 展示增益
        } else if (id == R.id.button_speed) {
            showSpeedDialog();// 展示速度
        } else if (id == R.id.button_filter) {
            showFilterDialog();// 展示滤波
        }
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Ends a session from the finish button: stop, analyzing text, and the save queued 1.5 seconds
     * later.
     */
    private void dismissAndFinish(DialogFragment dialog, View v) {
        dialog.dismiss();
        stopWristMeasure(true);
        showAnalyzing();
        ioHandler.sendEmptyMessageDelayed(2, 1500L);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape: full-screen flag, toolbar, status bar and controls hidden, chart filling the
        // screen and drawer locked; the status bar and parameter panel visibilities are saved in
        // their tags first.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isLandscape = true;
            statusLayout.setTag(statusLayout.getVisibility());
            statusLayout.setVisibility(View.GONE);
            appBar.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ecgLayout.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            ecgLayout.setLayoutParams(lp);
            ecgParamButton.setVisibility(View.GONE);
            ecgParamLayout.setTag(ecgParamLayout.getVisibility());
            ecgParamLayout.setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);//清除状态栏
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            isLandscape = false;
            // A status bar with no saved tag comes back visible.
            statusLayout.setVisibility(statusLayout.getTag() == null ? View.VISIBLE : (int) statusLayout.getTag());
            appBar.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ecgLayout.getLayoutParams();
            // The portrait height comes from the tag written by recordEcgLayoutHeight.
            int ecgLayoutHeight = (int) ecgLayout.getTag();
            lp.height = ecgLayoutHeight;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            ecgLayout.setLayoutParams(lp);
            ecgParamButton.setVisibility(View.VISIBLE);
            ecgParamLayout.setVisibility(ecgParamLayout.getTag() != null ? (int) ecgParamLayout.getTag() : View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        }
        Logger.debug("newConfig.orientation:" + newConfig.orientation + ",isLandscape:" + isLandscape);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        deviceManager = DeviceManager.getInstance();
        dataRecorder = SensorTaskManager.getInstance();
        int sampleRate = 250;
        // 250 matches the 250 samples that processEcgData and startMeasure count as one second.
        healthCare = new HealthCare(sampleRate);
        Keeper2.setExitFlag(false);
        realm = RealmManager.getRealm();
        AppLogger.logDebug(TAG, "now getSchemaVersion:" + realm
                .getConfiguration().getSchemaVersion());

        initViews();

        loadFilterSettings();

        // Handlers must exist before updateButtons, tryStartSync and the startup messages below.
        setupHandlers();
        boundDeviceAddress = Keeper2.getBoundDevices();

        updateButtons(true);
        // Bound band: with Bluetooth on and connected, sync unless the firmware screen opens; on
        // but disconnected, scan; off, ask to enable it.
        if (deviceManager.isBound()) {// 如果已经绑定
            if (deviceManager.isBluetoothEnabled()) {
                if (deviceManager.isConnected()) { // 绑定而且已经连接
                    if (!FwUpgradeActivity.startIfNeeded(this, REQUEST_UPGRADE)) {// 不需要固件更新时
                        tryStartSync();// 准备同步
                    }
                } else { // 绑定而且连接断开
                    connectWristband();// 重新连接蓝牙
                }
            }
            else {// 绑定而且蓝牙关闭
                checkBluetooth();
            }
        }

        // The first tick runs after one second, and the sync timer starts now, so the first
        // periodic sync is 15 minutes away.
        syncCheckTime = System.currentTimeMillis();
        workHandler.sendEmptyMessageDelayed(12, 1000L);

        registerEventBus();// 添加订阅者

        // With the bind parameter the bind screen opens and showNotice is set 300 ms later on the
        // work thread instead of now; showNoticeIfNeeded in onStart only acts once it is set.
        if (getIntent().getIntExtra("param_type", 0) ==
                PARAM_BIND) {
            startActivityForResult(new Intent(getApplicationContext(), BindDeviceActivity.class)
                    , REQUEST_BAND);
            workHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNotice = true;
                }
            }, 300L);
        } else {
            showNotice = true;// 展示协议等更新
        }

        resumedAfterCrash = false;

        // A non-zero saved duration means an earlier chest session was not saved: chest flags are
        // set and the continue-or-abort dialog shows.
        if (Keeper2.getMeasureDataDuration() != 0L) {// 如果采样中被打断
            resumedAfterCrash = true;
            chestMode = true;
            sampling = true;
            runOnUiThread(() -> {
                showCrashDialog();
            });
        }
        registerTimeReceiver();// 广播监听
        registerBackgroundTasks();// 注册后台任务
        registerConnectivityReceiver();// 广播监听 网络监听
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Closes the logger before teardown.
        Logger.close(new Object[0]);
        super.onDestroy();
        unregisterTimeReceiver();
        unregisterConnectivityReceiver();

        unregisterEventBus();

        // Chart settings go back to defaults (gain 10, speed 25, 0.67 to 40.0 and filter on), so
        // changes last only while this screen lives.
        Keeper2.setGain(10, TAG);
        Keeper2.setSpeedFactor(25f, TAG);
        Keeper2.setLowFreq(67, TAG);
        Keeper2.setHighFreq(4000, TAG);
        Keeper2.setFilter(true, TAG);
        if (realm != null) {
            realm.close();
        }
        // removeCallbacksAndMessages(null) clears every pending message on each handler, including
        // the one-second tick.
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);// 清空
        }
        if (parseHandler != null) {
            parseHandler.removeCallbacksAndMessages(null);// 清空
        }
        if (ioHandler != null) {
            ioHandler.removeCallbacksAndMessages(null);// 清空
        }
        // Only a chest session is stopped here, after the handlers are cleared so that its stop
        // still runs. Its elapsed seconds stay in Keeper2 for the resume dialog.
        if (sampling) {
            if (chestMode) {
                stopWristMeasure(true);
            }
        }
        // quitSafely still runs messages already due, such as the stop posted by stopWristMeasure
        // above.
        if (workHandler != null) {
            workHandler.getLooper().quitSafely();
        }
        if (parseHandler != null) {
            parseHandler.getLooper().quitSafely();
        }
        if (ioHandler != null) {
            ioHandler.getLooper().quitSafely();
        }
    }


    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.textview_top_tip || v.getId() == R.id.textview_middle_tip) {
            showCleanDialog();
        }
        // Returns false, leaving the long click unconsumed.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An "exit" extra closes this screen.
        if (intent != null && intent.getBooleanExtra("exit", false)) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        // Entries blocked while sampling break out of the switch to the toast at the end.
        switch (item.getItemId()) {
            case R.id.about:
                if (!sampling) {
                    intent = new Intent(this, AboutActivity.class);
                    startActivity(intent);
                    return true;
                }
                break;
            case R.id.band:
                if (!sampling) {
                    startActivityForResult(new Intent(getApplicationContext(), ScanActivity.class),
                            REQUEST_BAND);
                    return true;
                }
                break;
            case R.id.history:
                if (!sampling) {
                    intent = new Intent(this, EcgHistoryActivity.class);
                    startActivity(intent);
                    return true;
                }
                break;
            case R.id.login_info:
                if (!sampling) {
                    AccountManager.getDefault(getApplicationContext()).checkLogin(new IAccount.Callback() {
                        public void onError(ErrorCode errorCode) {
                            AppLogger.logDebug(TAG, "check login " + errorCode);
                            startActivity(new Intent(getApplicationContext(), LoginActivity
                                    .class));
                        }

                        @Override
                        public void onError(Object error) {
                            onError((ErrorCode) error);
                        }

                        @Override
                        public void onSuccess(Object result) {
                            onSuccess((String) result);
                        }

                        public void onSuccess(String s) {
                            AppLogger.logDebug(TAG, "check login " + s);
                            startActivity(new Intent(getApplicationContext(),
                                    LogoutActivity.class));
                        }
                    });
                    return true;
                }
                break;
            case R.id.setting:
                if (!sampling) {
                    intent = new Intent(this, SettingActivity.class);
                    startActivity(intent);
                    return true;
                }
                break;
            // Gain and speed can be changed at any time, even during sampling.
            case R.id.setting_rate:
                showGainDialog();
                return true;
            case R.id.setting_speed:
                showSpeedDialog();
                return true;
            // The user entry does nothing when idle and shows the sampling toast otherwise.
            case R.id.user:
                if (!sampling) {
                    return true;
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        showToast(getString(R.string.ecg_is_sampling));
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onPermissionChecked(requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Filter flag and coefficients are read from Keeper2 on every start, and the mode text
        // from Keeper2.getChest.
        super.onStart();
        boundDeviceAddress = Keeper2.getBoundDevices();
        smoothEnabled = Keeper2.getFilter(TAG);
        healthCare.setFRcoef(Keeper2.getLowFreq(TAG) * 0.01f, Keeper2
                .getHighFreq(TAG) * 0.01f);
        AppLogger.logInfo(TAG, "low:" + Keeper2.getLowFreq(TAG) + ",high:" +
                Keeper2.getHighFreq(TAG));
        modeText.setText(Keeper2.getChest() ? R.string.chest_mode :
                R.string.normal_mode);
        // True here, so a permission grant does not start a connect.
        requestPermissions(true);
        isForeground = true;

        // The profile LiveData is observed on the first start only; later starts call loadProfile
        // again without a new observer.
        if (userProfileLiveData == null) {
            userProfileLiveData = ViewModelProviders.of(this).get(UserProfileVM.class)
                    .loadProfile();
            userProfileLiveData.observe(this, this);
        } else {
            ViewModelProviders.of(this).get(UserProfileVM.class).loadProfile();
        }

        showNoticeIfNeeded();

    }

    @Override
    protected void onStop() {
        super.onStop();
        isForeground = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TokenEvent event) {
        AppLogger.logDebug(TAG, "InvalidTokenEvent event:" + event);
        // Token events are ignored while an earlier one waits for its save, and while offline.
        if (tokenInvalidCleaning) return;
        if (!isNetworkAvailable()) return;
        // A mutually-exclusive login during sampling first saves the session; IO message 2 later
        // clears the flag and calls onEvent again with the held event.
        if (sampling && event.getType().equalsIgnoreCase("broadcast_mutually_exclusive_login")) {
            stopWristMeasure(true);
            showAnalyzing();
            ioHandler.sendEmptyMessageDelayed(2, 1500L);
            tokenInvalidCleaning = true;
            pendingInvalidTokenEvent = event;
            return;
        }

        // Otherwise the band is disconnected, the account logged out offline, user data cleared
        // and this activity relaunched above a cleared stack, before the dialog or login screen
        // chosen by the event type.
        DeviceManager.getInstance().disconnect();
        AccountManager accountManager = AccountManager.getDefault(this);
        accountManager.offlineLogout();
        UserProfileManager.getInstance().clearUserData();

        Intent intent = new Intent(this, ECGMeasureActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        if (event.getType().equalsIgnoreCase("broadcast_mutually_exclusive_login")) {
            showMutualExclusiveDialog(event);
        } else if (event.getType().equalsIgnoreCase("broadcast_auth_failed")) {
            redirectToLogin(event);
            Toast.makeText(this, getString(R.string.invalid_token_please_relogin),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ModeState event) {
        AppLogger.logInfo(TAG, "DeviceConnectEvent: " + event.getMode());
        // Connection events are ignored while no band is bound.
        if (!deviceManager.isBound()) {
            return;
        }
        boolean needConnect = false;

        if (event.isBluetoothOn()) {
            if (event.isConnected()) {
                // Connected: battery updates are registered, the reconnect window ends and the
                // band leaves chest mode.
                registerDeviceCallback();

                reconnectStartTime = 0;
                deviceManager.setChestMode(false);
                // A start button waiting on this connect is pressed again for the mode it chose.
                if (getLoadingMessage().equals(getString(R.string.measure_button_connecting))) {
                    (chestMode ? chestMeasureButton : wristMeasureButton).callOnClick();
                } else {
                    // A saved chest duration resumes the session here, dismissing the 20-minute
                    // dialog, unless onCreate's continue-or-abort dialog is still deciding
                    // (resumedAfterCrash true).
                    if (Keeper2.getMeasureDataDuration() != 0L) {
                        if (!resumedAfterCrash) {
                            if (crashDialog != null) {
                                crashDialog.dismiss();
                            }
                            startMeasure();
                        }
                    } else {
                        // Without a saved duration, a firmware screen takes priority; otherwise
                        // sync and the firmware check run.
                        if (!FwUpgradeActivity.startIfNeeded(this, REQUEST_UPGRADE)) {
                            tryStartSync();
                            workHandler.sendEmptyMessage(16);
                        }
                    }
                }

                // The loaded profile is cached for other screens.
                if (userProfileLiveData != null && userProfileLiveData.getValue() != null &&
                        userProfileLiveData.getValue().data != null) {
                    UserProfileManager.getInstance().saveUserProfile(userProfileLiveData.getValue()
                            .data);
                }

                // Clock format, language ("zh_CN" or "en") and distance unit (0 stays 0, anything
                // else sends 1) are sent to the band on every connect.
                deviceManager.set24HourClock(DateFormat.is24HourFormat(this));
                if (LocaleUtils.isChineseLocale()) {
                    deviceManager.setLanguage("zh_CN");
                } else {
                    deviceManager.setLanguage("en");
                }
                String userSettingJson = Keeper2.getUserSetting();
                UserSetting userSetting = GsonHelper.getInstance().getGson().fromJson
                        (userSettingJson, UserSetting.class);
                if (userSetting != null && userSetting.getUnit() != null) {
                    int distanceUnit = userSetting.getUnit().getDistanceUnit();
                    deviceManager.setDistanceUnit(distanceUnit == 0 ? (byte) 0 : (byte) 1);
                }
            } else if (event.isLost()) {
                // Band lost during sampling: a chest session stops and its 20-minute reconnect
                // window starts, a wrist session fails at once, and a reconnect is requested.
                if (sampling) {
                    if (chestMode) {
                        stopWristMeasure(true);
                        reconnectStartTime = System.currentTimeMillis();
                    } else {
                        stopWristMeasure(false);
                        showMeasureFailure(R.string.measure_fail_disconnect, R.drawable
                                .bind_healthy_band_error_lostband);
                    }
                    needConnect = true;
                }
                // With no connect timer running the session messages are dropped; a running timer
                // requests a reconnect instead.
                if (connectStartTime == 0 && wristTimeoutStart == 0) {
                    removeHandlerMessages();
                } else {
                    needConnect = true;
                }
            } else if (!event.isBluetoothSwitched()) {
                // Bluetooth on without a switch: only the status bar and menu refresh, with
                // wristDisconnected set false.
                wristDisconnected = event.isBluetoothSwitched();
                updateButtons(true);
                invalidateOptionsMenu();
                return;
            } else {
                // Bluetooth just switched on: reconnect.
                needConnect = true;
            }
        } else if (event.isBluetoothSwitched()) {
            // Bluetooth off during sampling: a wrist session fails at once, and a chest session
            // stops and starts its reconnect window.
            if (sampling) {
                if (!chestMode) {
                    stopWristMeasure(false);
                    showMeasureFailure(R.string.measure_fail_bluetooth, R.drawable
                            .bind_healthy_band_error_lostband);
                    return;
                } else {
                    stopWristMeasure(true);
                    reconnectStartTime = System.currentTimeMillis();
                }
            }

            showBleOff();
            removeHandlerMessages();// 删除发送消息
        }

        // The refresh and reconnect below use the same needConnect decision.
        wristDisconnected = event.isBluetoothSwitched();
        updateButtons(needConnect);
        if (needConnect) {
            connectWristband();
        }

        invalidateOptionsMenu();
    }

}
