/*
 * Drives the ECG history jobs end to end under Robolectric: the monthly list, a record's strips,
 * its deletion and its PDF export. setUp adds the account and picks t, ten hours into the current
 * month's first day. Tests create recordings with ApiJobsTest.record. uploadAndForget then pushes
 * them through UploadDataTask and wipes the local rows and files, so the history has to load them
 * from the server. openRecord and openRow find a row by its start-time label and wait until the
 * first strip's chart has data.
 */
package com.normezo.mdmedical.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.normezo.health.realtimechart.chart.EcgChart;
import com.normezo.mdmedical.AppDriver;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.TestHosts;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.sensor.UploadDataTask;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.login.LoginActivity;
import com.normezo.mdmedical.utils.DateUtils;
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.mdmedical.web.ApiJobsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ECG history jobs, driven from the app's start as a user would: the list, a record's strips,
 * its deletion and its PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    private AppDriver app;
    /** A time in the current month, in seconds, as the history screen opens on it. */
    private long t;

    @Before
    public void setUp() throws Exception {
        TestHosts.start().addAccount("ann@example.com", "Secret123", true);
        app = new AppDriver(null);
        Calendar now = Calendar.getInstance();
        // The month's first second plus 36000 seconds; at 3600 seconds an hour, that is 10:00 on
        // the first day of the current month.
        t = DateUtils.getMonthRange(now.get(Calendar.YEAR), now.get(Calendar.MONTH)).first + 36000;
    }

    @After
    public void tearDown() {
        TestHosts.stop();
    }

    /** Logs in through the login screen and fills the first-run profile, up to the main screen. */
    private void openMainScreen() throws Exception {
        // AppDriver.openMainScreen logs in through the login screen and fills the first-run
        // profile, up to the main screen.
        app.openMainScreen("ann@example.com", "Secret123");
    }

    /** Uploads the local recordings, then forgets them here: they are on the server only. */
    private void uploadAndForget() throws Exception {
        // Both posts go to the same handler, which runs them in order, so the latch only counts
        // down after the upload task has returned.
        CountDownLatch ran = new CountDownLatch(1);
        UploadDataTask.getHandler().post(new UploadDataTask());
        UploadDataTask.getHandler().post(ran::countDown);
        app.waitFor("the upload", () -> ran.getCount() == 0);
        // All DataCollection rows are deleted in one transaction, then the app's root folder goes,
        // so nothing local is left.
        RealmManager.getRealm().executeTransaction(realm -> realm.where(DataCollection.class).findAll().deleteAllFromRealm());
        deleteAll(new File(FileUtils.getAppRootPath()));
    }

    private static void deleteAll(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children are deleted
        // before their folder.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }

    private String time(long seconds) {
        // Seconds are turned into milliseconds for DateUtils and shown as HH:mm:ss, as the list
        // shows start times.
        return DateUtils.formatDate(seconds * 1000, "HH:mm:ss");
    }

    @Test
    public void historyListsLocalAndServerRecordsByDayAndAChestGroupExpands() throws Exception {
        openMainScreen();
        app.click(R.id.menu_history_data);
        EcgHistoryActivity history = app.waitForScreen(EcgHistoryActivity.class);
        String empty = history.getString(R.string.no_ecg_history_this_month);
        // With nothing recorded, the month's empty-state text shows.
        app.waitFor("the empty state", () -> app.texts().contains(empty));
        app.back();

        // The first record is a wrist recording at t. The next two are chest recordings at t+100
        // and t+200, sharing group start t+100. All three are uploaded and wiped here, and then a
        // fourth wrist recording at t+300 stays local only.
        ApiJobsTest.record(Keeper2.getUserId(), t, "HEART", 0);
        ApiJobsTest.record(Keeper2.getUserId(), t + 100, "CHEST_HEART", t + 100);
        ApiJobsTest.record(Keeper2.getUserId(), t + 200, "CHEST_HEART_SUBTYPE", t + 100);
        uploadAndForget();
        ApiJobsTest.record(Keeper2.getUserId(), t + 300, "HEART", 0);

        app.click(R.id.menu_history_data);
        history = app.waitForScreen(EcgHistoryActivity.class);
        String wrist = history.getString(R.string.device_wrist), chest = history.getString(R.string.device_chest);
        // The list then shows three device labels: two wrist records and one chest group, whose
        // two members are folded into it.
        app.waitFor("three records", () -> app.texts().stream().filter(s -> s.equals(wrist) || s.equals(chest)).count() == 3);
        assertFalse(app.texts().contains(empty));
        assertTrue(app.texts().contains(DateUtils.formatDate(t * 1000, "yyyy-MM-dd")));
        // The group's own start time isn't listed on its own until the group is expanded.
        assertFalse(app.texts().contains(time(t + 100)));

        // the group's items, six pieces a row, each row under the time it starts
        app.clickRow(history.getString(R.string.start_measure_time, time(t + 100)));
        // Expanding the group lists its items, with the start time t+100 among them.
        app.waitFor("the group's items", () -> app.texts().contains(time(t + 100)));
    }

    /** Opens the history and the wrist record started at the given time, server-only. */
    private EcgHistoryDetailActivity openRecord(long start) throws Exception {
        app.click(R.id.menu_history_data);
        EcgHistoryActivity history = app.waitForScreen(EcgHistoryActivity.class);
        // A row is found by the start-measure text built from its start time.
        String row = history.getString(R.string.start_measure_time, time(start));
        app.waitFor("the record", () -> app.texts().contains(row));
        return openRow(row);
    }

    /** Opens a listed record and waits for its strips. */
    private EcgHistoryDetailActivity openRow(String row) throws Exception {
        app.clickRow(row);
        EcgHistoryDetailActivity detail = app.waitForScreen(EcgHistoryDetailActivity.class);
        RecyclerView strips = detail.findViewById(R.id.rv_history_detail);
        // The strips count as loaded once the first child's chart holds data.
        app.waitFor("the strips", () -> strips.getChildCount() > 0
                && !((EcgChart) strips.getChildAt(0).findViewById(R.id.chart)).isChartEmpty());
        return detail;
    }

    @Test
    public void aRecordIsDownloadedAndDrawnWithItsGainSpeedAndFilterThenDeleted() throws Exception {
        openMainScreen();
        ApiJobsTest.record(Keeper2.getUserId(), t, "HEART", 0);
        ApiJobsTest.record(Keeper2.getUserId(), t + 100, "HEART", 0);
        uploadAndForget();
        EcgHistoryDetailActivity detail = openRecord(t);
        // The opened record was downloaded into a folder named after its start second, under the
        // app root.
        assertTrue(new File(FileUtils.getAppRootPath() + "/" + t + "/"
                + FileUtils.getEcgFileNameWithSuffix(Keeper2.getUserId(), t, "HEART")).isFile());
        // The gain starts at 10 and the strips are redrawn at gain 20 and speed 12.5.
        assertTrue(app.texts().contains(detail.getString(R.string.gain_value, 10)));

        app.click(R.id.button_gain);
        app.click(R.id.tv_twenty);
        app.click(R.id.button_speed);
        app.click(R.id.tv_first);
        assertTrue(app.texts().contains(detail.getString(R.string.gain_value, 20)));
        assertTrue(app.texts().contains(detail.getString(R.string.speed_value, "12.5")));
        app.click(R.id.button_filter);
        app.click(R.id.tv_use_filter);
        // Turning the filter off reloads the strips; the wait ends when the loading text is gone.
        app.waitFor("the reload done", () -> !app.texts().contains(detail.getString(R.string.loading)));
        // and on again: the shared analysis gets its band back
        app.click(R.id.tv_use_filter);
        app.back();

        // an hour on, the stored download links have expired
        RealmManager.getRealm().executeTransaction(realm -> {
            for (DataCollection c : realm.where(DataCollection.class).findAll()) {
                c.realmSet$rawDataUrlWithExpire(c.realmGet$rawDataUrlWithExpire().replaceFirst("Expires=\\d+", "Expires=1"));
            }
        });
        app.click(R.id.tv_delete);
        app.click(R.id.btn_positive);
        EcgHistoryActivity history = app.waitForScreen(EcgHistoryActivity.class);
        String deleted = history.getString(R.string.start_measure_time, time(t));
        String kept = history.getString(R.string.start_measure_time, time(t + 100));
        // The deleted record's row must go while the one at t+100 stays.
        app.waitFor("the list without it", () -> !app.texts().contains(deleted) && app.texts().contains(kept));
        // the reload takes the links that the server gave on opening
        openRow(kept);
    }

    @Test
    public void aRecordIsExportedToPdfAndShared() throws Exception {
        openMainScreen();
        ApiJobsTest.record(Keeper2.getUserId(), t, "HEART", 0);
        uploadAndForget();
        EcgHistoryDetailActivity detail = openRecord(t);
        // the user granted storage when the main screen asked
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PackageInfo info = shadowOf(detail.getPackageManager()).getInternalMutablePackageInfo(detail.getPackageName());
        info.requestedPermissionsFlags[Arrays.asList(info.requestedPermissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)]
                |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.click(R.id.button_export);
        // The export shows a loading dialog with the PDF export message.
        TextView loading = ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg);
        assertEquals(detail.getString(R.string.pdf_ecg_export), loading.getText().toString());
        List<Intent> sent = app.outsideIntents();
        // The wait checks the last intent sent out of the app until it is a chooser and the
        // loading text has gone.
        app.waitFor("the share chooser, the loading gone", () -> Intent.ACTION_CHOOSER.equals(sent.get(sent.size() - 1).getAction())
                && !app.texts().contains(loading.getText().toString()));

        Intent chooser = sent.get(sent.size() - 1);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent must grant read access to its URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Exactly one PDF is written to the external files folder, and the share carries its
        // FileProvider URI.
        File[] pdfs = detail.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        assertEquals(FileProvider.getUriForFile(detail, "com.normezo.mdmedical.fileprovider", pdfs[0]),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The file is read as ASCII, so its header must start with %PDF.
        String pdf = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.US_ASCII);
        assertTrue(pdf.startsWith("%PDF"));
        // the record's 30 s fit on the first page (56 s a page)
        Matcher pages = Pattern.compile("/Type /Page\\b").matcher(pdf);
        int count = 0;
        while (pages.find()) {
            count++;
        }
        assertEquals(1, count);
    }
}
