/*
 * Runs the band jobs end to end under Robolectric. Each test opens a fresh connection with
 * connect(), drives AuthManager, DeviceInfo, AbProfile, DeviceCommands, DfuUpdater, TimeSync2 or
 * SyncControl against ShadowBand, and checks both the returned results and what ShadowBand stored
 * in its per-address memory. ShadowBand's static switches (knocks, failing, silent, garbleDfu)
 * steer how the band answers, and reset after each test puts them back. Callbacks append strings
 * to the events list, so tests can assert the order in which they fired.
 */
package app.ble.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import app.ble.data.SyncDataInfo;
import app.ble.gatt.ByteObserver;
import app.ble.gatt.GattCallback;
import app.ble.gatt.GattConnection;
import app.device.model.DataType;
import app.device.model.ResourceType;
import app.device.model.ResultType;
import app.device.model.VersionInfo;
import device.auth.AuthCallback;
import device.auth.AuthError;
import device.auth.AuthInfo;
import device.auth.AuthManager;
import stubs.host.ShadowBand;
import stubs.host.ShadowBandScanner;

/** The device jobs of the BLE layer, run through GattConnection2 against the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BandJobsTest {
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty in every
     * test; it gathers connection-status and auth callbacks.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void forgetBand() {
        // ShadowBand's switches and memory are static, so without this reset a paired key or a
        // failing setting would carry into the next test.
        ShadowBand.reset();
    }

    /** Connects as the app does and waits for the discovery that it runs next. */
    private GattConnection connect() {
        // Counted down by onComplete. Idling the main looper runs the queued connection work
        // synchronously, so the latch must already be at zero afterwards and is not awaited.
        CountDownLatch connected = new CountDownLatch(1);
        GattConnection conn = app.ble.gatt.GattConnection2.create(RuntimeEnvironment.getApplication(),
                ShadowBandScanner.device(), new GattCallback() {
                    @Override public void onStatus(int status) { events.add("status " + status); }
                    @Override public void onComplete() { connected.countDown(); }
                });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, connected.getCount());
        // Discovery runs on the connection before it is handed out, so callers can look up
        // characteristics straight away.
        assertTrue(conn.discoverServices().isSuccess());
        return conn;
    }

    /** The band's link drops, as when it goes out of range. */
    private static void dropLink(GattConnection conn) {
        // connect() may be called several times on the same device within one test, so the newest
        // BluetoothGatt, the last in the list, is the one whose link is dropped.
        List<BluetoothGatt> gatts = ((org.robolectric.shadows.ShadowBluetoothDevice) Shadow.extract(conn.getDevice())).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(ShadowBand.ADDRESS);
    }

    private AuthCallback recorder() {
        // Each AuthCallback method records one event string, and failures include the AuthError
        // name, as in failure CMD_FAILED.
        return new AuthCallback() {
            @Override public void onSuccess() { events.add("success"); }
            @Override public void onFailure(AuthError error) { events.add("failure " + error); }
            @Override public void onKnockStart() { events.add("knock?"); }
            @Override public void onKnockSuccess() { events.add("knocked"); }
        };
    }

    @Test
    public void bindsWithPairAndKnockThenReconnectsWithTheStoredKey() {
        AuthManager auth = new AuthManager();
        // Passing true as the third AuthInfo argument runs the bind path: the user is asked for a
        // tap, so knock? and knocked come before success.
        assertTrue(auth.authenticate(connect(), new AuthInfo("key-1", recorder(), true)));
        assertTrue(auth.isAuthenticated());
        assertEquals(List.of("knock?", "knocked", "success"), events);

        events.clear();
        // Passing false with the key bound above produces no knock events, and success is the only
        // event; the same AuthManager is reused on a fresh connection.
        assertTrue(auth.authenticate(connect(), new AuthInfo("key-1", recorder(), false)));
        assertFalse(auth.authenticate(connect(), new AuthInfo("key-2", recorder(), false)));
        // A failed attempt clears the authenticated state left by the earlier success.
        assertFalse(auth.isAuthenticated());
        assertEquals(List.of("success", "failure CMD_FAILED"), events);
    }

    @Test
    public void bindFailsWhenTheBandIsNotTappedOrRefusesTheHandshake() {
        ShadowBand.knocks = false;
        // With knocks off, the tap never comes, so the bind fails with NO_KNOCK and the band keeps
        // no paired key.
        assertFalse(new AuthManager().authenticate(connect(), new AuthInfo("key-1", recorder(), true)));
        assertNull(ShadowBand.memory(ShadowBand.ADDRESS).pairedKey);

        ShadowBand.knocks = true;
        ShadowBand.failing = 1;
        // This failure comes before any tap prompt, so CMD_FAILED is recorded without a knock?
        // event.
        assertFalse(new AuthManager().authenticate(connect(), new AuthInfo("key-1", recorder(), true)));
        assertEquals(List.of("knock?", "failure NO_KNOCK", "failure CMD_FAILED"), events);
    }

    @Test
    public void readsDeviceInfoAndCalibrationAndWritesSettings() {
        GattConnection conn = connect();
        // Checks the revision strings and the lengths of the raw system id (8 bytes) and PnP id (7
        // bytes).
        assertEquals("V7.1.3", DeviceInfo.readHardwareRevision(conn));
        assertEquals("V2.0.7.23", DeviceInfo.readSoftwareRevision(conn));
        assertEquals(8, DeviceInfo.readSystemId(conn).length);
        assertEquals(7, DeviceInfo.readPnpId(conn).length);

        LinkedBlockingQueue<int[]> calibration = new LinkedBlockingQueue<>();
        // The calibration listener receives two ints; the queue lets the test wait up to 10 s for
        // a delivery that may come from another thread.
        assertTrue(AbProfile.checkCalibration(conn, (a, b) -> calibration.add(new int[]{a, b})));
        assertArrayEquals(new int[]{1100, 8500}, poll(calibration));

        assertTrue(DeviceCommands.setUnit(conn, (byte) 1));
        assertTrue(DeviceCommands.setConfig(conn, "en".getBytes()));
        assertTrue(DeviceCommands.sendExtended(conn, new byte[]{22, 0, 7, 0, 1}));
        ShadowBand.Memory band = ShadowBand.memory(ShadowBand.ADDRESS);
        // Each command lands in ShadowBand's settings under an id: the unit under 4, the config
        // under 23 padded with zeros to 5 bytes, and the extended payload as sent under 0x0f.
        assertArrayEquals(new byte[]{1}, band.settings.get(4));
        assertArrayEquals(new byte[]{'e', 'n', 0, 0, 0}, band.settings.get(23));
        assertArrayEquals(new byte[]{22, 0, 7, 0, 1}, band.settings.get(0x0f));
        VersionInfo status = DeviceCommands.readStatus(conn);
        assertEquals(1, status.fontVer);
        // later replies on the command characteristic must not reach the calibration listener
        assertTrue(calibration.isEmpty());

        // With this failing setting the vibration command is refused, and setVibration returns
        // false.
        ShadowBand.failing = 6;
        assertFalse(DeviceCommands.setVibration(conn, (byte) 1));
    }

    private static <T> T poll(LinkedBlockingQueue<T> queue) {
        // Waits at most 10 s and returns null on timeout; an interrupt becomes an AssertionError,
        // so it fails the test.
        try {
            return queue.poll(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void updatesFirmwareWithCrcCheck() throws Exception {
        byte[] image = new byte[4321];
        // A fixed seed keeps the 4321-byte image the same on every run.
        new Random(3).nextBytes(image);
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), image);
        List<Object> results = new ArrayList<>();
        AtomicInteger progress = new AtomicInteger();
        DfuUpdater.DfuListener listener = new DfuUpdater.DfuListener() {
            // Keeps only the latest sent count, which must equal the image size after a complete
            // transfer.
            @Override public void onProgress(long total, long sent) { progress.set((int) sent); }
            @Override public void onFailure(int errorCode) { results.add(errorCode); }
            @Override public void onSuccess() { results.add("ok"); }
        };

        // Results are asserted right after the call with no waiting, so performDfu must report to
        // the listener before it returns.
        DfuUpdater.performDfu(RuntimeEnvironment.getApplication(), connect(), file.getPath(), ResourceType.FIRMWARE, listener);
        assertEquals(List.of("ok"), results);
        assertEquals(image.length, progress.get());
        assertArrayEquals(image, ShadowBand.memory(ShadowBand.ADDRESS).firmware);

        // A garbled transfer reports error 4 and a missing file reports 2, and neither adds
        // another ok.
        ShadowBand.garbleDfu = true;
        DfuUpdater.performDfu(RuntimeEnvironment.getApplication(), connect(), file.getPath(), ResourceType.FONT, listener);
        DfuUpdater.performDfu(RuntimeEnvironment.getApplication(), connect(), file.getPath() + ".missing", ResourceType.FONT, listener);
        assertEquals(List.of("ok", 4, 2), results);
    }

    @Test
    public void syncsTheStoredHistory() {
        GattConnection conn = connect();
        List<SyncDataInfo> chunks = new ArrayList<>();
        SyncCallback callback = new SyncCallback() {
            @Override public void onSuccess(List<SyncDataInfo> result) { chunks.addAll(result); }
            @Override public void onFailure() { events.add("failure"); }
            @Override public void onProgress(long totalSize, long loadedSize) { }
        };
        Calendar since = Calendar.getInstance();
        since.add(Calendar.DAY_OF_MONTH, -1);
        TimeSync2.syncTime(conn, DataType.EG, since, callback);
        assertEquals(2, chunks.size());
        long start = ShadowBand.memory(ShadowBand.ADDRESS).history.get(3)[0];
        // the app keeps the clock's milliseconds in a chunk's date
        assertEquals(start, chunks.get(0).getDate() / 1000);
        // The chunks are 20 s apart, and the first holds 5000 bytes.
        assertEquals(start + 20, chunks.get(1).getDate() / 1000);
        assertEquals(5000, chunks.get(0).getData().length);

        // With failing set, the sync reports through onFailure, which is the only event recorded.
        ShadowBand.failing = 1;
        TimeSync2.syncTime(conn, DataType.PG, since, callback);
        assertEquals(List.of("failure"), events);

        // a sync cancelled on its way that then fails leaves the next sync whole
        ShadowBand.failing = 3;
        TimeSync2.syncTime(conn, DataType.EG, since, new SyncCallback() {
            @Override public void onSuccess(List<SyncDataInfo> result) { }
            @Override public void onFailure() { events.add("failure"); }
            @Override public void onProgress(long totalSize, long loadedSize) { TimeSync2.cancel(conn); }
        });
        // After failing is set to -1, the next full sync must again deliver both chunks.
        ShadowBand.failing = -1;
        chunks.clear();
        TimeSync2.syncTime(conn, DataType.EG, since, callback);
        assertEquals(2, chunks.size());
    }

    @Test
    public void streamsLiveEcgUntilStoppedOrDisconnected() throws Exception {
        GattConnection conn = connect();
        LinkedBlockingQueue<byte[]> refused = new LinkedBlockingQueue<>();
        ShadowBand.failing = 1;
        // A refused start returns ResultType.Error; its consumer is checked later to have received
        // nothing.
        assertEquals(ResultType.Error, SyncControl.startSync(conn, refused::add, (byte) 7, (byte) 50));
        ShadowBand.failing = -1;
        LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
        assertEquals(ResultType.Normal, SyncControl.startSync(conn, packets::add, (byte) 7, (byte) 50));
        // packet[0] indexes this array, so every packet type must be below 5; packet[1] must count
        // up from 0, one per packet.
        boolean[] types = new boolean[5];
        for (int i = 0; i < 9; i++) {
            byte[] packet = poll(packets);
            assertNotNull(packet);
            types[packet[0]] = true;
            assertEquals(i, packet[1]);
        }
        // Types 1, 2 and 4 each appear within the first nine packets.
        assertTrue(types[1] && types[2] && types[4]);
        assertTrue(refused.isEmpty()); // the refused start left no observer behind
        // a subscribe that fails leaves nothing to join, so the next one is refused as well
        BluetoothGattCharacteristic config = conn.findCharacteristic("fee0", "00000008-0000-3512-2118-0009af100700");
        ByteObserver observer = new ByteObserver() { @Override public void onBytes(byte[] data) { } };
        assertFalse(conn.subscribe(config, observer).isSuccess());
        assertFalse(conn.subscribe(config, observer).isSuccess());
        assertTrue(SyncControl.setMeasureMode(conn, true));
        packets.clear();
        // After setMeasureMode and the clear, the 200 ms poll must stay empty, so no live packets
        // keep arriving.
        assertNull(packets.poll(200, TimeUnit.MILLISECONDS));

        // A new stream is started and shown to be live with one packet before the link is dropped.
        assertEquals(ResultType.Normal, SyncControl.startSync(conn, packets::add, (byte) 4, (byte) 50));
        assertNotNull(poll(packets));
        dropLink(conn);
        assertFalse(conn.isReady());
        // With the link gone, stopSync fails, and onStatus has fired exactly once, with 0.
        assertFalse(SyncControl.stopSync(conn));
        assertEquals(List.of("status 0"), events);
    }

    @Test
    public void aBandThatStaysSilentGivesNoReply() throws Exception {
        GattConnection conn = connect();
        ShadowBand.silent = true;
        List<Boolean> result = new ArrayList<>();
        // setUnit blocks while it waits for a reply, so it runs on its own thread, which the test
        // can watch and interrupt.
        Thread command = new Thread(() -> result.add(DeviceCommands.setUnit(conn, (byte) 0)));
        command.start();
        while (command.getState() != Thread.State.TIMED_WAITING) { // waiting for the reply
            Thread.onSpinWait();
        }
        command.interrupt(); // ends the 30 s wait for the reply early, as its timeout would
        command.join();
        // An interrupted wait makes setUnit return false.
        assertEquals(List.of(false), result);

        // a read that the band never answers ends when the link drops
        conn.findCharacteristic("180a", "2a27").setValue((byte[]) null);
        Thread read = new Thread(() -> DeviceInfo.readHardwareRevision(conn));
        read.start();
        // Unlike the command's timed wait, this read waits with no timeout (WAITING), so only the
        // dropped link can end it.
        while (read.getState() != Thread.State.WAITING) {
            Thread.onSpinWait();
        }
        dropLink(conn);
        // The join is bounded at 5 s, so a read that never ends fails the assertion instead of
        // hanging the test.
        read.join(5000);
        assertFalse(read.isAlive());
    }
}
