/*
 * Drives the main screen's drawer and the device screens end to end under Robolectric, with a
 * simulated band at ShadowBand.ADDRESS whose memory the tests read and write. setUp registers the
 * account and binds the band to it on the API host with KEY. It gives the band the MD5 of that
 * key, turns the Bluetooth adapter on and grants fine location. Most tests call logIn, which goes
 * through the login screen and waits for the main screen and a connected DeviceManager. The
 * firmware and upgrade tests stop at submitLogin, because their flashing or dialog follows login.
 * tearDown quits the app, stops the hosts and forgets the band.
 */
package com.normezo.mdmedical.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RadioButton;
import android.widget.TextView;

import com.normezo.mdmedical.AppDriver;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.TestHosts;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.bluetooth2.DeviceManagerJobsTest;
import com.normezo.mdmedical.models.DeviceSettings;
import com.normezo.mdmedical.opensdk.HMOpenService;
import com.normezo.mdmedical.opensdk.HMOpenServiceTest;
import com.normezo.mdmedical.models.SleepSilent;
import com.normezo.mdmedical.ui.customization.view.loopview.LoopView;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.login.LoginActivity;
import com.normezo.mdmedical.ui.upgrade.NormalUpgradeDialog;
import com.normezo.mdmedical.ui.web.WebActivity;
import com.normezo.mdmedical.ui.web.WebItem;
import com.normezo.mdmedical.web.UserWebApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.host.AccountServer;
import stubs.host.ShadowBand;

/**
 * The main screen's drawer and the device screens, driven from the app's start as a user would:
 * a user whose band was bound before logs in through the login screen and the band connects.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensJobsTest {
    /**
     * Used both for the server-side binding and, hashed, as the band's paired key, so the two
     * agree.
     */
    private static final String KEY = "5f0c1e2a-7b3d-4c59-9e61-2f8a0d4b6c17";
    private AppDriver app;
    /**
     * The uid the account server returned, used for the server reads in the checks.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        AccountServer accounts = TestHosts.start();
        uid = accounts.addAccount("ann@example.com", "Secret123", true);
        TestHosts.api().addUserWithBand(uid, "Ann", ShadowBand.ADDRESS, KEY);
        // The band's memory holds the 16-byte MD5 of KEY's UTF-8 bytes.
        ShadowBand.memory(ShadowBand.ADDRESS).pairedKey =
                MessageDigest.getInstance("MD5").digest(KEY.getBytes(StandardCharsets.UTF_8));
        // The adapter reports enabled and the location permission is already granted, so the app
        // can go for the band without a prompt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app = new AppDriver(System.out);
    }

    @After
    public void tearDown() throws Exception {
        // The app is quit before the hosts stop, and then the band is forgotten with the device
        // manager tests' helper.
        app.quit();
        TestHosts.stop();
        new DeviceManagerJobsTest().forgetBand();
    }

    /** From the start through the login screen to the main screen, with the band connected. */
    private void logIn() throws Exception {
        submitLogin();
        app.waitForScreen(ECGMeasureActivity.class);
        // Reaching the main screen isn't enough; the device screens need the band connected.
        app.waitFor("the band connected", () -> DeviceManager.getInstance().isConnected());
    }

    private void submitLogin() throws Exception {
        // Stops after the login tap, so callers can wait for whatever screen follows it.
        app.launch();
        app.run(2500);
        if (app.current() instanceof AgreementActivity) {
            app.click(R.id.btn_agree);
        }
        app.waitForScreen(LoginActivity.class);
        app.type(R.id.user_name, "ann@example.com");
        app.type(R.id.password, "Secret123");
        app.click(R.id.login);
    }

    /** Taps the drawer's entry; back leads to the main screen again. */
    private void opens(int entry, Class<? extends Activity> screen) {
        app.click(entry);
        app.waitForScreen(screen);
        // Back is only pressed once no dialog is showing, which lets a loading dialog finish
        // first.
        app.waitFor("the screen loaded", () -> ShadowDialog.getLatestDialog() == null
                || !ShadowDialog.getLatestDialog().isShowing());
        app.back();
        app.waitForScreen(ECGMeasureActivity.class);
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        logIn();
        opens(R.id.menu_user, PersonalInfoActivity.class);
        opens(R.id.menu_history_data, EcgHistoryActivity.class);
        opens(R.id.menu_device_manager, DeviceInfoActivity.class);
        opens(R.id.menu_about, VersionActivity.class);
        opens(R.id.menu_setting, AppSettingActivity.class);
    }

    @Test
    public void aNewAppLanguageIsWrittenToTheConnectedBand() throws Exception {
        logIn();
        app.click(R.id.menu_setting);
        app.waitForScreen(AppSettingActivity.class);
        // Choosing Chinese and confirming must change the app language.
        app.click(R.id.radio_button_zh);
        app.click(R.id.btn_positive);
        app.run(600);
        // The band's setting under key 23 must then begin with the zh_CN text.
        app.waitFor("the band told", () -> new String(ShadowBand.memory(ShadowBand.ADDRESS).settings.get(23)).startsWith("zh_CN"));
    }

    @Test
    public void deviceInfoShowsTheBandAndSetsItsScreenLockOpensHelpAndUnbinds() throws Exception {
        logIn();
        // the band was bound a day ago and last charged two hours ago
        Keeper2.setBoundDevicesTime(System.currentTimeMillis() / 1000 - 86400);
        app.click(R.id.menu_device_manager);
        DeviceInfoActivity info = app.waitForScreen(DeviceInfoActivity.class);
        // The battery level comes from the band and is shown as 80.
        app.waitFor("the battery level", () -> app.texts().contains("80"));
        // The last charge reads as two hours, formatted through the app's own string.
        assertEquals(info.getString(R.string.device_battery_charging_last_hour, 2),
                ((TextView) app.find(R.id.device_battery_charge)).getText().toString());
        // The band's firmware version and address must both be among the texts shown.
        assertTrue(app.texts().containsAll(List.of("V2.0.7.23", ShadowBand.ADDRESS)));
        // The connected icon is visible because the band is connected.
        assertTrue("shown connected", app.find(R.id.device_icon).isShown());

        app.click(R.id.item_help);
        WebItem help = app.waitForScreen(WebActivity.class).getIntent().getParcelableExtra("WEB_ITEM");
        // Help opens the web screen on the configured help page.
        assertEquals("https://support.example/help2", help.url);
        app.back();

        // the screen locks from 23:30 to 9:00
        app.click(R.id.item_screen_locker);
        app.waitForScreen(ScreenLockerActivity.class);
        // The screen starts from the stored setting, where the unlock choice is checked.
        app.waitFor("the stored setting", () -> ((RadioButton) app.find(R.id.radio_button_unlock)).isChecked());
        app.click(R.id.radio_button_sleep);
        assertTrue("the sleep window's times", app.find(R.id.start_time).isShown());
        // Only the start minute is moved, to 30; with the start hour and the 9:00 end as they are,
        // the band gets 23, 30, 9, 0, then 1.
        app.click(R.id.start_time);
        ((LoopView) app.find(R.id.loop_view_minute)).setCurrentPosition(30);
        app.click(R.id.iv_confirm);
        assertArrayEquals(new byte[]{23, 30, 9, 0, 1}, ShadowBand.memory(ShadowBand.ADDRESS).settings.get(0x0f));
        // The server copy is fetched off the main thread and polled until its sleep window's start
        // minute reads 30.
        app.waitFor("the setting saved on the server", () -> {
            DeviceSettings saved = CompletableFuture.supplyAsync(() -> UserWebApi.getDeviceSettings(uid)).join();
            return saved != null && SleepSilent.fromJson(saved.sleepSilent).getStartM() == 30;
        });
        // a start picked equal to the stop moves a minute later, past midnight at 23:59
        app.click(R.id.start2_time);
        ((LoopView) app.find(R.id.loop_view_hour)).setCurrentPosition(23);
        ((LoopView) app.find(R.id.loop_view_minute)).setCurrentPosition(59);
        app.click(R.id.iv_confirm);
        app.click(R.id.start_time);
        ((LoopView) app.find(R.id.loop_view_minute)).setCurrentPosition(59);
        app.click(R.id.iv_confirm);
        // The start equal to the end moves one minute later, from 23:59 to 0:00, so the band gets
        // 0, 0, 23, 59, 1.
        assertArrayEquals(new byte[]{0, 0, 23, 59, 1}, ShadowBand.memory(ShadowBand.ADDRESS).settings.get(0x0f));
        app.back();

        // Unbinding is confirmed; the check then waits on DeviceManager, the bind layout and an
        // empty binding list on the server.
        app.click(R.id.bound_button);
        app.click(R.id.btn_positive);
        app.waitFor("the band unbound", () -> !DeviceManager.getInstance().isBound());
        assertTrue(app.find(R.id.layout_bind).isShown());
        assertTrue(app.background(() -> UserWebApi.getBindingDevices(uid)).getItems().isEmpty());
    }

    @Test
    public void anAllowedAppGetsTheEcgStreamWhileTheBandIsConnected() throws Exception {
        logIn();
        // The open service is created and bound directly, with no other app involved.
        IBinder service = Robolectric.setupService(HMOpenService.class).onBind(new Intent());
        LinkedBlockingQueue<float[]> received = new LinkedBlockingQueue<>();
        // The calling uid 10077 is given a package name, which is the identity the service sees on
        // each call.
        ShadowBinder.setCallingUid(10077);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(10077, "com.normezo.assistant");
        // Transaction 1 with a client that queues every sample array it receives must report
        // success.
        assertTrue(HMOpenServiceTest.call(service, 1, HMOpenServiceTest.client(received)));
        // Waits up to 10 seconds for the first array; its first value must lie between -0.5 and
        // 1.5 millivolts.
        float[] millivolts = received.poll(10, TimeUnit.SECONDS);
        assertTrue(millivolts != null && millivolts.length > 0 && millivolts[0] > -0.5f && millivolts[0] < 1.5f);
        // Transaction 2 with no client must also report success.
        assertTrue(HMOpenServiceTest.call(service, 2, null));
    }

    /** Waits until the firmware screen has flashed the band and closed with its result. */
    private void flash() {
        // The flash is over when the band holds a firmware image and the app is back on the main
        // screen.
        app.waitFor("the flash to end", () -> ShadowBand.memory(ShadowBand.ADDRESS).firmware != null
                && app.current() instanceof ECGMeasureActivity);
        // The last toast is the two reboot strings joined by a newline.
        assertEquals(app.current().getString(R.string.upgrade_dialog_reboot) + "\n"
                + app.current().getString(R.string.upgrade_dialog_reboot_sub), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareOlderThanTheBundledOneIsFlashed() throws Exception {
        ShadowBand.memory(ShadowBand.ADDRESS).firmwareVersion = "V2.0.6.10";
        submitLogin();
        flash();
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/PAMB.fw")),
                ShadowBand.memory(ShadowBand.ADDRESS).firmware);
    }

    @Test
    public void newerFirmwareOnTheServerIsDownloadedAndFlashed() throws Exception {
        byte[] image = new byte[3000];
        new Random(7).nextBytes(image);
        TestHosts.api().publishFirmware(0x13, "10000300", 1, "V2.0.8.1", "Fixes", image);
        submitLogin();
        flash();
        assertArrayEquals(image, ShadowBand.memory(ShadowBand.ADDRESS).firmware);
    }

    @Test
    public void aNewerAppVersionIsOfferedAndDownloaded() throws Exception {
        byte[] apk = "newer app".getBytes(StandardCharsets.UTF_8);
        TestHosts.api().publishApp(10000400, "1.0.4", "Faster sync", false, apk);
        // The package manager is given an enabled package for the system downloads provider, and
        // external storage is mounted before login.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        downloads.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(downloads);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        submitLogin();
        // The upgrade dialog shows the published version and its notes, and the user accepts
        // twice.
        app.waitForScreen(NormalUpgradeDialog.class);
        assertTrue(app.texts().containsAll(List.of("1.0.4", "Faster sync")));
        app.clickText(app.current().getString(R.string.upgrade_dialog_update_btn));
        app.clickText(app.current().getString(R.string.upgrade_continue_upgrade));
        DownloadManager downloadManager = (DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // The app keeps its download id in Keeper2, and that id finds the request in the download
        // manager.
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(Keeper2.getDownloadIdRef());
        ShadowDownloadManager.ShadowRequest download = Shadow.extract(request);
        assertTrue(download.getDestination().getPath().endsWith("/ECG Health.apk"));
        // the system's download manager fetches the file and tells the app that it is complete
        File file = new File(download.getDestination().getPath());
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(download.getUri().toString()).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        long id = Keeper2.getDownloadIdRef();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // it is not this app signed as the app: removed, and the user is told
        String failed = app.current().getString(R.string.upgrade_download_failed);
        // The downloaded bytes aren't a package of this app, so the app tells the user the
        // download failed.
        app.waitFor("the download checked", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The kept id goes back to -1 and the request is removed from the download manager.
        assertEquals(-1, Keeper2.getDownloadIdRef());
        assertNull(shadowOf(downloadManager).getRequest(id));
    }
}
