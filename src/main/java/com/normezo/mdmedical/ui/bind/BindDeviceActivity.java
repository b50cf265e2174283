/*
 * Runs the wearable-band binding screen as a small state machine whose status field moves through
 * searching, connecting, found, binding, success, failed and not-found. All transitions run on the
 * main thread through the handler created in onCreate: scan updates, delayed timeouts, auth
 * callbacks and web-call results become messages that handleStatusMessage turns into setStatus
 * calls. setStatus acts only from a matching earlier state, so stale or duplicate messages are
 * ignored. Each bind needs two successes in order: a bind-status query and a local bind with a
 * knock, then a server bind.
 */
package com.normezo.mdmedical.ui.bind;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.bluetooth.BleScanHelper;
import com.normezo.mdmedical.bluetooth.BleScanListener;
import com.normezo.mdmedical.bluetooth.ScannedDevice;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.observer.DefaultObserver;
import com.normezo.mdmedical.model.ModeState;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.BaseActivity;
import com.normezo.mdmedical.ui.FwUpgradeActivity;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.web.BindDeviceWebApi;
import com.normezo.mdmedical.web.model.BindStatus;

import device.auth.AuthCallback;
import device.auth.AuthError;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifImageView;

public class BindDeviceActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG = "BindDeviceActivity";
    /**
     * Counts taps on the debug view; countDebugClick wraps it back to 0 and nothing else reads it.
     */
    private int debugClickCount = 0;
    private BindInfo searchState = new BindInfo(BindInfo.FailReason.DEFAULT, 0);
    private ImageView bandImage;
    private Handler handler;
    private GifImageView searchGif;
    private pl.droidsonroids.gif.GifDrawable searchGifDrawable;
    private ImageView leftHandImage;
    private ImageView rightHandImage;
    private ImageView sharkTopAnim;
    private ImageView sharkBottomAnim;
    private TextView titleText;
    private TextView subTitleText;
    private TextView retryButton;
    private TextView cancelButton;
    private GifImageView deviceBindGif;
    private pl.droidsonroids.gif.GifDrawable bindGifDrawable;
    private DeviceManager deviceBinder;
    /**
     * True from the start of the local device bind until the server bind succeeds; onDestroy
     * resets stored user data and the device manager when it is still true.
     */
    private boolean bound;
    /**
     * Replaced wholesale by each scan update and cleared after a server bind; connecting always
     * takes element 0.
     */
    private List<ScannedDevice> scannedDevices = new ArrayList<>();
    /**
     * The device being bound, picked when the state moves to CONNECTING and read again by both web
     * calls and the stored bound-device details.
     */
    private ScannedDevice selectedDevice = null;
    /**
     * Current binding state; changed only inside setStatus, which checks the previous value before
     * most transitions.
     */
    private int status = SEARCHING;

    // binding states
    private static final int SEARCHING = 0;
    private static final int CONNECTING = 1;
    private static final int FOUND = 2;
    private static final int FAILED = 3;
    private static final int NOT_FOUND = 4;
    private static final int PAIRING = 5;
    private static final int BIND_SUCCESS = 7;
    private static final int BINDING = 8;

    // handler messages
    private static final int MSG_CHECK_BLE_ENV = 0;
    /**
     * Message what 1 (rotate the search tip) and 6 (server bind succeeded) are posted as literals
     * alongside these constants.
     */
    private static final int MSG_BIND_RESULT = 2;
    private static final int MSG_AUTH_KNOCK = 3;
    private static final int MSG_AUTH_SUCCESS = 4;
    private static final int MSG_AUTH_FAILED = 5;
    private static final int MSG_CONNECT_DEVICE = 7;
    private static final int MSG_BIND_TIME_OUT = 8;
    private static final int MSG_BIND_TIME_OUT_ADV = 9;

    /**
     * Receives scan results; only onDevicesUpdated acts, so single finds and scan failures are
     * left to the 45 s timeout.
     */
    private BleScanListener scanListener = new BleScanListener() {
        @Override
        public void onScanFailed() {

        }

        @Override
        public void onDeviceFound(ScannedDevice scannedDevice) {

        }

        @Override
        public void onDevicesUpdated(List<ScannedDevice> devices) {
            scannedDevices = devices;
            if (status == SEARCHING) {
                // Each update while searching queues another connect attempt in 3 s; the extra
                // attempts are ignored once the state has left SEARCHING.
                handler.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE, 3000);
            }
        }
    };

    private void sendSearchTipDelayed() {
        // Starts tip rotation at index 0 right away; showSearchTip then re-posts itself every 5 s.
        Message.obtain(handler, 1, 0).sendToTarget();
    }

    private void removeSearchTip() {
        // Removes every pending tip message, which ends the rotation.
        handler.removeMessages(1);
    }

    private void startBindGif() {
        startFirstBindGif();
    }

    private void stopBindGif() {
        releaseBindGif();
    }

    private void goToFwUpgrade() {
        // Request code 0 is passed to the upgrade screen, and this screen finishes so the user
        // cannot go back to it.
        FwUpgradeActivity.startIfNeeded(BindDeviceActivity.this, 0);
        finish();
    }

    private void handlePermissionResult(int requestCode, int[] grantResults) {
        // Restarts the search only when request 201 returns with its first permission granted and
        // the screen is in FAILED; otherwise the result is ignored.
        if (requestCode == 201
                && grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                && (status == FAILED)) {
            restartSearch(true);
        }
    }

    /**
     * Runs on the main thread for every handler message, so all state changes are serialised
     * there.
     */
    private void handleStatusMessage(Message msg) {
        AppLogger.logInfo(TAG, "handleMessage:" + msg.what);
        switch (msg.what) {
            case MSG_CHECK_BLE_ENV:
                {
                    // This local status is the Bluetooth environment result and shadows the state
                    // field; setStatus below still updates the field.
                    BleEnvStatus status = BleBindHelper.checkBleEnvironment(this.getApplicationContext(), false);
                    if (!status.isOk()) {
                        String envErrorTitle = BleBindHelper.getEnvErrorTitle(this, status, true);
                        String envErrorMessage = BleBindHelper.getEnvErrorMessage(this, status, true);
                        showStatusWithText(envErrorTitle, envErrorMessage, this.getString(R.string.skip_bind), R.drawable.bind_healthy_band_error_lostband);
                        setStatus(FAILED);
                        // The dialog's answer goes to onBindResult: true restarts a full scan,
                        // false closes the screen.
                        BleBindHelper.showEnvDialog(this, status, true, (result) -> {
                            onBindResult(result);
                        });
                    }
                    break;
                }
            case 1:
                {
                    // obj carries the index of the next tip to show.
                    showSearchTip((int) msg.obj);
                    break;
                }
            case MSG_BIND_RESULT:
                {
                    // A Success result needs no action here, because the success paths continue in
                    // setStatus.
                    BindStatus bindState = (BindStatus) msg.obj;
                    if (bindState != BindStatus.Success) {
                        // FAILED hides the cancel button, so the two known cases below must show
                        // it again after this call.
                        setStatus(FAILED);
                        String title = "";
                        int subTitle = 0;
                        switch (bindState) {
                            case AlreadyBind:
                                cancelButton.setVisibility(View.VISIBLE);
                                title = getString(R.string.band_not_bound);
                                subTitle = R.string.band_user_has_bound_sub;
                                break;
                            case BindByOther:
                                cancelButton.setVisibility(View.VISIBLE);
                                title = getString(R.string.band_has_bound);
                                subTitle = R.string.band_has_bound_sub;
                                break;
                            // Any other result, including Unknown from a failed web call, shows a
                            // generic failure and returns at once with the cancel button still
                            // hidden.
                            default:
                                title = getString(R.string.band_not_bound);
                                String sub = getString(R.string.band_not_bound_sub);

                                showStatusWithText(title, sub, getString(R.string.skip_bind), R.drawable.bind_healthy_band_error_lostband);
                                return;
                        }
                        showStatusWithRes(title, subTitle, R.string.skip_bind, R.drawable.bind_healthy_band_error_lostband);
                    }
                    break;
                }
            case MSG_AUTH_KNOCK:
                // Sent when the band starts its knock, which moves the screen from CONNECTING to
                // FOUND.
                setStatus(FOUND);
                break;
            case MSG_AUTH_SUCCESS:
                setStatus(BINDING);
                break;
            case MSG_AUTH_FAILED:
                // Auth failures count only after the knock started; in CONNECTING the 10 s retry
                // or the 45 s timeout takes over.
                if (this.status == FOUND) {
                    setStatus(FAILED);
                    String title = this.getString(R.string.band_not_bound);
                    String sub = this.getString(R.string.band_not_bound_sub);

                    showStatusWithText(title, sub, this.getString(R.string.skip_bind), R.drawable.bind_healthy_band_error_lostband);
                }
                break;
            case 6:
                {
                    // Posted after the server bind and the local storing of the device have
                    // succeeded.
                    setStatus(BIND_SUCCESS);
                    break;
                }
            case MSG_CONNECT_DEVICE:
                setStatus(CONNECTING);
                break;
            case MSG_BIND_TIME_OUT:
                // 45 s after a search starts, the screen gives up unless a knock was seen; FOUND
                // clears this timeout.
                if (this.status == SEARCHING || this.status == CONNECTING) {
                    setStatus(NOT_FOUND);
                }
                break;
            case MSG_BIND_TIME_OUT_ADV:
                // No knock within 10 s of starting the local bind: drop the connection and connect
                // again at once, back to element 0 of the current scan list.
                if (this.status == CONNECTING) {
                    setStatus(SEARCHING);
                    deviceBinder.closeConnection();
                    handler.sendEmptyMessage(MSG_CONNECT_DEVICE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the knock prompt: the cancel button becomes the no-knock escape, the band image is
     * hidden, and the two hands plus the bind animation are shown.
     */
    private void showSearchingTexts(String title, int subRes, int retryRes) {
        titleText.setText(title);
        subTitleText.setText(subRes);
        cancelButton.setText(retryRes);
        bandImage.setVisibility(View.INVISIBLE);
        leftHandImage.setVisibility(View.VISIBLE);
        leftHandImage.setImageResource(R.drawable.bind_healthy_band_left_hand);
        rightHandImage.setVisibility(View.VISIBLE);
        rightHandImage.setImageResource(R.drawable.bind_healthy_band_right_hand);
        startBindGif();
        searchGif.setVisibility(View.GONE);
    }

    /**
     * Static result layout: shows the band image and stops both animations; the same as
     * showStatusWithText but with resource ids.
     */
    private void showStatusWithRes(String title, int subTitle, int retry, int img) {
        titleText.setText(title);
        subTitleText.setText(getString(subTitle));
        cancelButton.setText(getString(retry));
        bandImage.setImageResource(img);
        bandImage.setVisibility(View.VISIBLE);
        stopBindGif();
        searchGif.setVisibility(View.GONE);
    }

    private void showStatusWithText(String title, String subTitle, String retry, int img) {
        titleText.setText(title);
        subTitleText.setText(subTitle);
        cancelButton.setText(retry);
        bandImage.setImageResource(img);
        bandImage.setVisibility(View.VISIBLE);
        stopBindGif();
        searchGif.setVisibility(View.GONE);
    }

    /**
     * Starts one search cycle: tips and spinner, an optional new scan, a connect attempt in 3 s, a
     * Bluetooth check in 2 s and the 45 s give-up timer. Old timeouts are removed first so an
     * earlier cycle cannot end this one.
     */
    private void startSearch(boolean isScan) {
        setStatus(SEARCHING);
        sendSearchTipDelayed();
        startSearchGif();
        bandImage.setVisibility(View.INVISIBLE);
        // With isScan false the running scan and the current device list are kept, so the connect
        // attempt reuses them.
        if (isScan) BleScanHelper.getInstance().startScan(scanListener, null);
        handler.removeMessages(MSG_BIND_TIME_OUT);
        handler.removeMessages(MSG_BIND_TIME_OUT_ADV);
        handler.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE, 3000);
        handler.sendEmptyMessageDelayed(MSG_BIND_TIME_OUT, 45000);
        handler.sendEmptyMessageDelayed(MSG_CHECK_BLE_ENV, 2000);
    }

    /**
     * Puts the screen back to its searching layout before a new cycle; only a full rescan stops
     * the old scan and closes the connection first.
     */
    private void restartSearch(boolean isScan) {
        AppLogger.logInfo(TAG, "restart isScan " + isScan);
        sharkTopAnim.setVisibility(View.INVISIBLE);
        sharkBottomAnim.setVisibility(View.INVISIBLE);

        String title = getString(R.string.band_bound_searching);
        showStatusWithRes(title, R.string.band_bound_searching_sub, R.string.skip_bind, R.drawable.bind_healthy_band);
        if (isScan) stopSearch();
        startSearch(isScan);
    }

    /**
     * Returns early once the activity is finishing, so late results never touch a closing screen.
     * Cases that break fall through to the end, which hides retry and shows cancel; cases that
     * return manage the buttons themselves.
     */
    private void setStatus(int newStatus) {
        if(isDestroyed() || isFinishing()){
            return;
        }
        switch (newStatus) {
            case SEARCHING:
                this.status = SEARCHING;
                AppLogger.logInfo(TAG, "oldStatus: SEARCHING" + " newStatus:" + "SEARCHING");
                break;
            case CONNECTING:
                if (this.status == SEARCHING) {
                    // With no devices yet, the state stays SEARCHING and the attempt is retried
                    // every 3 s until a device shows up or the 45 s timeout fires.
                    if (scannedDevices.size() <= 0) {
                        handler.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE, 3000);
                        return;
                    }
                    AppLogger.logInfo(TAG, "oldStatus: SEARCHING" + " newStatus:" + "CONNECTING");

                    this.status = CONNECTING;
                    selectedDevice = scannedDevices.get(0);
                    AppLogger.logInfo(TAG, "bindDevice" + selectedDevice.getDevice().getAddress());
                    Observable.create(new ObservableOnSubscribe<Object>() {
                        @Override
                        public void subscribe(ObservableEmitter<Object> emitter) {
                            // Runs on an io thread; the result is delivered on the main thread by
                            // observeOn.
                            emitter.onNext(BindDeviceWebApi.queryBindStatus(selectedDevice.getDevice().getAddress(), null));
                            emitter.onComplete();
                        }
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new DefaultObserver<Object>() {
                        @Override
                        public void onError(Throwable throwable) {
                            super.onError(throwable);
                            handler.obtainMessage(MSG_BIND_RESULT, BindStatus.Unknown).sendToTarget();
                        }

                        @Override
                        public void onNext(Object o) {
                            // Drops the result if the state moved on while the query ran, for
                            // example after a timeout or cancel.
                            if (BindDeviceActivity.this.status != CONNECTING || isDestroyed() || isFinishing()) {
                                return;
                            }
                            BindStatus status = (BindStatus) o;
                            if (status == BindStatus.Success) {
                                AppLogger.logInfo(TAG, "bindDevice" + selectedDevice.getDevice().getAddress());
                                deviceBinder.bindDevice(BindDeviceActivity.this, selectedDevice.getDevice(), authCallback);
                                // Marks a local bind in progress so leaving the screen now
                                // triggers the reset in onDestroy.
                                bound = true;
                                handler.sendEmptyMessageDelayed(MSG_BIND_TIME_OUT_ADV, 10000);
                            } else {
                                handler.obtainMessage(MSG_BIND_RESULT, status).sendToTarget();
                            }
                        }
                    });

                }
                return;
            case FOUND:
                // Only a knock during CONNECTING counts; a knock in any other state changes
                // nothing.
                if (this.status == CONNECTING) {
                    AppLogger.logInfo(TAG, "oldStatus: CONNECTING" + " newStatus:" + "FOUND");

                    this.status = FOUND;

                    // Both timeouts are cleared because the user now has to act; the search can no
                    // longer end on its own.
                    removeSearchTip();

                    handler.removeMessages(MSG_BIND_TIME_OUT);
                    handler.removeMessages(MSG_BIND_TIME_OUT_ADV);

                    // The cancel label band_not_knock is what onClick checks to cancel
                    // authentication instead of closing.
                    showSearchingTexts(getString(R.string.band_bound_found), R.string.band_bound_found_sub, R.string.band_not_knock);
                } else {
                    return;
                }
                break;

            // FAILED is entered from any state; callers show their own error text after this call.
            case FAILED:
                AppLogger.logInfo(TAG, "oldStatus:" + status + "newStatus:" + "FAILED");

                this.status = FAILED;

                stopSearch();
                retryButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                return;
            case NOT_FOUND:
                // Entered only from the 45 s timeout; unlike FAILED it keeps the cancel button
                // visible as a skip option.
                AppLogger.logInfo(TAG, "oldStatus:" + status + "newStatus:" + "NOT_FOUND");

                this.status = NOT_FOUND;

                stopSearch();

                retryButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);

                String title = this.getString(R.string.band_no_device);
                String sub = this.getString(R.string.band_no_device_sub);
                showStatusWithText(title, sub, this.getString(R.string.skip_bind), R.drawable.bind_healthy_band_error_lostband);
                return;
            case PAIRING:
                this.status = PAIRING;
                return;
            case BINDING:
                // Auth success counts only after a knock put the screen in FOUND.
                if (this.status == FOUND) {
                    AppLogger.logInfo(TAG, "oldStatus: FOUND" + " newStatus:" + "BINDING");

                    this.status = BINDING;

                    cancelButton.setVisibility(View.GONE);

                    showStatusWithText(this.getString(R.string.band_ongoing), "", this.getString(R.string.skip_bind), R.drawable.bind_healthy_band);
                    Observable.create(new ObservableOnSubscribe<Object>() {
                        @Override
                        public void subscribe(ObservableEmitter<Object> emitter) {
                            // Binds on the server with the device address and the system id
                            // returned by updateSystemId.
                            emitter.onNext(BindDeviceWebApi.bindDevice(selectedDevice.getDevice().getAddress(),
                                    deviceBinder.updateSystemId()));
                            emitter.onComplete();
                        }
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new DefaultObserver<Object>() {
                                @Override
                                public void onError(Throwable throwable) {
                                    super.onError(throwable);
                                    handler.obtainMessage(MSG_BIND_RESULT, BindStatus.Unknown).sendToTarget();
                                }

                                @Override
                                public void onNext(Object o) {
                            BindStatus status = (BindStatus) o;
                            if (status == BindStatus.Success) {
                                // Stores the bound device locally; the time is whole seconds, so
                                // 12,345 ms becomes 12.
                                Keeper2.setBoundDevices(selectedDevice.getDevice().getAddress());
                                Keeper2.setBoundDevicesName(selectedDevice.getDevice().getName());
                                Keeper2.setBoundDevicesTime(System.currentTimeMillis()/1000);
                                Keeper2.setMainDeviceId(deviceBinder.updateSystemId());
                                scannedDevices.clear();
                                deviceBinder.setChestMode(Keeper2.getChest());
                                Message.obtain(handler, 6).sendToTarget();
                                // The server bind is done, so onDestroy no longer resets the
                                // device manager and user data.
                                bound = false;
                            } else {
                                handler.obtainMessage(MSG_BIND_RESULT, status).sendToTarget();
                            }
                        }
                    });
                }
                return;
            case BIND_SUCCESS:
                // Success is shown only after BINDING, then after 2 s the screen hands over to the
                // firmware upgrade check.
                if (this.status == BINDING) {
                    AppLogger.logInfo(TAG, "oldStatus: BINDING" + " newStatus:" + "SUCCESS");

                    this.status = BIND_SUCCESS;

                    stopBindGif();

                    retryButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);

                    showStatusWithText(this.getString(R.string.band_bound_success), "", "", R.drawable.p_3);
                    titleText.postDelayed(this::goToFwUpgrade, 2000);
                }
                return;
            default:
                return;
        }
        retryButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    private void onWearSideClick(boolean isLeft) {
    }

    /**
     * Shows tip i and queues tip i + 1 in 5 s; an index past the end wraps to 0, so with 3 tips
     * the order is 0, 1, 2, 0.
     */
    private void showSearchTip(int i) {
        String[] tips;
        tips = getResources().getStringArray(R.array.band_searching_tips);
        if (i >= tips.length) {
            i = 0;
        }
        subTitleText.setText(tips[i]);
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = i + 1;
        handler.sendMessageDelayed(msg, 5000);
    }

    /**
     * Answer from the Bluetooth environment dialog: true rescans, false closes the screen.
     */
    private void onBindResult(boolean result) {
        if (result) {
            restartSearch(true);
        } else {
            finish();
        }
    }

    /**
     * Drops the drawable so the next start builds the first clip again.
     */
    private void releaseBindGif() {
        if (bindGifDrawable != null) {
            bindGifDrawable.stop();
            bindGifDrawable = null;
        }
        deviceBindGif.setVisibility(View.GONE);
    }

    /**
     * Plays the intro clip once, then the listener switches to the looping clip. An existing
     * drawable is reused rather than rebuilt.
     */
    private void startFirstBindGif() {
        if (bindGifDrawable == null) {
            try {
                bindGifDrawable = new pl.droidsonroids.gif.GifDrawable(getResources(), R.drawable.bind_healthy_band_first);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bindGifDrawable.setLoopCount(1);
        final pl.droidsonroids.gif.GifDrawable firstGif = bindGifDrawable;
        bindGifDrawable.addAnimationListener(new pl.droidsonroids.gif.AnimationListener() {
            @Override
            public void onAnimationCompleted(int i) {
                AppLogger.logDebug(TAG, "onAnimationCompleted, loopNumber=" + i);
                // The listener removes itself so it fires only once for this drawable.
                firstGif.removeAnimationListener(this);
                playSecondBindGif();
            }
        });
        deviceBindGif.setVisibility(View.VISIBLE);
        deviceBindGif.setImageDrawable(bindGifDrawable);
    }

    private void playSecondBindGif() {
        try {
            bindGifDrawable = new pl.droidsonroids.gif.GifDrawable(getResources(), R.drawable.bind_healthy_band_second);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Loop count 0 makes the gif library loop the clip without end, until releaseBindGif stops
        // it.
        bindGifDrawable.setLoopCount(0);
        deviceBindGif.setImageDrawable(bindGifDrawable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        getSupportActionBar().hide();
        // Created on the main thread, so every message and state change runs there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleStatusMessage(msg);
            }
        };
        initData();
        initViews();
        // The search starts before deviceBinder is assigned; the first connect attempt is 3 s
        // away, by which time it is set.
        startSearch(true);
        preloadResources();
        registerEventBus();
        deviceBinder = DeviceManager.getInstance();
    }

    private void preloadResources() {
    }

    private void initViews() {
        bandImage = (ImageView) findViewById(R.id.band_img);
        searchGif = (GifImageView) findViewById(R.id.gv_gif);
        leftHandImage = (ImageView) findViewById(R.id.band_left_img);
        rightHandImage = (ImageView) findViewById(R.id.band_right_img);
        sharkTopAnim = (ImageView) findViewById(R.id.measure_shark_top_anim);
        sharkBottomAnim = (ImageView) findViewById(R.id.measure_shark_bottom_anim);
        titleText = (TextView) findViewById(R.id.band_title);
        subTitleText = (TextView) findViewById(R.id.band_sub_title);
        retryButton = (TextView) findViewById(R.id.bound_retry_btn);
        retryButton.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.bound_cancel_btn);
        cancelButton.setOnClickListener(this);
        deviceBindGif = (GifImageView) findViewById(R.id.iv_device_bind_gif);
        findViewById(R.id.device_debug).setOnClickListener(this);

        String title = getString(R.string.band_bound_searching);
        showStatusWithRes(title, R.string.band_bound_searching_sub, R.string.skip_bind, R.drawable.bind_healthy_band);
    }

    private void initData() {

    }

    /**
     * The spinner drawable is built once and reused by every later search, playing one loop each
     * time.
     */
    private void startSearchGif() {
        if (searchGifDrawable == null) {
            try {
                searchGifDrawable = new pl.droidsonroids.gif.GifDrawable(getResources(), R.drawable.gif_kla_rotate);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        searchGifDrawable.setLoopCount(1);
        searchGif.setVisibility(View.VISIBLE);
        searchGif.setImageDrawable(searchGifDrawable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed, so the user can only leave through the skip or cancel buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning with RESULT_OK for request 0 or 1 while failed starts a fresh scan; any other
        // result leaves the error shown.
        if ((requestCode == 0 || requestCode == 1) &&
                resultCode == RESULT_OK &&
                status == FAILED) {
            restartSearch(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wear_left:
                onWearSideClick(true);
                break;
            case R.id.wear_right:
                onWearSideClick(false);
                break;
            case R.id.device_debug:
                countDebugClick();
                break;
            case R.id.bound_retry_btn:
                // When the retry label is bind_wrist, a search starts without first stopping the
                // scan or connection.
                if (retryButton.getText().equals(getString(R.string.bind_wrist))) {
                    String title = getString(R.string.band_bound_searching);
                    showStatusWithRes(title, R.string.band_bound_searching_sub, R.string.skip_bind, R.drawable.bind_healthy_band);
                    startSearch(true);
                    return;
                }
                restartSearch(true);
                break;
            case R.id.bound_cancel_btn:
                // During the knock prompt, cancel aborts only the current authentication and
                // searches again with the current scan results; otherwise it leaves the screen.
                if (cancelButton.getText().equals(getString(R.string.band_not_knock))) {
                    deviceBinder.cancelAuthentication();
                    restartSearch(false);
                } else finish();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the timeouts and tips, stops the scan and drops the connection. Pending connect and
     * Bluetooth check messages stay queued, and the state guards ignore them later.
     */
    private void stopSearch() {
        handler.removeMessages(MSG_BIND_TIME_OUT);
        handler.removeMessages(MSG_BIND_TIME_OUT_ADV);
        removeSearchTip();
        // After a successful bind the connection is kept for the next screen.
        if (status != BIND_SUCCESS) {
            deviceBinder.closeConnection();
        }
        BleScanHelper.getInstance().stopScan();
    }

    private void countDebugClick() {
        // Compares the old value, so the sixth tap (5 becomes 6) sets the count back to 0.
        if (debugClickCount++ >= 5) {
            debugClickCount = 0;
        }
    }

    @Override
    protected void onDestroy() {
        stopSearch();
        stopBindGif();
        super.onDestroy();
        unregisterEventBus();
        // The bind was started on the band but never confirmed by the server, so local binding
        // data is cleared.
        if (bound) {
            Keeper2.resetUserData();
            DeviceManager.getInstance().reset();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    /**
     * Auth events arrive on the band's own callbacks and are forwarded as handler messages, so the
     * state changes run on the main thread.
     */
    private AuthCallback authCallback = new AuthCallback() {
        @Override
        public void onSuccess() {
            AppLogger.logInfo(TAG, "onAuthenticationSuccess");
            Message.obtain(handler, MSG_AUTH_SUCCESS).sendToTarget();
        }

        @Override
        public void onFailure(AuthError error) {
            AppLogger.logInfo(TAG, "onAuthenticationFailed:" + error);
            // The error is attached to the message, but the handler only checks whether the state
            // is FOUND.
            handler.obtainMessage(MSG_AUTH_FAILED, error).sendToTarget();
        }

        @Override
        public void onKnockSuccess() {
            AppLogger.logInfo(TAG, "onAuthenticationKnockSuccess");
        }

        @Override
        public void onKnockStart() {
            AppLogger.logInfo(TAG, "onAuthenticationKnock");
            Message.obtain(handler, MSG_AUTH_KNOCK).sendToTarget();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ModeState event) {
        AppLogger.logInfo(TAG, "DeviceConnectEvent " + event);
        // Runs the Bluetooth check only when Bluetooth has just been switched off; other mode
        // changes are only logged.
        if (!event.isBluetoothOn() && event.isBluetoothSwitched()) {
            handler.sendEmptyMessage(MSG_CHECK_BLE_ENV);
        }
    }

}
