/*
 * Runs one Bluetooth LE device link as a process-wide singleton: it opens a GATT connection,
 * authenticates it, reads device information, and then sends commands and streams sensor data.
 * connectDevice or bindDevice creates the connection with this object as its callback. onComplete
 * then runs discoverServer on an executor, which calls authDevice, which on success sets
 * authenticated and calls readDeviceInfo. Nearly every command is gated by isConnected, which
 * needs a ready connection and a completed authentication, so commands sent earlier return false,
 * null or a cached value. onStatus and Bluetooth adapter changes clear the authenticated flag, and
 * state changes go to the one registered DeviceStateListener.
 */
package com.normezo.mdmedical.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.ble.gatt.GattCallback;
import app.ble.gatt.GattConnection;
import app.ble.gatt.GattConnection2;
import app.ble.gatt.Response;
import app.ble.data.PnpId;
import app.ble.device.AbProfile;
import app.ble.device.DataListener;
import app.ble.device.DeviceCommands;
import app.ble.device.DeviceHistory;
import app.ble.device.DeviceInfo;
import app.ble.device.DfuUpdater;
import app.ble.device.SyncControl;
import app.ble.device.TimeSync;
import device.auth.AuthCallback;
import device.auth.AuthError;
import device.auth.AuthInfo;
import device.auth.AuthManager;
import app.device.model.Battery;
import app.device.model.ResourceType;
import app.device.model.ResultType;
import app.device.model.UserData;
import app.device.model.VersionInfo;

import com.normezo.mdmedical.ECGHealthApp;
import com.normezo.mdmedical.bluetooth.BluetoothStateCenter;
import com.normezo.mdmedical.bluetooth.SensorDataCenter;
import com.normezo.mdmedical.bluetooth.SensorDataListener;
import com.normezo.mdmedical.bluetooth.SyncDataCenter;
import com.normezo.mdmedical.bluetooth.SyncListener;
import com.normezo.mdmedical.model.EmptyPlaceholder;
import com.normezo.mdmedical.models.ABValue;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.SmartExecutor;

import java.util.Calendar;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class DeviceManager implements GattCallback {

    private static final String TAG = "DeviceManager";

    /**
     * Filled on the first getInstance call from the holder class, whose class initialization
     * creates the single object.
     */
    private volatile static DeviceManager instance;

    /**
     * Holds the auth key, the pairing flag and the callback for the current authentication;
     * connectDevice, bindDevice and discoverServer change it, and reset replaces it.
     */
    AuthInfo controller;

    private GattConnection2 connection;

    private BluetoothManager bluetoothManager;

    private BluetoothAdapter bluetoothAdapter;

    private BluetoothDevice bluetoothDevice;

    private Battery battery = null;

    private ABValue abValue;

    private String systemId = "";

    /**
     * All -1 until readDeviceInfo gets a 7-byte PnP ID reply.
     */
    private PnpId pnpInfo = new PnpId(-1, -1, -1, -1);

    private DeviceStateListener stateListener;

    private BatteryCallback batteryListener;

    /**
     * True from startTask until completePending, so only one SensorDataCenter sampling session
     * runs at a time.
     */
    private boolean taskPending = false;

    private AuthManager authenticator = null;

    /**
     * Reported by isBusy; true only while writeWithCallback is inside DfuUpdater.performDfu.
     */
    private boolean busy = false;

    /**
     * Set only by a successful authDevice; disconnects and Bluetooth state changes clear it, and
     * isConnected requires it.
     */
    private boolean authenticated = false;

    /**
     * Stops authDevice from starting a second run before the first returns.
     */
    private boolean authInProgress = false;

    /**
     * Sequence byte of the current packet and of the previous one, used by subscribeData to log
     * gaps.
     */
    private int lastReceivedIndex = -1;

    private int previousIndex = -1;

    private SensorDataCenter pendingTask = null;

    private SyncDataCenter measureTask = null;

    private Context appContext = ECGHealthApp.getAppContext();

    /**
     * Default authentication callback. Success and failure both clear the pairing flag, so a later
     * discovery failure is reported through onDiscoveryResult rather than through a callback.
     */
    private AuthCallback authCallback = new AuthCallback() {
        @Override
        public void onSuccess() {
            AppLogger.logInfo(TAG, "onAuthenticationSuccess");
            controller.setPair(false);
        }

        @Override
        public void onFailure(AuthError i) {
            AppLogger.logInfo(TAG, "onAuthenticationFailed:" + i);
            controller.setPair(false);
        }

        @Override
        public void onKnockSuccess() {
            AppLogger.logInfo(TAG, "onAuthenticationKnockSuccess");
        }

        @Override
        public void onKnockStart() {
            AppLogger.logInfo(TAG, "onAuthenticationKnock");
        }
    };

    /**
     * Touching DeviceManagerHolder loads it and constructs the single object once; the field then
     * caches it for later calls.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = DeviceManagerHolder.instance;
        }
        return instance;
    }

    private static final class DeviceManagerHolder {
        static final DeviceManager instance = new DeviceManager();
    }

    /**
     * Any adapter on/off change drops authentication. On enable the listener gets
     * onConnectionChanged(true), and on disable it gets onDiscoveryResult(true). The controller
     * starts with the stored key and pairing off.
     */
    private DeviceManager() {
        new BluetoothStateCenter(new BluetoothStateCenter.StateListener() {
            @Override
            public void onStateChanged(boolean enabled) {
                authenticated = false;
                if (stateListener != null) {
                    if (enabled){
                        stateListener.onConnectionChanged(true);
                    }else {
                        stateListener.onDiscoveryResult(true);
                    }
                }
            }
        });
        controller = new AuthInfo(Keeper2.getAuthKey(), authCallback, false);
    }

    /**
     * Reads the hardware revision, which is empty unless connected. Example: "V7.1.3" becomes
     * parts 7, 1, 3, and 7*100 + 1*10 + 3 = 713, which passes; "V7.1.2" gives 712 and fails. A
     * non-numeric part makes Integer.parseInt throw NumberFormatException.
     */
    private boolean isVersionSupported() {
        String hardVersion = getHardwareVersion();
        if (!TextUtils.isEmpty(hardVersion)) {
            // Skip the leading character and weigh each dot-separated part as a decimal digit
            String[] parts = hardVersion.substring(1).split("\\.");
            int hardWare = 0;
            for (int i = 0, len = parts.length; i < len; i++) {
                hardWare = (int) (hardWare + Math.pow(10, len - 1 - i) * Integer.parseInt(parts[i]));
            }
            AppLogger.logInfo(TAG, "hard version:" + hardVersion + ", num:" + hardWare);
            return (hardWare >= 713);
        }

        return false;
    }

    /**
     * Asks the device for its calibration pair; when it answers, the new ABValue replaces the
     * default one that adcToUv uses.
     */
    private void requestAbValue() {
        if (isConnected()) {
            AbProfile.checkCalibration(connection, new AbProfile.CalibrationListener() {
                @Override
                public void onCalibrated(int a, int b) {
                    AppLogger.logDebug(TAG, "requestABValue:" + a + ", " + b);
                    abValue = new ABValue(a, b);
                }
            });
        }
    }

    /**
     * Runs on the executor after onComplete and is skipped once authenticated. On success the key
     * is reloaded from Keeper2, so a key saved by bindDevice is used. On failure, a pairing
     * attempt reports CMD_FAILED to the pairing callback, while a normal connect clears
     * authentication and sends onDiscoveryResult(false).
     */
    private void discoverServer() {
        AppLogger.logInfo(TAG, "discovery server");
        if (!isConnected() && connection != null) {
            final Response reply = connection.discoverServices();
            AppLogger.logInfo(TAG, "discovery server:" + reply.isSuccess());
            if (reply.isSuccess()) {
                controller.setKey(Keeper2.getAuthKey());
                authDevice(controller);
            } else if (controller.isPair()) {
                controller.getCallback().onFailure(AuthError.CMD_FAILED);
            } else {
                authenticated = false;
                if (stateListener != null) {
                    stateListener.onDiscoveryResult(false);
                }
            }
        }
    }

    /**
     * On success, authenticated is set before readDeviceInfo, because readDeviceInfo and every
     * read it makes require isConnected. On failure the link is torn down and connection becomes
     * null. The authenticator field is non-null only while authenticate runs, which is the only
     * window in which cancelAuthentication reaches it.
     */
    private void authDevice(AuthInfo i) {
        if (authInProgress) {
            return;
        }
        authInProgress = true;
        AppLogger.logInfo(TAG, "authDevice:" + i);
        authenticator = new AuthManager();
        if (authenticator.authenticate(connection, i)) {
            authenticated = true;
            readDeviceInfo();
            if (stateListener != null){
                stateListener.onAuthenticated();
            }

        } else {
            AppLogger.logInfo(TAG, "auth failed");
            disconnect();
            authenticated = false;
        }
        authenticator = null;
        authInProgress = false;
    }

    /**
     * The connection is established; service discovery and authentication run on SmartExecutor's
     * executor rather than inline.
     */
    @Override
    public void onComplete() {
        AppLogger.logInfo(TAG, " device connected ");
        SmartExecutor.getExecutor().execute(() -> DeviceManager.this.discoverServer());
    }

    /**
     * Treated as a disconnect whatever the state value. Both authentication flags are cleared so
     * that a later onComplete can authenticate again.
     */
    @Override
    public void onStatus(int state) {
        AppLogger.logInfo(TAG, "device disconnected");
        authenticated = false;
        authInProgress = false;
        if (stateListener != null) {
            stateListener.onDiscoveryResult(false);
        }
    }

    /**
     * Caches the system BluetoothManager and adapter from the application context.
     */
    public void init() {
        AppLogger.logInfo(TAG, "init : " + isBluetoothEnabled());
        initBluetooth(appContext);
        isBluetoothEnabled();
    }

    /**
     * The manager is fetched once and the adapter on every call; returns false when either is
     * unavailable.
     */
    private boolean initBluetooth(Context i) {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) i.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                AppLogger.logError(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            AppLogger.logError(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Normal connect with the stored key. Pairing is turned off, a new GattConnection2 replaces
     * any previous one with this object as callback, and the listener gets
     * onConnectionChanged(false).
     */
    public void connectDevice(Context i, BluetoothDevice b) {
        bluetoothDevice = b;
        controller.setPair(false);
        connection = (GattConnection2) GattConnection2.create(i, bluetoothDevice, this);
        authenticated = false;
        if (stateListener != null) {
            stateListener.onConnectionChanged(false);
        }
    }

    /**
     * Pairing connect: a fresh random UUID becomes the key, is saved through Keeper2 and loaded
     * into the controller, and the caller's callback is installed on the controller. An
     * EmptyPlaceholder event is then posted on the default EventBus.
     */
    public void bindDevice(Context c, BluetoothDevice device, AuthCallback i) {
        String key = UUID.randomUUID().toString();
        Keeper2.setAuthKey(key);
        controller.setKey(key);
        controller.setPair(true);
        controller.setCallback(i);
        connection = (GattConnection2) GattConnection2.create(c, device, this);
        authenticated = false;
        AppLogger.logDebug(TAG, "bind device:" + device.getAddress());
        EventBus.getDefault().post(new EmptyPlaceholder());
    }

    /**
     * Runs a firmware update only when connected; busy reads true only until performDfu returns.
     */
    public void writeWithCallback(Context p, String path, ResourceType type, DfuUpdater.DfuListener listener) {
        if (isConnected()) {
            busy = true;
            DfuUpdater.performDfu(p, connection, path, type, listener);
            busy = false;
        }
    }

    public void sendConfig(UserData s) {
        if (isConnected()) {
            DeviceHistory.writeSettings(connection, s);
        }
    }

    public void setChestMode(boolean b) {
        if (isConnected()) {
            DeviceHistory.setTrackingMode(connection, b);
        }
    }

    /**
     * Replaces the link without touching authentication. The argument must be a GattConnection2,
     * or the cast throws ClassCastException.
     */
    public void setConnection(GattConnection gattConnection) {
        connection = (GattConnection2) gattConnection;
    }

    public void setStateListener(DeviceStateListener i) {
        stateListener = i;
    }

    /**
     * The listener is stored and the subscription made only when connected. Each report updates
     * the cached battery while a listener is set.
     */
    public void setBatteryCallback(BatteryCallback l) {
        if (isConnected()) {
            batteryListener = l;
            DeviceHistory.subscribeHistory(connection, new DeviceHistory.HistoryListener() {
                @Override
                public void onHistory(Battery b) {
                    if (batteryListener != null) {
                        battery = b;
                        batteryListener.onBattery(b);
                    }
                }
            });
        }
    }

    /**
     * Stops any active sampling session with the given result, then always clears taskPending so
     * startTask can run again.
     */
    public void completePending(boolean success) {
        if (pendingTask != null) {
            pendingTask.stopSampling(success);
            pendingTask = null;
        }
        taskPending = false;
    }

    /**
     * The command setters below share one shape: the && short-circuits, so nothing is sent and
     * false is returned when not connected; otherwise the command's own result is returned.
     */
    public boolean setScreenDisplay(byte command) {
        return isConnected() && DeviceCommands.setDisplayOption(connection, command);
    }

    public boolean setDistanceUnit(byte command) {
        return isConnected() && DeviceCommands.setVibration(connection, command);
    }

    /**
     * Needs only a connection, not authentication. Packet layout: byte 0 is the data type, byte 1 is a
     * sequence index from 0 to 255, then 16-bit samples. A 10-byte packet carries 4 samples, and a
     * trailing odd byte is ignored.
     */
    public boolean subscribeData(DataCallback sampleListener) {
        if (connection == null) return false;
        ResultType r = SyncControl.startSync(connection, new DataListener() {
            @Override
            public void onData(byte[] p) {
                // A packet needs at least its two header bytes.
                if (p == null || p.length < 2) {
                    Log.e(TAG, "batchAddEntry: packet too short");
                    return;
                }
                lastReceivedIndex = p[1] & 0xFF;
                int count = p[0] & 0xFF;
                boolean leadOff = false;
                // One slot per full sample after the header: a 10-byte packet gives 10/2 - 1 = 4
                // slots, and an 11-byte packet also gives 4.
                int[] index = new int[(p.length / 2) - 1];
                // After index 255 the next expected index is 0, so previous is reset to -1 before
                // the check.
                if (previousIndex == 0xFF) {
                    previousIndex = -1;
                }
                // Because previousIndex starts at -1, the first packet is expected to carry index
                // 0. On a gap the code logs, resyncs previous and still delivers the packet.
                if (lastReceivedIndex != -1 && previousIndex + 1 != lastReceivedIndex) {
                    Log.e(TAG, "batchAddEntry: lost index, last = " + previousIndex + ", now = " + lastReceivedIndex);
                    previousIndex = lastReceivedIndex;
                }

                // Samples are little-endian 16-bit values; the top bit flags lead-off
                for (int i = 2; i + 1 < p.length; i += 2) {
                    // The high byte is sign-extended, and both the 0x8000 test and the 0x7FFF mask
                    // handle that. Example: bytes 0x34, 0x92 give 0xFFFF9234; bit 15 is set, so
                    // leadOff becomes true, and the mask leaves 0x1234 before adcToUv.
                    index[i / 2 - 1] = (p[i] & 0xFF) | (p[i + 1] << 8);
                    if ((index[i / 2 - 1] & 0x8000) > 0) {
                        leadOff = true;
                    }
                    index[i / 2 - 1] &= 0x7FFF;
                    index[i / 2 - 1] = adcToUv(index[i / 2 - 1]);
                }
                // Byte 0 is passed as count; leadOff is true if any sample in the packet had bit
                // 15 set.
                sampleListener.onData(count, index, leadOff);
                previousIndex = lastReceivedIndex;
            }
        }, (byte) 4, (byte) 0);
        // True only when startSync returns ResultType.Normal.
        return ResultType.Normal == r;
    }

    /**
     * taskPending is set before starting and stays set, whatever startSamplingMode returns, until
     * completePending clears it.
     */
    public boolean startTask(SensorDataListener l, boolean b) {
        if (isConnected() && !taskPending) {
            taskPending = true;
            pendingTask = new SensorDataCenter(connection);
            return pendingTask.startSamplingMode(l, b);
        }
        return false;
    }

    public boolean startDataSync(long actSince, long ppgSince, long ecgSince, SyncListener listener) {
        if (isConnected()) {
            // Each call replaces measureTask, and stopDataSync reaches only the latest one.
            measureTask = new SyncDataCenter(connection);
            return measureTask.startSync(actSince, ppgSince, ecgSince, listener);
        }
        return false;
    }

    public boolean setLanguage(String p) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return isConnected() && DeviceCommands.setConfig(connection, p.getBytes());
    }

    public boolean setScreenLock(byte[] p) {
        return isConnected() && DeviceCommands.sendExtended(connection, p);
    }

    public boolean sendRawByte(byte command) {
        return isConnected() && DeviceCommands.setUnit(connection, command);
    }

    public boolean setNotifyEnabled(boolean b) {
        return isConnected() && SyncControl.setMeasureMode(connection, b);
    }

    public boolean setSwitch(boolean b) {
        return isConnected() && DeviceCommands.setEnabled(connection, b);
    }

    public void closeConnection() {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Sends 1 for true and 0 for false.
     */
    public void set24HourClock(boolean b) {
        if (isConnected()) {
            DeviceCommands.setPowerMode(connection, b ? (byte) 1 : (byte) 0);
        }
    }

    /**
     * Checks the default adapter rather than the cached one, so it works before init.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter i = BluetoothAdapter.getDefaultAdapter();
        return (i != null && i.isEnabled());
    }

    /**
     * All three conditions must hold; authentication is what gates most commands.
     */
    public boolean isConnected() {
        return (connection != null && connection.isReady() && authenticated);
    }

    /**
     * Clears the cached identity: the controller gets an empty key and the default callback, and
     * the system ID and battery are dropped. The connection itself is left alone.
     */
    public void reset() {
        controller = new AuthInfo("", authCallback, false);
        systemId = "";
        battery = null;
    }

    public String updateSystemId() {
        systemId = readSystemId();
        return systemId;
    }

    /**
     * Each byte prints as two uppercase hex digits, negative bytes included (0xAB prints as AB),
     * giving 16 characters, and bytes after the eighth are ignored. A null or short reply, or no
     * connection, returns the cached value.
     */
    public String readSystemId() {
        if (isConnected()) {
            byte[] id = DeviceInfo.readSystemId(connection);
            if (id == null || id.length < 8) return systemId;
            systemId = String.format("%02X%02X%02X%02X%02X%02X%02X%02X", id[0], id[1], id[2], id[3], id[4], id[5], id[6], id[7]);
            AppLogger.logDebug(TAG, "Device systemId:" + systemId);
        }
        return systemId;
    }

    public void disconnectGatt() {
        if (connection != null) connection.disconnect();
    }

    public void disconnect() {
        disconnectGatt();
        closeConnection();
        // Dropping the reference once the link is closed makes isConnected() false and makes
        // reconnect() do nothing.
        connection = null;
    }

    /**
     * Order matters. ABValue is reset to its default first so that calibration from an earlier
     * device is not kept, and calibration is requested only when the hardware value is at least
     * 713. Then the battery is read, the device clock is set to the phone's current time, and the
     * system ID and PnP ID are read. Unlike readSystemId, this requires a system ID reply of
     * exactly 8 bytes.
     */
    public void readDeviceInfo() {
        if (!isConnected()) {
            return;
        }
        abValue = new ABValue();
        if (isVersionSupported()) {
            requestAbValue();
        }
        refreshBattery();
        TimeSync.syncTime(connection, Calendar.getInstance());
        byte[] zv = DeviceInfo.readSystemId(connection);
        if (zv != null && zv.length == 8) {
            systemId = String.format("%02X%02X%02X%02X%02X%02X%02X%02X", zv[0], zv[1], zv[2], zv[3], zv[4], zv[5], zv[6], zv[7]);
            AppLogger.logDebug(TAG, "Device systemId:" + systemId);
        }
        zv = DeviceInfo.readPnpId(connection);
        if (zv != null && zv.length == 7) {
            // Byte 0 is taken as is, while bytes 1-2, 3-4 and 5-6 are 16-bit little-endian.
            // Example: 0x0D, 0x00 in bytes 1-2 give v = 13. PnpId takes the values in the order v,
            // a, p, r.
            int a = zv[0] & 0xFF;
            int v = (zv[2] & 0xFF) << 8 | (zv[1] & 0xFF);
            int p = (zv[4] & 0xFF) << 8 | (zv[3] & 0xFF);
            int r = (zv[6] & 0xFF) << 8 | (zv[5] & 0xFF);
            pnpInfo = new PnpId(v, a, p, r);
            AppLogger.logDebug(TAG, "Device PnP:" + pnpInfo);
        }
    }

    /**
     * Reconnects only an existing link that is not yet authenticated, and only when a bound device
     * is stored and Bluetooth is on.
     */
    public void reconnect() {
        if (connection != null && isBound() && isBluetoothEnabled()) {
            if (!isConnected()) {
                AppLogger.logInfo(TAG, "--device reconnect--");
                connection.reconnect();
            }
        }
    }

    public void cancelAuthentication() {
        if (authenticator != null) {
            authenticator.isAuthenticated();
        }
    }

    /**
     * Empty when not connected, which makes isVersionSupported return false.
     */
    public String getHardwareVersion() {
        return isConnected() ? DeviceInfo.readHardwareRevision(connection) : "";
    }

    public String getFirmwareVersion() {
        return isConnected() ? DeviceInfo.readSoftwareRevision(connection) : "";
    }

    public VersionInfo getStatus() {
        return isConnected() ? DeviceCommands.readStatus(connection) : null;
    }

    /**
     * 0 until a battery reading arrives, and again after reset.
     */
    public int getBatteryLevel() {
        return (battery != null) ? battery.level : 0;
    }

    public Battery getBattery() {
        return battery;
    }

    /**
     * A null read keeps the previous cached value. The cache is returned either way and may be
     * null.
     */
    public Battery refreshBattery() {
        if (isConnected()) {
            Battery b = DeviceHistory.readHistory(connection);
            if (b != null) {
                battery = b;
                AppLogger.logInfo(TAG, "battery:" + battery);
            }
        }
        return battery;
    }

    public PnpId getPnpInfo() {
        return pnpInfo;
    }

    /**
     * Stops only the most recent SyncDataCenter, and only while connected.
     */
    public void stopDataSync() {
        if (isConnected()) {
            if (measureTask != null) {
                measureTask.stop();
            }
        }
    }

    public boolean isTaskPending() {
        return taskPending;
    }

    /**
     * True only when connected and SyncControl.stopSync reports success.
     */
    public boolean checkAuthStatus() {
        return isConnected() && SyncControl.stopSync(connection);
    }

    /**
     * A default ABValue is created on demand, so samples convert even before readDeviceInfo or
     * calibration sets one.
     */
    private int adcToUv(int a) {
        if (abValue == null) abValue = new ABValue();
        return abValue.adc2uv(a);
    }

    public ABValue getAbValue() {
        if (abValue == null) abValue = new ABValue();
        return abValue;
    }

    /**
     * Bound means Keeper2 holds a non-empty bound-devices string, independent of the current
     * connection.
     */
    public boolean isBound() {
        return !TextUtils.isEmpty(Keeper2.getBoundDevices());
    }

    public boolean isBusy() {
        return busy;
    }

    public interface BatteryCallback {
        void onBattery(Battery b);
    }

    /**
     * Receives byte 0 of each packet, the decoded samples and whether any sample had the lead-off
     * bit set.
     */
    public interface DataCallback {
        void onData(int count, int[] s, boolean isLeadOff);
    }
}
