/*
 * Robolectric tests that start the app through AppDriver, log in, and drive the main measuring
 * screen against ShadowBand and ShadowBandScanner. The flows covered are binding, wrist and chest
 * measurement, the offline sync on a later launch, the chart settings and a low battery. setUp
 * registers the account on the hosts from TestHosts, turns Bluetooth and GPS on, grants location
 * and storage permission, builds a fresh driver and empties the stored DataCollection records.
 * Tests change static fields of the shadows, such as speed, battery, knocks and inRange, before
 * the step they affect, and tearDown calls ShadowBand.reset after each test. The test clock moves
 * only where a test calls app.run(ms) or waits on a condition with app.waitFor, so those durations
 * decide which scan, timeout or measuring step has been reached.
 */
package com.normezo.mdmedical.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.normezo.mdmedical.AppDriver;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.TestHosts;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.bind.BindDeviceActivity;
import com.normezo.mdmedical.ui.customization.view.ECGAnimLineView;
import com.normezo.mdmedical.ui.login.LoginActivity;
import com.normezo.mdmedical.web.EcgWebApi;
import com.normezo.mdmedical.web.UserWebApi;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.AccountServer;
import stubs.host.ShadowBand;
import stubs.host.ShadowBandScanner;

/**
 * The main screen's band jobs, driven from the app's start as a user would, against the band
 * stand-in: binding, measuring on the wrist and in chest mode, syncing, and the chart settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureJobsTest {
    /**
     * Built anew in setUp, so each test starts from the app's launch with its own driver; every
     * click, wait and screen lookup goes through it.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        AccountServer accounts = TestHosts.start();
        accounts.addAccount("ann@example.com", "Secret123", true);
        // Bluetooth, fine location and GPS are switched on here because binding checks all three
        // before it scans; bindChecksBluetoothNetworkAndLocationFirst turns each one off in turn
        // and expects a failure dialog for it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app = new AppDriver(null);
        // Clears every DataCollection row, so that the upload test's wait for exactly one synced
        // record of the user counts only its own measurement.
        RealmManager.getRealm().executeTransaction(r -> r.where(DataCollection.class).findAll().deleteAllFromRealm());
    }

    @After
    public void tearDown() {
        // DeviceManager is reached through getInstance, so its connection to the band would
        // otherwise still be open when the next test starts.
        DeviceManager.getInstance().disconnect();
        ShadowBand.reset();
        TestHosts.stop();
    }

    /** From the start, through the terms, the login and the first-run profile, to the main screen. */
    private ECGMeasureActivity openMainScreen() throws Exception {
        return app.openMainScreen("ann@example.com", "Secret123");
    }

    /**
     * Looks the id up in the current screen through app.find and reads its text; the id must
     * belong to a TextView or the cast fails.
     */
    private String text(int id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /** Binds the band from the main screen, as a user does, and comes back to it. */
    private ECGMeasureActivity bindBand(ECGMeasureActivity main) {
        // The main screen passed in is not used again; callers take the main screen returned at
        // the end, found after the bind screen closes itself.
        app.click(R.id.button_bind_wrist);
        BindDeviceActivity bind = app.waitForScreen(BindDeviceActivity.class);
        // run(3500) gives the scan its 3 s to reach the band plus a margin; only after that can
        // the bound message appear in band_title.
        app.run(3500); // the band is taken 3 s into the scan
        // the server says it is free, the band asks for a knock and gets it, the server binds it
        app.waitFor("the band bound", () -> bind.getString(R.string.band_bound_success).equals(text(R.id.band_title)));
        // After the success message, 2 s more lets the bind screen finish before the main screen
        // is looked up again.
        app.run(2000);
        return app.waitForScreen(ECGMeasureActivity.class);
    }

    @Test
    public void bindsABandFromTheMainScreen() throws Exception {
        ECGMeasureActivity main = openMainScreen();
        // With no band bound yet, the middle tip shows the no_bound text, which sets the starting
        // point for the checks after binding.
        assertEquals(main.getString(R.string.no_bound), text(R.id.textview_middle_tip));
        bindBand(main);
        // After one bind, the bound-devices string kept in Keeper2 equals ShadowBand's single
        // address, and the server's first binding item carries the same address.
        assertEquals(ShadowBand.ADDRESS, Keeper2.getBoundDevices());
        assertEquals(ShadowBand.ADDRESS, app.background(() -> UserWebApi.getBindingDevices(Keeper2.getUserId()))
                .getItems().get(0).getMacAddress());
        assertEquals(main.getString(R.string.wristband_connected), text(R.id.status_text));
        // ShadowBand.battery is left unchanged in this test, and the status area shows the level
        // the band reports, "80".
        assertEquals("80", text(R.id.status_battery_volume));
    }

    @Test
    public void measuresOnTheWristForAMinuteThenSavesAndUploadsOnWifi() throws Exception {
        // A connected Wi-Fi network is made active before the measurement so that the finished
        // recording is uploaded; the test waits for the upload at the end.
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ECGMeasureActivity main = bindBand(openMainScreen());
        // Set before the measurement starts so the band's stream runs with this speed for the
        // whole minute.
        ShadowBand.speed = 20;
        app.click(R.id.button_wrist_measure);
        app.run(2000);
        assertEquals(main.getString(R.string.ecg_measuring_press_title), text(R.id.textview_top_tip));
        // the finger on the electrode: the band's signal comes in, and the prepare step follows
        app.waitFor("the prepare step", () -> main.getString(R.string.ecg_measuring_prepare_title).equals(text(R.id.textview_top_tip)));
        app.run(3500);
        app.waitFor("the heart rate", () -> text(R.id.heart).matches("\\d+ bpm"));
        // The heart text has the form "<n> bpm", so splitting on the space gives the number; "72
        // bpm" gives 72, which lies strictly between 60 and 85.
        int bpm = Integer.parseInt(text(R.id.heart).split(" ")[0]);
        assertTrue("heart rate " + bpm, bpm > 60 && bpm < 85);
        app.waitFor("the minute's end", () -> main.getString(R.string.measure_analyze).equals(text(R.id.textview_analyze_tip)));
        app.run(1500);
        app.waitFor("the result", () -> main.getString(R.string.measure_success).equals(text(R.id.textview_top_tip)));
        String uid = Keeper2.getUserId();
        // Waits until exactly one DataCollection row of this user is marked synced; the server
        // query that follows, from time 0 to now, must then return that one recording.
        app.waitFor("the upload", () -> RealmManager.getRealm().where(DataCollection.class).equalTo("userId", uid).equalTo("isSynced", true).findAll().size() == 1);
        assertEquals(1, app.background(() -> EcgWebApi.queryEcgHealthData(uid, 0L, System.currentTimeMillis(), "DETAIL", null, null)).getItems().size());
    }

    @Test
    public void bindShowsNotFoundAndNotKnocked() throws Exception {
        ECGMeasureActivity main = openMainScreen();
        // With the scanner out of range, 45 s of scanning passes with nothing found, and the bind
        // screen shows band_no_device.
        ShadowBandScanner.inRange = false;
        app.click(R.id.button_bind_wrist);
        BindDeviceActivity bind = app.waitForScreen(BindDeviceActivity.class);
        app.run(45000);
        assertEquals(bind.getString(R.string.band_no_device), text(R.id.band_title));

        // in range now, but the user does not knock
        ShadowBandScanner.inRange = true;
        // The band is now found but gets no knock, so binding ends in band_not_bound with its
        // subtitle, and the bound-devices string stays empty.
        ShadowBand.knocks = false;
        app.click(R.id.bound_retry_btn);
        app.run(3500);
        app.waitFor("the knock missed", () -> bind.getString(R.string.band_not_bound).equals(text(R.id.band_title)));
        assertEquals(bind.getString(R.string.band_not_bound_sub), text(R.id.band_sub_title));
        assertEquals("", Keeper2.getBoundDevices());
    }

    @Test
    public void bindChecksBluetoothNetworkAndLocationFirst() throws Exception {
        ECGMeasureActivity main = openMainScreen();
        // Bluetooth off gives the BLE failure dialog; skip_bind returns to the main screen before
        // the next check.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.click(R.id.button_bind_wrist);
        app.run(2000);
        assertTrue(app.texts().contains(main.getString(R.string.band_ble_bind_failed_title)));
        app.clickText(main.getString(R.string.skip_bind));
        app.waitForScreen(ECGMeasureActivity.class);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectivityManager network = main.getSystemService(ConnectivityManager.class);
        // The current network is kept so that it can be restored before the location check;
        // otherwise the network dialog would come up instead of the GPS one.
        NetworkInfo active = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        app.click(R.id.button_bind_wrist);
        app.run(2000);
        assertTrue(app.texts().contains(main.getString(R.string.band_network_bind_failed_title)));
        app.clickText(main.getString(R.string.skip_bind));
        app.waitForScreen(ECGMeasureActivity.class);

        shadowOf(network).setActiveNetworkInfo(active);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        app.click(R.id.button_bind_wrist);
        app.run(2000);
        assertTrue(app.texts().contains(main.getString(R.string.band_gps_failed_title)));
        // The open_ble button of the GPS dialog sends an outside intent, and the last one sent
        // must open the location source settings.
        app.clickText(main.getString(R.string.open_ble));
        List<Intent> sent = app.outsideIntents();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void gainSpeedAndFilterDialogsChangeTheWaveAndTheStoredSettings() throws Exception {
        ECGMeasureActivity main = bindBand(openMainScreen());
        ECGAnimLineView wave = main.findViewById(R.id.chart);
        app.click(R.id.button_ecg_param);
        // Gain, speed and filter values are stored under the key "ECGMeasureActivity"; the chart's
        // internal fields are read by reflection to see that the wave follows them.
        app.click(R.id.button_gain);
        app.click(R.id.tv_twenty);
        // The tv_twenty choice stores gain 20; the chart's scaledMaxGain is then expected to be
        // 1.25 within 0.001.
        assertEquals(20, Keeper2.getGain("ECGMeasureActivity"));
        assertEquals(main.getString(R.string.gain_value, 20), text(R.id.gain_value));
        assertEquals(1.25f, (float) ReflectionHelpers.getField(wave, "scaledMaxGain"), 0.001f);

        app.click(R.id.button_speed);
        app.click(R.id.tv_third);
        // The tv_third choice stores speed 50; the chart's pointsPerGrid is then expected to be 5.
        assertEquals(50f, Keeper2.getSpeedFactor("ECGMeasureActivity"), 0);
        assertEquals(main.getString(R.string.speed_value, "50"), text(R.id.speed_value));
        assertEquals(5, (int) ReflectionHelpers.getField(wave, "pointsPerGrid"));

        app.click(R.id.button_filter);
        // The first tap turns the filter off, both in Keeper2 and in the screen's smoothEnabled
        // field.
        app.click(R.id.tv_use_filter);
        assertEquals(false, Keeper2.getFilter("ECGMeasureActivity"));
        assertEquals(false, ReflectionHelpers.getField(main, "smoothEnabled"));
        // After a second tap and restore default, the stored filter is on again, with a low
        // frequency of 67 and a high frequency of 4000.
        app.click(R.id.tv_use_filter);
        app.click(R.id.tv_restore_default);
        assertEquals(true, Keeper2.getFilter("ECGMeasureActivity"));
        assertEquals(67, Keeper2.getLowFreq("ECGMeasureActivity"));
        assertEquals(4000, Keeper2.getHighFreq("ECGMeasureActivity"));

        // a long press on the tip offers to clean the chart
        main.findViewById(R.id.textview_top_tip).performLongClick();
        // The test ends by choosing clean in the dialog that the long press offered.
        app.clickText(main.getString(R.string.clean));
    }

    @Test
    public void chestModeKeepsItsTimeAndIsOfferedAgainAfterTheAppStopped() throws Exception {
        ECGMeasureActivity main = bindBand(openMainScreen());
        ShadowBand.speed = 20;
        app.click(R.id.button_chest_measure);
        // The duration kept in Keeper2 reaches 5 while chest mode records; the tip still shows an
        // elapsed time under one hour, with "00h00min".
        app.waitFor("five seconds recorded", () -> Keeper2.getMeasureDataDuration() >= 5);
        assertTrue(text(R.id.textview_top_tip), text(R.id.textview_top_tip).contains("00h00min"));

        // the app is stopped while it records, and started again
        main.finish();
        app.run(100);
        long kept = Keeper2.getMeasureDataDuration();
        assertTrue(kept >= 5);
        // A second driver launches the app again; the main screen offers the crash dialog, and
        // continuing must make the time grow past kept + 20, so it goes on from the kept value.
        AppDriver again = new AppDriver(null);
        again.launch();
        again.run(2500);
        ECGMeasureActivity resumed = again.waitForScreen(ECGMeasureActivity.class);
        assertTrue(again.texts().contains(resumed.getString(R.string.measure_dialog_crash)));
        again.clickText(resumed.getString(R.string.action_continue_test));
        again.waitFor("the time going on", () -> Keeper2.getMeasureDataDuration() > kept + 20);

        // Finishing and confirming saves the recording; the kept duration drops to 0 and the tip
        // shows measure_success.
        again.click(R.id.button_finish_measure);
        again.clickText(resumed.getString(R.string.action_yes));
        again.run(1500);
        again.waitFor("the recording saved", () -> Keeper2.getMeasureDataDuration() == 0
                && resumed.getString(R.string.measure_success).equals(((TextView) resumed.findViewById(R.id.textview_top_tip)).getText().toString()));
    }

    @Test
    public void syncsTheBandsOfflineDataAndUploadsItsActivityWhenTheMainScreenOpensConnected() throws Exception {
        bindBand(openMainScreen());
        // A second launch opens the main screen with the band already bound, which starts the
        // history sync; the sync text must reach 100 percent.
        AppDriver again = new AppDriver(null);
        again.launch();
        again.run(2500);
        ECGMeasureActivity main = again.waitForScreen(ECGMeasureActivity.class);
        TextView syncing = main.findViewById(R.id.tv_syncing_ecg);
        again.waitFor("the history synced", () -> main.getString(R.string.var_syncing_ecg, 100).equals(syncing.getText().toString()));
        assertTrue(Keeper2.getEcgLastSyncTime() > 0 && Keeper2.getPpgLastSyncTime() > 0);
        // the band's ten minutes of activity went up to the server, and the next sync starts after
        // them (TimeSync2 keeps the phone's milliseconds in the band's times)
        long activityStart = ShadowBand.memory(ShadowBand.ADDRESS).history.get(1)[0];
        assertEquals(activityStart + 600, Keeper2.getActLastSyncTime() / 1000);
        // The server's device record keeps the activity start, in seconds once divided by 1000, as
        // its last data sync time.
        assertEquals(activityStart, again.background(() -> UserWebApi.getBindingDevices(Keeper2.getUserId()))
                .getItems().get(0).getLastDataSyncTime() / 1000);
        // 600 ms later, the sync text switches from the percentage to the success text.
        again.run(600);
        assertEquals(main.getString(R.string.var_syncing_success), syncing.getText().toString());
    }

    @Test
    public void aLowBatteryBlocksTheWristMeasurement() throws Exception {
        // Set before binding, so the band reports battery 5 from the start; the wrist button then
        // shows the low-battery dialog filled with "10".
        ShadowBand.battery = 5;
        ECGMeasureActivity main = bindBand(openMainScreen());
        app.click(R.id.button_wrist_measure);
        assertTrue(app.texts().contains(String.format(main.getString(R.string.measure_dialog_low_battery), "10")));
        app.clickText(main.getString(R.string.got_it));
        // After got_it, the wrist button stays visible and DeviceManager has no pending task, so
        // no measurement was started.
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_wrist_measure).getVisibility());
        assertEquals(false, DeviceManager.getInstance().isTaskPending());
    }
}
