/*
 * Binds a BLE device: it connects over GATT, authenticates with a fresh random key and hands the
 * connection to DeviceManager. bind opens the connection with this object as its GattCallback.
 * onComplete moves the work to SmartExecutor, where handshake discovers services, stores the key
 * through Keeper2 and calls authenticate. The AuthCallback given to bind gets the knock progress
 * and the outcome: onSuccess once DeviceManager holds the connection, or onFailure with an
 * AuthError.
 */
package com.normezo.mdmedical.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import app.ble.gatt.GattCallback;
import app.ble.gatt.GattConnection;
import app.ble.gatt.GattConnection2;
import app.ble.gatt.Response;

import com.normezo.mdmedical.ECGHealthApp;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.model.EmptyPlaceholder;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.SmartExecutor;

import device.auth.AuthCallback;
import device.auth.AuthError;
import device.auth.AuthInfo;
import device.auth.AuthSession;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

@Deprecated
public class BindDeviceLogic implements GattCallback {
    /**
     * Set in bind before the connection is created, so it is in place for every GATT callback.
     */
    private AuthCallback callback;
    private GattConnection connection;
    private DeviceManager config;

    /**
     * Any status callback is reported as DISCONNECTED; the status value is not inspected.
     */
    @Override
    public void onStatus(int status) {
        AppLogger.logDebug("BindDeviceLogic", " device onDisconnected ");
        callback.onFailure(AuthError.DISCONNECTED);
    }

    @Override
    public void onComplete() {
        AppLogger.logInfo("BindDeviceLogic", " device connected ");
        SmartExecutor.getExecutor().execute(this::handshake);
    }

    /**
     * A failed discovery reports CMD_FAILED. A false result from authenticate is not reported
     * again here, because authenticate has already reported it whenever a callback is present.
     */
    private void handshake() {
        Response rsp = connection.discoverServices();
        AppLogger.logInfo("BindDeviceLogic", "discovery server:" + rsp.isSuccess());
        AppLogger.logInfo("BindDeviceLogic", "device:" + connection.getDevice().getAddress());
        if (rsp.isSuccess()) {
            String authKey = UUID.randomUUID().toString();
            Keeper2.setAuthKey(authKey);
            AuthInfo authInfo = new AuthInfo(authKey, callback, true);
            boolean authSuccess = authenticate(connection, authInfo);
            if (authSuccess) {
                config.setConnection(connection);
                config.readDeviceInfo();
                callback.onSuccess();
            }
        } else {
            callback.onFailure(AuthError.CMD_FAILED);
        }
    }

    /**
     * Returns true only if the key is non-empty, init succeeds, the pair-and-knock sequence
     * succeeds when isPair is true, and auth succeeds. A failing step reports one onFailure
     * (NO_KNOCK for the knock, CMD_FAILED otherwise) and skips the later steps. A null authInfo or
     * a null callback returns false with nothing reported. The local callback taken from authInfo
     * shadows the field.
     */
    private boolean authenticate(GattConnection connection, AuthInfo authInfo) {
        AppLogger.logDebug("BindDeviceLogic", " device onDisconnected: " + authInfo);
        AuthSession authSession = new AuthSession(connection);
        boolean ret = true;
        if (null != authInfo && null != authInfo.getCallback()) {
            String key = authInfo.getKey();
            AuthCallback callback = authInfo.getCallback();
            if (TextUtils.isEmpty(key)) {
                callback.onFailure(AuthError.CMD_FAILED);
                AppLogger.logError("BindDeviceLogic", " key is null ");
                ret = false;
            } else {
                authSession.setAppId(authInfo.getAuthType());
                AppLogger.logError("BindDeviceLogic", " setAppId: " + (int) authInfo.getAuthType());
                boolean result = authSession.init();
                if (result) {
                    if (authInfo.isPair()) {
                        ret = authSession.pairWithNoResponse(key);
                        if (ret) {
                            callback.onKnockStart();
                            ret = authSession.knock();
                            if (ret) {
                                callback.onKnockSuccess();
                            } else {
                                callback.onFailure(AuthError.NO_KNOCK);
                            }
                        } else {
                            callback.onFailure(AuthError.CMD_FAILED);
                            AppLogger.logError("BindDeviceLogic", " pairWithNoResponse failed ");
                        }
                    }

                    if (ret) {
                        ret = authSession.auth(key);
                        if (!ret) {
                            callback.onFailure(AuthError.CMD_FAILED);
                            AppLogger.logError("BindDeviceLogic", " auth failed ");
                        }
                    }

                    // Released after a successful init whatever pair or auth returned; a failed
                    // init skips release.
                    authSession.release();
                } else {
                    callback.onFailure(AuthError.CMD_FAILED);
                    AppLogger.logError("BindDeviceLogic", " init failed ");
                    ret = false;
                }
            }
        } else {
            ret = false;
        }

        return ret;
    }

    public BindDeviceLogic() {
        config = DeviceManager.getInstance();
    }

    /**
     * The flow continues in onComplete or onStatus. The EmptyPlaceholder event is posted right
     * away, before any connection outcome is known.
     */
    public void bind(BluetoothDevice device, AuthCallback callback) {
        this.callback = callback;
        this.connection = GattConnection2.create(ECGHealthApp.getAppContext(), device, this);
        AppLogger.logDebug("BindDeviceLogic", "bind device:" + device.getAddress());
        EventBus.getDefault().post(new EmptyPlaceholder());
    }
}
