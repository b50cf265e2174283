/*
 * Scans for BLE devices named PAMB and keeps a list of them, ordered by signal strength, for one
 * listener. On API 21 and later startScan uses the platform scanner; before that it uses the
 * legacy adapter scan. Both callbacks filter by RSSI and name and post each hit to a private
 * HandlerThread. There dispatchMessage merges the hit and the currently connected matching devices
 * into an address-keyed map, rebuilds and sorts the shared list, and notifies the listener. The
 * helper is a process-wide singleton whose map outlives stopScan, so devices seen earlier stay in
 * later lists.
 */
package com.normezo.mdmedical.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.normezo.mdmedical.ECGHealthApp;
import com.normezo.mdmedical.utils.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BleScanHelper {
    private static BleScanHelper instance;
    private BluetoothManager bluetoothManager;
    /**
     * Rebuilt from devicesMap on every scan hit and handed to the listener as is, so its contents
     * change with each later message.
     */
    private List<ScannedDevice> devices;
    /**
     * Keyed by device address, so a repeat advertisement replaces the earlier entry; the code here
     * only adds or replaces entries.
     */
    private ArrayMap<String, ScannedDevice> devicesMap;
    private Handler handler;
    private BleScanListener listener;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private BluetoothLeScanner scanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private BluetoothAdapter adapter;

    /**
     * Starts the handler thread first. If BluetoothManager is unavailable it returns early,
     * leaving adapter, devicesMap and devices unset.
     */
    private BleScanHelper() {
        HandlerThread handlerThread = new HandlerThread("BleScanHelper");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            public void handleMessage(Message message) {
                BleScanHelper.this.dispatchMessage(message);
            }
        };
        bluetoothManager = (BluetoothManager) ECGHealthApp.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            AppLogger.logInfo("BleScanHelper", "Unable to initialize BluetoothManager.");
            return;
        }
        adapter = bluetoothManager.getAdapter();
        devicesMap = new ArrayMap<>();
        devices = new ArrayList<>();
    }

    /**
     * Prefers the device's cached name and falls back to the name in the advertisement's scan
     * record when that is null or empty.
     */
    private String getDeviceName(ScanResult scanResult) {
        String deviceName = scanResult.getDevice().getName();
        if (TextUtils.isEmpty(deviceName)) {
            AppLogger.logInfo("BleScanHelper", "BluetoothDevice name is null");
            deviceName = scanResult.getScanRecord().getDeviceName();
        }
        return deviceName;
    }

    private boolean isTargetName(String name) {
        return TextUtils.equals(name, "PAMB");
    }

    /**
     * Lazily created and synchronized, so concurrent first calls share one instance.
     */
    public synchronized static BleScanHelper getInstance() {
        if (instance == null) {
            instance = new BleScanHelper();
        }
        return instance;
    }

    /**
     * Runs on the handler thread. The listener is read once into a local, so a stopScan that
     * clears the field mid-message cannot null it between the check and the call. Message 117
     * comes from the scan callbacks. 894 replaces the list with connected devices only, without
     * touching the map. 847 does nothing.
     */
    private void dispatchMessage(Message message) {
        final BleScanListener listener = this.listener;
        switch (message.what) {
            case 117:
                ScannedDevice scannedDevice = (ScannedDevice) message.obj;
                AppLogger.logDebug("BleScanHelper", "devide====:" + scannedDevice.getDevice().getName() + ":" + scannedDevice.getDevice().getAddress());
                devicesMap.put(scannedDevice.getDevice().getAddress(), scannedDevice);
                if (listener != null) {
                    listener.onDeviceFound(scannedDevice);
                }
                // Connected matches carry RSSI 0 and are put after the scan hit, so one with the
                // same address replaces it.
                for (ScannedDevice device : getBondedDevices()) {
                    devicesMap.put(device.getDevice().getAddress(), device);
                }
                devices.clear();
                Iterator it_device = devicesMap.keySet().iterator();
                while (it_device.hasNext()) {
                    devices.add(devicesMap.get(it_device.next()));
                }
                // Strongest first: RSSI values -45, -70 and 0 sort as 0, -45, -70, so connected
                // entries lead the list.
                sortByRssi(devices);
                if (listener != null) {
                    listener.onDevicesUpdated(devices);
                    break;
                }
                break;
            case 847:
                break;
            case 894:
                devices.clear();
                devices.addAll(getBondedDevices());
                if (listener != null) {
                    listener.onDevicesUpdated(devices);
                    break;
                }
                break;
        }
    }

    private void sortByRssi(List<ScannedDevice> devices) {
        Collections.sort(devices, new Comparator<ScannedDevice>() {
            public int compare(ScannedDevice lhs, ScannedDevice rhs) {
                return compareRssi(lhs, rhs);
            }

            private int compareRssi(ScannedDevice lhs, ScannedDevice rhs) {
                if (lhs.getRssi() > rhs.getRssi()) {
                    return -1;
                }
                return lhs.getRssi() < rhs.getRssi() ? 1 : 0;
            }
        });
    }

    /**
     * Does nothing while the adapter is off. Settings, filters and the callback are built lazily
     * and kept until stopScan clears them, so the address filter str only takes effect on the
     * first call after a stop. With str null, the filter matches the name PAMB instead.
     */
    public void startScan(final BleScanListener listener, String str) {
        if (!bluetoothManager.getAdapter().isEnabled()) {
            return;
        }

        this.listener = listener;
        if (Build.VERSION.SDK_INT >= 21) {
            if (scanSettings == null) {
                // Scan mode 2 is ScanSettings.SCAN_MODE_LOW_LATENCY.
                scanSettings = new ScanSettings.Builder().setScanMode(2).build();
            }
            if (scanFilters == null) {
                scanFilters = new ArrayList();
                if (str != null) {
                    scanFilters.add(new ScanFilter.Builder().setDeviceAddress(str).build());
                } else {
                    for (String deviceName : new String[]{"PAMB"}) {
                        scanFilters.add(new ScanFilter.Builder().setDeviceName(deviceName).build());
                    }
                }
            }
            scanner = adapter.getBluetoothLeScanner();

            if (scanCallback == null) {
                scanCallback= new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        final String deviceName = getDeviceName(result);
                        final String deviceAddress = result.getDevice().getAddress();
                        AppLogger.logDebug("BleScanHelper", "onScanResult:" + callbackType
                                + "," + deviceName + ",rssi:" + result.getRssi()
                                + "," + deviceAddress);
                        // RSSI -80 passes and -81 is dropped. Any name other than PAMB is dropped
                        // too, including a null one.
                        if (result.getRssi()<-80||!isTargetName(deviceName)){
                            return;
                        }
                        AppLogger.logInfo("BleScanHelper", "show device:" + deviceName + "," + deviceAddress);
                        // The timestamp here is the platform's nanoseconds since boot, while the
                        // legacy path stores wall-clock milliseconds.
                        ScannedDevice scanDevice = new ScannedDevice(result.getDevice(),
                                result.getScanRecord().getBytes(), result.getRssi(),
                                result.getTimestampNanos());
                        scanDevice.name = deviceName;
                        scanDevice.address = deviceAddress;
                        Message obtain = Message.obtain();
                        obtain.what = 117;
                        obtain.obj = scanDevice;
                        // Handed to the handler thread, so the map and list are only changed
                        // there.
                        handler.sendMessage(obtain);
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                        AppLogger.logInfo("BleScanHelper", "onBatchScanResults:" + results.size());
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                        AppLogger.logInfo("BleScanHelper", "onScanFailed:" + errorCode);
                        // Uses the listener captured when this callback was built. That can differ
                        // from the field if startScan ran again with another listener before a
                        // stop.
                        listener.onScanFailed();
                    }
                };
            }
            scanner.startScan(scanFilters, scanSettings, scanCallback);
            return;
        }

        // Before API 21 the name comes only from the device object, and the timestamp is
        // System.currentTimeMillis.
        if (leScanCallback == null) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    final String deviceName = device.getName();
                    if (rssi<-80||!isTargetName(deviceName)){
                        return;
                    }
                    ScannedDevice scannedDevice =  new ScannedDevice(device, scanRecord, rssi, System.currentTimeMillis());
                    scannedDevice.address=device.getAddress();
                    scannedDevice.name=device.getName();
                    Message obtain = Message.obtain();
                    obtain.what = 117;
                    obtain.obj = scannedDevice;
                    handler.sendMessage(obtain);
                }
            };
        }
        adapter.startLeScan(leScanCallback);
    }

    /**
     * Clears the listener first, so messages still queued on the handler notify nobody. While the
     * adapter is off it returns and leaves the scan objects as they were. On API 21 and later,
     * cleanup runs only if a scanner was obtained.
     */
    public void stopScan() {
        if (!bluetoothManager.getAdapter().isEnabled()) {
            return;
        }
        listener = null;
        if (Build.VERSION.SDK_INT >= 21) {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
                scanCallback = null;
                scanFilters = null;
                scanSettings = null;
            }
        } else {
            adapter.stopLeScan(leScanCallback);
            leScanCallback = null;
        }
    }

    /**
     * Lists devices the platform reports as connected for profile 7, BluetoothProfile.GATT, whose
     * name is PAMB. Each entry has RSSI 0 and no scan record.
     */
    public List<ScannedDevice> getBondedDevices() {
        List<ScannedDevice> devices = new ArrayList<>();
        List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(7);
        for (BluetoothDevice device : connectedDevices) {
            AppLogger.logDebug("BleScanHelper", "==bound device==:" + device.getName() + "," + device.getAddress());
            if (isTargetName(device.getName())) {
                ScannedDevice scannedDevice = new ScannedDevice(device,
                        null, 0, System.currentTimeMillis());
                scannedDevice.name = device.getName();
                scannedDevice.address = device.getAddress();
                devices.add(scannedDevice);
            }
        }
        return devices;
    }
}
