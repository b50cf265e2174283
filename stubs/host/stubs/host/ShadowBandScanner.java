package stubs.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Part of the band stand-in (see ShadowBand): a scanner shadow that finds the PAMB band in range,
 * advertising its name, at -60 dBm.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowBandScanner extends ShadowBluetoothLeScanner {
    private boolean advertised;
    /** The band is near enough to be found (ShadowBand.reset puts it back in range). */
    public static volatile boolean inRange = true;

    /** The band as the phone's Bluetooth stack knows it. */
    public static BluetoothDevice device() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ShadowBand.ADDRESS);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("PAMB");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setType(BluetoothDevice.DEVICE_TYPE_LE);
        return device;
    }

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        if (!inRange) {
            return; // nothing advertises, so the scan finds nothing
        }
        if (!advertised) {
            advertised = true;
            byte[] advertisement = {2, 1, 6, 5, 9, 'P', 'A', 'M', 'B'};
            addScanResult(new ScanResult(device(), ScanRecord.parseFromBytes(advertisement), -60,
                    SystemClock.elapsedRealtimeNanos()));
        }
        super.startScan(filters, settings, callback);
    }
}
