/*
 * Checks the app's local stores one at a time: per-device settings and other values in Keeper2, a
 * raw row in the Room database, the Realm-backed background task queue with its failure limit,
 * Realm migration from older schema versions, and the connectivity receiver that runs the queue.
 * RecordingTask is a task of type 1 whose latch must be set before each drain, and the drain
 * helper does this. storedTasks counts what remains in Realm afterwards. The queue tests first
 * delete all stored tasks, so rows from earlier tests do not change the counts.
 */
package com.normezo.mdmedical.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.normezo.mdmedical.database.StanfordDatabase;
import com.normezo.mdmedical.models.BgTaskInfo;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.models.UrlVersion;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.receiver.ConnectivityReceiver;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.task.BgTask;
import com.normezo.mdmedical.task.BgTaskManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/** The app's local storage: Keeper2's settings, the Room database and the background task queue. */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

    @Before
    public void setUp() {
        Keeper2.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void keeperStoresSettingsPerDeviceAndResetsTheBinding() {
        // A device with no stored values reads the defaults: gain 10 and speed factor 25.
        assertEquals(10, Keeper2.getGain("D1"));
        assertEquals(25.0f, Keeper2.getSpeedFactor("D1"), 0);
        Keeper2.setGain(20, "D1");
        Keeper2.setSpeedFactor(50f, "D1");
        Keeper2.setFilter(false, "D1");
        assertEquals(20, Keeper2.getGain("D1"));
        assertEquals(50f, Keeper2.getSpeedFactor("D1"), 0);
        assertFalse(Keeper2.getFilter("D1"));
        // D2 is untouched by the writes to D1, so its gain stays 10 and its filter keeps its
        // default of true.
        assertEquals(10, Keeper2.getGain("D2"));
        assertTrue(Keeper2.getFilter("D2"));

        UrlVersion privacy = new UrlVersion();
        privacy.metaValue = "privacy";
        privacy.version = 3;
        // Versions are stored by metaValue and read back by that key.
        Keeper2.saveUrlVersion(privacy);
        UrlVersion other = new UrlVersion();
        other.metaValue = "notice";
        // This is saved with its default version and must not replace the privacy entry.
        Keeper2.saveUrlVersion(other);
        assertEquals(3, Keeper2.getUrlVersion("privacy").version);
        // A key that was never saved reads as null.
        assertNull(Keeper2.getUrlVersion("agreement"));

        // Before any binding the name reads a non-empty default.
        assertEquals("秦岭", Keeper2.getBoundDevicesName());
        Keeper2.setBoundDevices("AA:BB:CC:DD:EE:FF");
        Keeper2.setAuthKey("key");
        // The reset clears the bound address, the key and the name to empty strings, including the
        // name that had a default.
        Keeper2.resetUserData();
        assertEquals("", Keeper2.getBoundDevices());
        assertEquals("", Keeper2.getAuthKey());
        assertEquals("", Keeper2.getBoundDevicesName());
    }

    @Test
    public void stanfordDatabaseStoresADataRecord() {
        // Room refuses queries on the main thread, which the test runs on, unless this is allowed.
        StanfordDatabase db = Room.databaseBuilder(RuntimeEnvironment.getApplication(),
                StanfordDatabase.class, "stanford.db").allowMainThreadQueries().build();
        // The row goes in through the raw SQLite helper, so the table and column names are checked
        // without a DAO.
        SupportSQLiteDatabase sql = db.getOpenHelper().getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("startTime", 1_600_000_000L);
        row.put("stopTime", 1_600_000_060L);
        row.put("userId", "u1");
        row.put("protocolVersion", 2);
        row.put("deviceSource", 1);
        row.put("productVersion", 7);
        row.put("zipFileName", "u1-1600000000-ecg.zip");
        row.put("timeZone", 32);
        row.put("uploadStatus", 0);
        // CONFLICT_REPLACE overwrites a row that conflicts with one already stored.
        sql.insert("DataRecord", SQLiteDatabase.CONFLICT_REPLACE, row);

        // The try block closes the cursor, even when an assertion fails.
        try (Cursor c = db.query("SELECT userId, stopTime, zipFileName FROM DataRecord WHERE startTime = ?",
                new Object[]{1_600_000_000L})) {
            assertTrue(c.moveToFirst());
            assertEquals("u1", c.getString(0));
            assertEquals(1_600_000_060L, c.getLong(1));
            assertEquals("u1-1600000000-ecg.zip", c.getString(2));
        }
        db.close();
    }

    /** A task of type 1 that answers with the given outcomes in turn, and counts down per run. */
    private static class RecordingTask extends BgTask {
        /**
         * Task descriptions in the order execute received them, across all drains.
         */
        final List<String> ran = new ArrayList<>();
        final boolean succeed;
        /**
         * drain replaces this latch before each run, and execute counts it down, so it must be set
         * before the task can run.
         */
        CountDownLatch runs;

        RecordingTask(boolean succeed) {
            this.succeed = succeed;
        }

        @Override
        public int getTaskType() {
            return 1;
        }

        @Override
        public void execute(BgTaskInfo info) {
            ran.add(info.realmGet$taskJsonDesc());
            // Reports the outcome for the stored id: success removes the task, and failure raises
            // its failCount, as the test below checks.
            if (succeed) notifySuccess(info.realmGet$_id()); else notifyFailure(info.realmGet$_id());
            runs.countDown();
        }
    }

    private static int storedTasks() {
        // Counts all stored tasks of every type.
        return RealmManager.getRealm().where(BgTaskInfo.class).findAll().size();
    }

    private static void drain(RecordingTask task, int expectedRuns) throws InterruptedException {
        // A new latch for each drain, so counts from an earlier drain cannot release this wait.
        task.runs = new CountDownLatch(expectedRuns);
        BgTaskManager.getInstance().drainTasks();
        // Fails if fewer runs than expected happen within 10 s; extra runs go unnoticed here.
        assertTrue(task.runs.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void backgroundTasksRunInOrderAndAreDroppedAfterFourFailures() throws InterruptedException {
        Realm realm = RealmManager.getRealm();
        // Starts from an empty queue, so the stored counts below cover only this test's tasks.
        realm.executeTransaction(r -> r.where(BgTaskInfo.class).findAll().deleteAllFromRealm());

        RecordingTask ok = new RecordingTask(true);
        BgTaskManager.getInstance().registerTasks(ok);
        BgTaskManager.getInstance().addTask(1, null, "{\"distance\":\"km\"}");
        // Type 2 has no registered task, so it does not run and stays stored.
        BgTaskManager.getInstance().addTask(2, null, "other type");
        BgTaskManager.getInstance().addTask(1, null, "{\"distance\":\"mi\"}");
        // Two runs of type 1 in the order added: km first, then mi.
        drain(ok, 2);
        assertEquals(2, ok.ran.size());
        assertEquals("{\"distance\":\"km\"}", ok.ran.get(0));
        // Only the type 2 task is left, because the two successes were removed.
        assertEquals(1, storedTasks());

        realm.executeTransaction(r -> r.where(BgTaskInfo.class).findAll().deleteAllFromRealm());
        RecordingTask failing = new RecordingTask(false);
        // The test relies on this taking type 1 over from ok, which would otherwise run the tasks
        // below.
        BgTaskManager.getInstance().registerTasks(failing);
        BgTaskManager.getInstance().addTask(1, null, "unit");
        // Four drains, each with one failed run, raise the stored failCount to 4.
        for (int i = 0; i < 4; i++) {
            drain(failing, 1);
        }
        assertEquals(4, RealmManager.getRealm().where(BgTaskInfo.class).findFirst().realmGet$failCount());
        // the next drain drops it without a fifth run, and runs a newer task
        BgTaskManager.getInstance().addTask(1, null, "after");
        // The one run in this drain is the new task, so ran reaches 5 entries with "after" last.
        drain(failing, 1);
        assertEquals(5, failing.ran.size());
        assertEquals("after", failing.ran.get(4));
        // What remains is "after", kept after its single failure.
        assertEquals(1, storedTasks());
    }

    /** A store left by an older app version, holding one recording. */
    private static void storeOfVersion(long version) {
        // Opens the default Realm at the given schema version; deleteRealmIfMigrationNeeded drops
        // a store with another schema instead of migrating it, so each call ends with one
        // recording.
        Realm old = Realm.getInstance(new RealmConfiguration.Builder().schemaVersion(version)
                .deleteRealmIfMigrationNeeded().build());
        old.executeTransaction(r -> {
            DataCollection dc = r.createObject(DataCollection.class);
            dc.realmSet$createdAt(1_600_000_000L);
            dc.realmSet$stopTime(1_600_000_060L);
            dc.realmSet$totalRrPeaks(70);
            dc.realmSet$totalDurationSec(60);
        });
    }

    @Test
    public void realmMigrationGivesTheNewFieldsTheirStartValues() {
        storeOfVersion(1);
        // From version 1 the creation time is kept, while stopTime and the later fields start at
        // 0.
        RealmManager.getInstance().migrateRealm();
        DataCollection dc = RealmManager.getRealm().where(DataCollection.class).findFirst();
        assertEquals(1_600_000_000L, dc.realmGet$createdAt());
        assertEquals(0, dc.realmGet$stopTime());
        // fields of version 3 are added from version 1 too, not only from version 2
        assertEquals(0, dc.realmGet$totalRrPeaks());
        assertEquals(0, dc.realmGet$totalDurationSec());

        storeOfVersion(2);
        // From version 2 stopTime is kept, and totalRrPeaks starts at 0.
        RealmManager.getInstance().migrateRealm();
        dc = RealmManager.getRealm().where(DataCollection.class).findFirst();
        assertEquals(1_600_000_060L, dc.realmGet$stopTime());
        assertEquals(0, dc.realmGet$totalRrPeaks());

        // an up-to-date store is left as it is
        RealmManager.getRealm().executeTransaction(r -> r.where(DataCollection.class).findFirst().realmSet$totalRrPeaks(5));
        // Migrating the current store again must not reset the value 5 set just before.
        RealmManager.getInstance().migrateRealm();
        assertEquals(5, RealmManager.getRealm().where(DataCollection.class).findFirst().realmGet$totalRrPeaks());
    }

    @Test
    public void theQueueRunsWhenTheNetworkComesBack() throws InterruptedException {
        Realm realm = RealmManager.getRealm();
        // Both tables are emptied so the counts see only this test's task.
        realm.executeTransaction(r -> {
            r.where(BgTaskInfo.class).findAll().deleteAllFromRealm();
            r.where(DataCollection.class).findAll().deleteAllFromRealm();
        });
        RecordingTask task = new RecordingTask(true);
        BgTaskManager.getInstance().registerTasks(task);
        BgTaskManager.getInstance().addTask(1, null, "unit");
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The same intent is used for both broadcasts; only the shadowed active network changes.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // With no active network the receiver must leave the task stored and not run it.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        new ConnectivityReceiver().onReceive(app, change);
        assertEquals(1, storedTasks());

        // A connected Wi-Fi network is reported next.
        Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        // The latch is set before the broadcast, so the run it triggers is counted.
        task.runs = new CountDownLatch(1);
        new ConnectivityReceiver().onReceive(app, change);
        assertTrue(task.runs.await(10, TimeUnit.SECONDS));
        // After the successful run the queue is empty.
        assertEquals(0, storedTasks());
    }
}
