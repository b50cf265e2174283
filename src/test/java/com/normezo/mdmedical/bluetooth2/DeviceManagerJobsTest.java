/*
 * Drives DeviceManager and BleScanHelper through scanning, binding, reconnecting, settings writes,
 * live ECG streaming, offline sync, the Bluetooth-off broadcast and firmware transfer, with
 * ShadowBand answering and keeping what it receives in its per-address memory. Each test turns
 * Bluetooth on and takes the DeviceManager singleton in its setup. The teardown disconnects,
 * clears the stored calibration and resets ShadowBand, so nothing carries over between tests
 * through the shared singletons. The static connect helper is the common entry point: it blocks
 * until authentication or loss is reported and SmartExecutor has gone idle, and HMOpenServiceTest
 * and RecordingTest reuse it and the teardown.
 */
package com.normezo.mdmedical.bluetooth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.ble.data.AccelerometerData;
import app.ble.data.ActivityData;
import app.ble.data.EcgData;
import app.ble.data.PpgData;
import app.ble.device.DfuUpdater;
import app.device.model.ResourceType;
import com.normezo.algo.healthcare.HealthCare;
import com.normezo.mdmedical.bluetooth.BleScanHelper;
import com.normezo.mdmedical.ECGHealthApp;
import com.normezo.mdmedical.bluetooth.BleScanListener;
import com.normezo.mdmedical.bluetooth.BluetoothStateCenter;
import com.normezo.mdmedical.bluetooth.ScannedDevice;
import com.normezo.mdmedical.bluetooth.SensorDataListener;
import com.normezo.mdmedical.bluetooth.SyncListener;
import com.normezo.mdmedical.sensor.HealthcareManager;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.SmartExecutor;
import device.auth.AuthCallback;
import device.auth.AuthError;
import stubs.host.ShadowBand;
import stubs.host.ShadowBandScanner;

/** The device jobs as the screens call them on DeviceManager and BleScanHelper, against the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerJobsTest {
    /**
     * The same object as DeviceManager.getInstance(), kept by the setup for the test bodies.
     */
    private DeviceManager manager;

    @Before
    public void bluetoothOn() {
        Keeper2.init(RuntimeEnvironment.getApplication());
        // Robolectric's shadow adapter is switched on so the scan and connection jobs find
        // Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = DeviceManager.getInstance();
    }

    /** Disconnects, and forgets the band's calibration (other tests convert with the default) and its memory. */
    @After
    public void forgetBand() throws ReflectiveOperationException {
        // This uses getInstance rather than the manager field, so other test classes can call it
        // on a fresh instance whose setup never ran.
        DeviceManager.getInstance().disconnect();
        // abValue is private, so reflection is the only way to set it back to null here.
        Field calibration = DeviceManager.class.getDeclaredField("abValue");
        calibration.setAccessible(true);
        calibration.set(DeviceManager.getInstance(), null);
        // Resets ShadowBand's static state, which holds the memory and flags the tests read and
        // change.
        ShadowBand.reset();
    }

    /** Binds the band as BindDeviceActivity does, or reconnects to it with the stored key; true once authenticated. */
    public static boolean connect(boolean bind, List<String> events) throws InterruptedException {
        DeviceManager manager = DeviceManager.getInstance();
        // One count only: whichever of onDiscoveryResult or onAuthenticated fires first releases
        // the wait, so a lost connection ends it as promptly as a success does.
        CountDownLatch done = new CountDownLatch(1);
        manager.setStateListener(new DeviceStateListener() {
            @Override public void onConnectionChanged(boolean bluetoothSwitchedOn) { }
            @Override public void onDiscoveryResult(boolean bluetoothOff) { events.add("lost"); done.countDown(); }
            @Override public void onAuthenticated() { events.add("authenticated"); done.countDown(); }
        });
        // The AuthCallback events go into the same list as the state events, so a successful bind
        // records knock?, knocked, bound, authenticated in the order they happen.
        if (bind) {
            manager.bindDevice(RuntimeEnvironment.getApplication(), ShadowBandScanner.device(), new AuthCallback() {
                @Override public void onSuccess() { events.add("bound"); }
                @Override public void onFailure(AuthError error) { events.add("failure " + error); }
                @Override public void onKnockStart() { events.add("knock?"); }
                @Override public void onKnockSuccess() { events.add("knocked"); }
            });
        } else {
            manager.connectDevice(RuntimeEnvironment.getApplication(), ShadowBandScanner.device());
        }
        // Runs the tasks the calls above queued on the main looper, so the connection can go on
        // before the timed wait.
        shadowOf(Looper.getMainLooper()).idle();
        // Twenty seconds bounds the whole handshake; a timeout fails the test instead of hanging
        // it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The cast gives access to getActiveCount and getQueue and holds only while SmartExecutor
        // hands out a ThreadPoolExecutor.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) SmartExecutor.getExecutor();
        // Both checks are needed, because a task can sit in the queue while no thread is active
        // yet.
        while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) { // authentication still finishing
            Thread.onSpinWait();
        }
        // True only if the manager still reports a connection, so a bind that ended in "lost"
        // returns false.
        return manager.isConnected();
    }

    /**
     * Waits up to 10 s and returns null on timeout, so a missing callback shows up in the caller
     * as a failed assertion or a NullPointerException.
     */
    private static <T> T poll(LinkedBlockingQueue<T> queue) throws InterruptedException {
        return queue.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void scanFindsTheBandByName() throws Exception {
        // Each update is copied before it is queued, so the assertions see the list as it stood at
        // that callback.
        LinkedBlockingQueue<List<ScannedDevice>> updates = new LinkedBlockingQueue<>();
        BleScanHelper.getInstance().startScan(new BleScanListener() {
            @Override public void onDevicesUpdated(List<ScannedDevice> devices) { updates.add(new ArrayList<>(devices)); }
            @Override public void onDeviceFound(ScannedDevice device) { }
            @Override public void onScanFailed() { }
        }, null);
        // Only the first update is checked, and it must already hold the single band with its
        // name, address and an RSSI of -60.
        List<ScannedDevice> found = poll(updates);
        assertEquals(1, found.size());
        assertEquals("PAMB", found.get(0).name);
        assertEquals(ShadowBand.ADDRESS, found.get(0).address);
        assertEquals(-60, found.get(0).getRssi());
    }

    @Test
    public void bindsReadsDeviceInfoAndSetsTheTime() throws Exception {
        // Synchronised because the callbacks may add events from threads other than the test's.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        assertTrue(connect(true, events));
        // The knock prompt comes first, then its confirmation, then the bind result, and last the
        // state listener's authentication.
        assertEquals(List.of("knock?", "knocked", "bound", "authenticated"), events);
        assertEquals("V7.1.3", manager.getHardwareVersion());
        assertEquals("V2.0.7.23", manager.getFirmwareVersion());
        assertEquals("123456FEFF5A3E21", manager.updateSystemId());
        assertEquals(0x13, manager.getPnpInfo().getProductVersion());
        assertEquals(80, manager.getBatteryLevel());
        // ShadowBand keeps what was written to the band, keyed by the band's address.
        ShadowBand.Memory band = ShadowBand.memory(ShadowBand.ADDRESS);
        synchronized (band.writes) {
            assertTrue(band.writes.stream().anyMatch(w -> w.length == 11)); // the 2A2B time
        }
        // These values, like the versions above, must already be read during the bind, because
        // nothing here waits after connect returns.
        assertEquals(1, manager.getStatus().fontVer);
        assertEquals(1100, manager.getAbValue().mAValue, 0);
        assertEquals(8500, manager.getAbValue().mBValue, 0);

        // the next start reconnects with the stored key
        manager.disconnect();
        // The same events list is reused, so only its last entry shows how the reconnect ended.
        assertTrue(connect(false, events));
        assertEquals("authenticated", events.get(events.size() - 1));
    }

    @Test
    public void bindFailsWithoutAKnockAndLeavesTheBandUnpaired() throws Exception {
        // With knocks off the knock is never confirmed, so the bind fails with NO_KNOCK.
        ShadowBand.knocks = false;
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        assertFalse(connect(true, events));
        // There is no knocked or bound event: the failure arrives on the AuthCallback, and then
        // the state listener reports the connection lost.
        assertEquals(List.of("knock?", "failure NO_KNOCK", "lost"), events);
        events.clear();
        // A reconnect without binding also ends in "lost", showing that the failed bind left no
        // usable key.
        assertFalse(connect(false, events));
        assertEquals("lost", events.get(events.size() - 1));
    }

    @Test
    public void writesDeviceSettings() throws Exception {
        assertTrue(connect(true, new ArrayList<>()));
        // The result of set24HourClock is not checked; its write is checked through setting 2
        // below.
        manager.set24HourClock(true);
        assertTrue(manager.setDistanceUnit((byte) 1));
        assertTrue(manager.setLanguage("en"));
        assertTrue(manager.setScreenLock(new byte[]{22, 30, 7, 0, 1}));
        ShadowBand.Memory band = ShadowBand.memory(ShadowBand.ADDRESS);
        // ShadowBand stores each setting under its number, with 2 holding the 24-hour flag and 3
        // the distance unit.
        assertArrayEquals(new byte[]{1}, band.settings.get(2));
        assertArrayEquals(new byte[]{1}, band.settings.get(3));
        // The language code is sent zero-padded to five bytes, so "en" becomes e, n, 0, 0, 0.
        assertArrayEquals(new byte[]{'e', 'n', 0, 0, 0}, band.settings.get(23));
        // The screen-lock bytes reach setting 0x0f unchanged.
        assertArrayEquals(new byte[]{22, 30, 7, 0, 1}, band.settings.get(0x0f));

        // With ShadowBand.failing set to 8, the screen-lock write is expected to fail and the call
        // to return false.
        ShadowBand.failing = 8;
        assertFalse(manager.setScreenLock(new byte[]{0, 0, 0, 0, 0}));
    }

    @Test
    public void streamsEcgWithHeartRateUntilStoppedOrDisconnected() throws Exception {
        assertTrue(connect(true, new ArrayList<>()));
        // ECG samples go to one queue and PPG and accelerometer values to another, so each kind
        // can be checked on its own.
        LinkedBlockingQueue<EcgData> ecg = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Object> other = new LinkedBlockingQueue<>();
        SensorDataListener listener = new SensorDataListener() {
            @Override public void onSampleData(List<EcgData> samples, boolean continuous) { ecg.addAll(samples); }
            @Override public void onValueData(List<PpgData> values) { other.addAll(values); }
            @Override public void onAccelerometerData(List<AccelerometerData> values) { other.addAll(values); }
        };
        assertTrue(manager.startTask(listener, true));
        HealthCare healthCare = HealthcareManager.getInstance().getHealthCare();
        healthCare.Init_RTFilter();
        // At 250 samples per second, 1250 samples are taken one at a time and each is smoothed on
        // its own; a gap over 10 s makes poll return null and the test fail.
        for (int i = 0; i < 5 * 250; i++) { // 5 s of the live stream
            healthCare.Smooth(new double[]{poll(ecg).getEcg()});
        }
        // The tolerance is 72 ± 3 bpm: beats alternating 800 and 866 ms average 833 ms, and 60000
        // / 833 ≈ 72.
        assertEquals(72, healthCare.getHR(), 3);
        // At least one PPG or accelerometer value must arrive alongside the ECG.
        assertNotNull(poll(other));
        // Stops the stream, after which no task may be pending; the restart below depends on this.
        manager.completePending(false);
        assertFalse(manager.isTaskPending());

        assertTrue(manager.startTask(listener, true));
        assertNotNull(poll(ecg));
        // The last GATT opened on the device is the connection in use now.
        List<BluetoothGatt> gatts = ((ShadowBluetoothDevice) Shadow.extract(ShadowBandScanner.device())).getBluetoothGatts();
        // Reports a disconnection on that GATT, after which the manager must show as disconnected
        // at once.
        shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(ShadowBand.ADDRESS);
        assertFalse(manager.isConnected());
        manager.completePending(false);
    }

    @Test
    public void syncsTheOfflineHistory() throws Exception {
        assertTrue(connect(true, new ArrayList<>()));
        List<String> chunks = Collections.synchronizedList(new ArrayList<>());
        // Three counts cover the two ECG chunks and the one PPG chunk; sport chunks do not count,
        // so the sport chunk must already be in the list when the third count arrives.
        CountDownLatch parsed = new CountDownLatch(3);
        // One day is 86,400,000 ms, and the same time is passed for all three time arguments.
        long dayAgo = System.currentTimeMillis() - 86_400_000L;
        manager.startDataSync(dayAgo, dayAgo, dayAgo, new SyncListener() {
            @Override public void onSportSamples(List<ActivityData> samples, long time) { chunks.add("sport " + samples.size()); }
            @Override public void onPgSamples(List<PpgData> samples, long time) { chunks.add("pg " + samples.size()); parsed.countDown(); }
            @Override public void onEgSamples(List<EcgData> samples, long time) { chunks.add("eg " + samples.size()); parsed.countDown(); }
        });
        assertTrue(parsed.await(10, TimeUnit.SECONDS));
        // The exact order is asserted: 10 activity samples, then two ECG chunks of 2500 samples
        // (10 s each at 250 per second), then one PPG chunk of 2500.
        assertEquals(List.of("sport 10", "eg 2500", "eg 2500", "pg 2500"), chunks);
    }

    @Test
    public void bluetoothTurningOffIsTold() throws Exception {
        LinkedBlockingQueue<Boolean> told = new LinkedBlockingQueue<>();
        // The test relies on the constructor to register for the state broadcast, since nothing
        // else is called on the instance.
        new BluetoothStateCenter(told::add);
        ECGHealthApp.getAppContext().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        // Broadcasts are delivered on the main looper, so it is idled before polling.
        shadowOf(Looper.getMainLooper()).idle();
        // The turning-off state is already reported to the listener as false.
        assertEquals(false, poll(told));
    }

    @Test
    public void updatesFirmwareOverDfu() throws Exception {
        assertTrue(connect(true, new ArrayList<>()));
        // Filling 6000 bytes from a Random seeded with 5 gives the same image on every run.
        byte[] image = new byte[6000];
        new Random(5).nextBytes(image);
        // The updater takes a file path, so the image is written to a temporary file first.
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), image);
        List<Object> results = new ArrayList<>();
        manager.writeWithCallback(RuntimeEnvironment.getApplication(), file.getPath(), ResourceType.FIRMWARE, new DfuUpdater.DfuListener() {
            @Override public void onProgress(long total, long sent) { }
            @Override public void onFailure(int errorCode) { results.add(errorCode); }
            @Override public void onSuccess() { results.add("ok"); }
        });
        // This is checked right after the call returns, so the listener must have been called
        // within writeWithCallback; a failure code would appear here in place of "ok".
        assertEquals(List.of("ok"), results);
        assertArrayEquals(image, ShadowBand.memory(ShadowBand.ADDRESS).firmware);
        assertFalse(manager.isConnected()); // the transfer closes the connection
    }
}
