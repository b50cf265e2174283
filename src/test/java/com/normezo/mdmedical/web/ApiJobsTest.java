/*
 * Runs the app's data jobs end to end against a local API server and account server. setUp starts
 * both servers, points AppConfig's two hosts at the API server and logs one account in through
 * AccountManager. It also empties the Realm tables that the tests fill, and tearDown stops both
 * servers. Each test calls a view model, repository, web API class or background task as its
 * screen would, then checks the answer and what the server or the local store now holds. Blocking
 * calls go through offMain and LiveData or Single results through the await helpers, all of which
 * wait via idleUntil. record and runUploadTask build and upload the local recordings that several
 * tests share.
 */
package com.normezo.mdmedical.web;

import static com.normezo.passport.PassportTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.net.ConnectivityManager;

import com.normezo.mdmedical.AppConfig;
import com.normezo.mdmedical.bluetooth.DeviceSource;
import com.normezo.mdmedical.bluetooth.DeviceType;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.model.TokenEvent;
import com.normezo.mdmedical.models.BgTaskInfo;
import com.normezo.mdmedical.models.BindingDevice;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.models.DeviceSettings;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.models.Unit;
import com.normezo.mdmedical.models.UrlVersion;
import com.normezo.mdmedical.models.UserSetting;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.sensor.UploadDataTask;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.task.BgTaskManager;
import com.normezo.mdmedical.task.UnitUploadTask;
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.mdmedical.utils.GsonHelper;
import com.normezo.mdmedical.utils.Md5Helper;
import com.normezo.mdmedical.utils.UserProfileManager;
import com.normezo.mdmedical.viewmodel.EcgHistoryViewModel;
import com.normezo.mdmedical.viewmodel.UserProfileVM;
import com.normezo.mdmedical.viewmodel.UserSettingVM;
import com.normezo.mdmedical.viewmodel.pojo.EcgHistoryDataVM;
import com.normezo.mdmedical.viewmodel2.EcgRepository;
import com.normezo.mdmedical.viewmodel2.UserSettingRepository;
import com.normezo.mdmedical.viewmodel2.store.UserProfilePrefs;
import com.normezo.mdmedical.viewmodel2.store.UserSettingPrefs;
import com.normezo.mdmedical.web.model.BindStatus;
import com.normezo.mdmedical.web.model.ECGHealthMetaData;
import com.normezo.mdmedical.web.model.SportData;
import com.normezo.mdmedical.web.model.SportMetaData;
import com.normezo.mdmedical.web.model.UpgradeAppItem;
import com.normezo.mdmedical.web.model.UpgradeFwItem;
import com.normezo.mdmedical.web.model.UserProfile;
import com.normezo.passport.AccountManager;
import com.normezo.passport.PassportTestSupport;
import com.normezo.passport.PassportTestSupport.Result;
import com.normezo.passport.entity.LoginToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import io.reactivex.Single;
import io.realm.Realm;
import stubs.host.AccountServer;
import stubs.host.ApiServer;

/**
 * The app's data jobs against the API server's stand-in, after a login through AccountManager
 * against the account servers' stand-in, each through the call that its screen makes.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "Secret123";
    private static final String MAC = "C8:0F:10:00:00:01";
    /**
     * Base time for every recording and query window. Recordings sit at T, T + 100 and T + 200,
     * queries cover T - 1000 to T + 1000, and T * 1000 is passed where a millisecond sync time is
     * expected.
     */
    private static final long T = 1_700_000_000L;

    private AccountServer accounts;
    private ApiServer api;
    private Context context;
    private String uid;
    private String loginToken;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Keeper2.init(context);
        accounts = PassportTestSupport.startServer();
        // The API server is given the account server's app-token check, so it accepts only tokens
        // the account server still holds valid; the refused-token test depends on this link.
        api = new ApiServer(accounts::isValidAppToken);
        api.start();
        // Both hosts get the same base URL, so every web API class the tests call reaches this one
        // server.
        AppConfig.getInstance().setBaseHost(api.getBaseUrl());
        AppConfig.getInstance().setAosHost(api.getBaseUrl());
        // The flag true makes the account already confirmed; in AccountManagerTest the same call
        // with false leaves the user name answering status 202 instead of 200.
        accounts.addAccount(EMAIL, PASSWORD, true);
        Result<LoginToken> login = new Result<>();
        AccountManager.getDefault(context).login(EMAIL, PASSWORD, "CN", login);
        // The login token is kept so that aTokenThatTheServerRefusesRaisesATokenEvent can end this
        // session directly at the account server.
        loginToken = login.await().value.getTokenInfo().getLoginToken();
        uid = AccountManager.getDefault(context).getCurrentUid();
        // User-scoped jobs read the user id from UserProfileManager, so it has to match the
        // account just logged in.
        UserProfileManager.getInstance().setUserId(uid);
        // the local store outlives a test
        RealmManager.getRealm().executeTransaction(realm -> {
            // Without this, a recording or queued task left by an earlier test would be uploaded
            // again or counted, for example in the three synced records that
            // fetchesTheHistoryIntoLocalStorageAndListsIt expects.
            realm.where(DataCollection.class).findAll().deleteAllFromRealm();
            realm.where(BgTaskInfo.class).findAll().deleteAllFromRealm();
        });
    }

    @After
    public void tearDown() {
        api.stop();
        accounts.stop();
    }

    /** A blocking call of the app, run off the main thread as the app runs it. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<T> result = executor.submit(call);
        // get is called only once the future is done, so it returns at once or rethrows the call's
        // failure wrapped in an ExecutionException.
        idleUntil(result::isDone);
        executor.shutdown();
        return result.get();
    }

    /**
     * Waits until the LiveData holds a non-null value that passes done, then returns its current
     * value. Callers pick the predicate: done accepts any final state, while a check for SUCCESS
     * also skips an early ERROR.
     */
    private static <T> Resource<T> await(LiveData<Resource<T>> data, Predicate<Resource<T>> done) {
        idleUntil(() -> data.getValue() != null && done.test(data.getValue()));
        return data.getValue();
    }

    private static <T> T await(Single<T> single) {
        AtomicReference<T> value = new AtomicReference<>();
        // An error is only printed and leaves the reference null, so the non-null condition below
        // is then never met.
        single.subscribe(value::set, Throwable::printStackTrace);
        idleUntil(() -> value.get() != null);
        return value.get();
    }

    private static boolean done(Resource<?> r) {
        // True for SUCCESS and ERROR alike, so tests that pass this predicate assert the status
        // themselves.
        return r.status != Resource.Status.LOADING;
    }

    /** A recording as the measurement leaves it: ECG (a 75 bpm trace) and accelerometer files, a local record. */
    public static DataCollection record(String uid, long createdAt, String type, long groupId) throws IOException {
        DataCollection dc = new DataCollection();
        dc.realmSet$createdAt(createdAt);
        // Thirty seconds long, which is the 30 that uploadsAnEcgRecording later reads back as the
        // server's measure seconds.
        dc.realmSet$stopTime(createdAt + 30);
        dc.realmSet$measureType(type);
        dc.realmSet$groupId(groupId);
        dc.realmSet$userId(uid);
        dc.realmSet$allowMobile(true);
        dc.realmSet$fileDir(String.valueOf(groupId == 0 ? createdAt : groupId));
        dc.realmSet$fileName(dc.realmGet$fileDir() + "/" + FileUtils.getEcgFileNameWithSuffix(uid, createdAt, type));
        StringBuilder ecg = new StringBuilder();
        // Writes 30 * 250 = 7500 lines. The first 4 lines of every 200-line period take the higher
        // value, giving 37 full periods plus half of one.
        for (int i = 0; i < 30 * 250; i++) {
            ecg.append(i % 200 < 4 ? 9593 : 8518).append('\n');
        }
        write(FileUtils.getAppRootPath() + "/" + dc.realmGet$fileName(), ecg.toString());
        // The accelerometer text is written where getAccZipPath would put the zip, by swapping the
        // "-acc.zip" ending for "-acc.txt".
        write(FileUtils.getAccZipPath(uid, dc).replace("-acc.zip", "-acc.txt"), "1,2,3\n");
        RealmManager.getRealm().executeTransaction(realm -> realm.copyToRealm(dc));
        return dc;
    }

    public static void write(String path, String text) throws IOException {
        // Creates any missing parent directories, because FileWriter fails when the directory does
        // not exist; the path must therefore include a parent directory.
        new File(path).getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(path)) {
            out.write(text);
        }
    }

    /** The profile that the app keeps after a login (the upload's analysis reads it). */
    private void keepProfile() {
        UserProfile profile = new UserProfile();
        profile.setUserId(uid);
        profile.setBirthday("1990-01");
        profile.setHeight(170f);
        profile.setWeight(60f);
        new UserProfilePrefs().setProfile(profile);
    }

    /** Runs the upload of unsynced recordings on its thread, as the sensor task manager posts it. */
    private void runUploadTask() {
        // The latch is posted after the task on the same handler, and a handler runs its posts in
        // order. Once the latch reaches zero, UploadDataTask.run has therefore returned.
        CountDownLatch ran = new CountDownLatch(1);
        UploadDataTask.getHandler().post(new UploadDataTask());
        UploadDataTask.getHandler().post(ran::countDown);
        idleUntil(() -> ran.getCount() == 0);
    }

    private List<ECGHealthMetaData> serverHistory() throws Exception {
        // DETAIL entries for the whole window from T - 1000 to T + 1000, which covers every
        // recording these tests create.
        return offMain(() -> EcgWebApi.queryEcgHealthData(uid, T - 1000, T + 1000, "DETAIL", null, null)).getItems();
    }

    @Test
    public void savesAndLoadsTheUserProfile() {
        UserProfile profile = new UserProfile();
        profile.setUserId(uid);
        profile.setNickName("Ann");
        profile.setHeight(170f);
        assertEquals(Resource.Status.SUCCESS, await(new UserProfileVM().saveProfile(profile), ApiJobsTest::done).status);

        // Fresh view models are used, so the profile comes back through fetchProfile rather than
        // from the saving instance; the wait is for SUCCESS only.
        Resource<UserProfile> loaded = await(new UserProfileVM().fetchProfile(2), r -> r.status == Resource.Status.SUCCESS);
        assertEquals("Ann", loaded.data.getNickName());
        assertEquals(170f, loaded.data.getHeight(), 0);
    }

    @Test
    public void savesAndLoadsUnitsAndDeviceSettings() {
        UserSettingVM settings = new UserSettingVM();
        DeviceSettings device = new DeviceSettings();
        // A raw JSON string; the later assertEquals compares it as text, so it must come back
        // character for character.
        device.sleepSilent = "{\"enable\":true,\"startH\":22}";
        assertEquals(Resource.Status.SUCCESS, await(settings.saveDeviceSettings(device), ApiJobsTest::done).status);
        // The second argument of Unit is what getWeightUnit returns, which is the 2 asserted after
        // the reload.
        assertEquals(Resource.Status.SUCCESS, await(settings.saveUnit(new Unit(1, 2, 1), true), ApiJobsTest::done).status);

        // another phone: nothing stored locally
        new UserSettingPrefs().setSetting(UserSetting.createNew());
        // The extra null checks keep the wait going past a SUCCESS whose setting lacks the unit or
        // device settings, such as the emptied setting just stored.
        Resource<UserSetting> loaded = await(new UserSettingVM().fetchUserSetting(), r -> r.status == Resource.Status.SUCCESS
                && r.data.getUnit() != null && r.data.getDeviceSettings() != null);
        assertEquals(device.sleepSilent, loaded.data.getDeviceSettings().sleepSilent);
        assertEquals(2, loaded.data.getUnit().getWeightUnit());
    }

    @Test
    public void uploadsAnEcgRecording() throws Exception {
        // The profile is stored before the upload runs because the upload's analysis reads it.
        keepProfile();
        DataCollection dc = record(uid, T, "HEART", 0);
        runUploadTask();
        assertTrue(dc.realmGet$isSynced());

        List<ECGHealthMetaData> history = serverHistory();
        assertEquals(1, history.size());
        assertEquals(30, history.get(0).getMeasureSeconds());
        File zip = new File(context.getCacheDir(), "raw.zip");
        offMain(() -> {
            FileWebApi.downloadFile(history.get(0).getRawDataURI(), zip);
            return null;
        });
        try (ZipFile raw = new ZipFile(zip)) {
            // Inside the downloaded archive, the ECG file is found under its bare file name,
            // without the directory it had locally.
            assertTrue(raw.getEntry(FileUtils.getEcgFileNameWithSuffix(uid, T, "HEART")) != null);
        }
    }

    @Test
    public void theBackgroundQueueUploadsAUnit() throws Exception {
        // The task type is registered before its task is queued, and drainTasks then runs the
        // queue.
        BgTaskManager.getInstance().registerTasks(new UnitUploadTask());
        BgTaskManager.getInstance().addTask(1, null, GsonHelper.getInstance().getGson().toJson(new Unit(1, 2, 1)));
        BgTaskManager.getInstance().drainTasks();
        // Waits until the queue table is empty, meaning the queued unit task has been run and
        // removed.
        idleUntil(() -> RealmManager.getRealm().where(BgTaskInfo.class).findAll().isEmpty());

        String unit = offMain(() -> UserWebApi.getSingleSetting(uid, UserSetting.ITEM_UNIT));
        assertEquals(2, GsonHelper.getInstance().getGson().fromJson(unit, Unit.class).getWeightUnit());
    }

    @Test
    public void fetchesTheHistoryIntoLocalStorageAndListsIt() throws Exception {
        keepProfile();
        // One wrist recording and two chest recordings. Both chest recordings have groupId T +
        // 100, so they share one group.
        record(uid, T, "HEART", 0);
        record(uid, T + 100, "CHEST_HEART", T + 100);
        record(uid, T + 200, "CHEST_HEART_SUBTYPE", T + 100);
        runUploadTask();
        // another phone: nothing stored locally
        RealmManager.getRealm().executeTransaction(realm -> realm.where(DataCollection.class).findAll().deleteAllFromRealm());

        Resource<List<EcgHistoryDataVM>> listed = await(new EcgHistoryViewModel().retrieve(T - 1000, T + 1000, 2),
                r -> r.status == Resource.Status.SUCCESS && !r.data.isEmpty());
        // the day's label, the wrist recording, the chest group
        assertEquals(3, listed.data.size());
        assertEquals("HEART", listed.data.get(1).measureType);
        assertEquals("CHEST_HEART", listed.data.get(2).measureType);
        // All three records come back into the local store as synced, although the list shows the
        // two chest recordings as a single group entry.
        assertEquals(3, RealmManager.getRealm().where(DataCollection.class).equalTo("isSynced", true).findAll().size());

        List<ECGHealthMetaData> items = offMain(() -> new EcgRepository()
                .queryEcgHealthData(uid, "DETAIL", String.valueOf(T + 100), "CHEST_HEART_SUBTYPE").blockingFirst());
        assertEquals(1, items.size());
        assertEquals(T + 200, items.get(0).getGeneratedTime());
    }

    @Test
    public void deletesOneRecordAndMarksAnotherInvalid() throws Exception {
        keepProfile();
        record(uid, T, "HEART", 0);
        record(uid, T + 100, "HEART", 0);
        runUploadTask();

        // deleteRecord finds the record by type and creation time and answers with a Single of
        // success; updateToInvalid takes the creation time only.
        assertTrue(await(new EcgHistoryViewModel().deleteRecord("HEART", T)));
        assertTrue(offMain(() -> new EcgRepository().updateToInvalid(T + 100).blockingFirst()));

        // Neither the deleted record nor the one marked invalid is listed by the server any
        // longer, and both are gone from the local store.
        assertTrue(serverHistory().isEmpty());
        assertTrue(RealmManager.getRealm().where(DataCollection.class).findAll().isEmpty());
    }

    @Test
    public void queriesBindsAndUnbindsABand() throws Exception {
        // Before any binding, the MAC is free, so the query answers Success.
        assertEquals(BindStatus.Success, offMain(() -> BindDeviceWebApi.queryBindStatus(MAC, null)));
        // The auth key is set before binding because it reaches the server inside the device's
        // additional info, read back below as auth_key.
        Keeper2.setAuthKey("key-1");
        assertEquals(BindStatus.Success, offMain(() -> BindDeviceWebApi.bindDevice(MAC, "D1")));
        // A second MAC is refused with AlreadyBind once the account has a band.
        assertEquals(BindStatus.AlreadyBind, offMain(() -> BindDeviceWebApi.queryBindStatus("C8:0F:10:00:00:02", null)));

        // read at login
        BindingDevice device = offMain(() -> UserWebApi.getBindingDevices(uid)).getItems().get(0);
        assertEquals(MAC, device.getMacAddress());
        assertEquals(DeviceType.MILI.getCode(), device.getDeviceType());
        assertEquals("key-1", new JSONObject(device.getAdditionalInfo()).getString("auth_key"));

        // unbindDevice takes no arguments, so the main device id and bound MAC it works on must be
        // in Keeper2 first.
        Keeper2.setMainDeviceId("D1");
        Keeper2.setBoundDevices(MAC);
        assertTrue(offMain(BindDeviceWebApi::unbindDevice));
        assertTrue(offMain(() -> UserWebApi.getBindingDevices(uid)).getItems().isEmpty());
    }

    @Test
    public void checksAppAndFirmwareUpgradesAndDownloadsTheFirmware() throws Exception {
        api.publishApp(10000400, "1.0.4", "Fixes", false, new byte[]{1, 2, 3});
        UpgradeAppItem app = offMain(UpgradeAppWebApi::checkUpgrade);
        assertEquals(2, app.getForceUpgrade());
        assertEquals("1.0.4", app.getVersionName());

        // The firmware is published for the product version that DeviceManager reports, which is
        // the version getFwItems asks about.
        int product = DeviceManager.getInstance().getPnpInfo().getProductVersion();
        api.publishFirmware(product, "10000300", DeviceSource.MILI_PAMB.getValue(), "1.2.0", "New",
                "firmware image".getBytes(StandardCharsets.UTF_8));
        UpgradeFwItem fw = offMain(UpgradeFwWebApi::getFwItems).get(0);
        assertEquals("1.2.0", fw.getFirmwareVersion());
        File file = new File(context.getFilesDir(), "PAMB.data");
        offMain(() -> {
            FileWebApi.downloadFile(fw.getFileUrl(), file);
            return null;
        });
        // ApkUpgradeUtils.checkFwUpgrade's check
        assertEquals(fw.getMd5Content(), Md5Helper.hashFile(file));
    }

    @Test
    public void uploadsActivityDataAndKeepsTheLastPhoneAndLegalVersions() throws Exception {
        Keeper2.setAuthKey("key-1");
        // The band is bound first; the sport upload for device D1 then sets that device's
        // lastDataSyncTime, read back in milliseconds.
        offMain(() -> BindDeviceWebApi.bindDevice(MAC, "D1"));
        SportData sport = new SportData();
        sport.setDeviceId("D1");
        sport.setLastSyncTime(T * 1000);
        SportMetaData day = new SportMetaData();
        day.setDate("2023-11-14");
        sport.setMetadata(Collections.singletonList(day));
        assertTrue(offMain(() -> SportWebApi.createSportData(uid, DeviceType.MILI.getCode(), sport)));
        assertEquals(T * 1000, offMain(() -> UserWebApi.getBindingDevices(uid)).getItems().get(0).getLastDataSyncTime());

        // No last phone is recorded before any setting is saved, so the answer is null.
        assertNull(offMain(() -> UserWebApi.getLastLogOnPhone(uid)));
        offMain(() -> UserWebApi.saveSettings(uid, GsonHelper.getInstance().createJsonObject(UserSetting.ITEM_LAST_LOG_ON_PHONE, "phone-A")));
        assertEquals("phone-A", offMain(() -> UserWebApi.getLastLogOnPhone(uid)));

        api.publishPost(3, "privacy", "Privacy", "<p>1</p>");
        api.publishPost(3, "privacy", "Privacy", "<p>2</p>");
        api.publishPost(4, "agreement", "Terms", "<p>1</p>");
        // Two privacy posts raise privacy to version 2, while the agreement has one post. With
        // both versions given as 1, only privacy is listed as newer.
        List<UrlVersion> newer = offMain(() -> UserWebApi.getUrlVersions(1, 1));
        assertEquals(1, newer.size());
        assertEquals("privacy", newer.get(0).metaValue);
        assertEquals(2, newer.get(0).version);
        UserSettingRepository repository = new UserSettingRepository();
        // saveVersion stores the accepted version; getVersion reads it back through the same
        // repository.
        offMain(() -> repository.saveVersion("privacy", 2).blockingFirst());
        assertEquals(2, (int) offMain(() -> repository.getVersion("privacy").blockingFirst()));
    }

    /** Receives the app's token events. */
    public static class TokenEvents {
        final List<TokenEvent> received = new ArrayList<>();

        @Subscribe
        public void onEvent(TokenEvent event) {
            received.add(event);
        }
    }

    @Test
    public void aTokenThatTheServerRefusesRaisesATokenEvent() throws Exception {
        // the session is ended on the account server (as by a logout elsewhere)
        HttpURLConnection logout = (HttpURLConnection) new URL(accounts.getBaseUrl() + "v1/client/logout?login_token=" + loginToken).openConnection();
        logout.setRequestMethod("POST");
        assertEquals(200, logout.getResponseCode());
        TokenEvents events = new TokenEvents();
        EventBus.getDefault().register(events);
        try {
            assertNull(offMain(() -> UserWebApi.getUserProfile(uid)));
        } finally {
            EventBus.getDefault().unregister(events);
        }
        // Only the first event is checked, and it must carry the authentication-failure type.
        assertEquals("broadcast_auth_failed", events.received.get(0).getType());
    }

    @Test
    public void withoutNetworkARecordingStaysLocal() throws Exception {
        keepProfile();
        DataCollection dc = record(uid, T, "HEART", 0);
        // With no active network, the upload task leaves the record unsynced and the server
        // receives nothing.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runUploadTask();
        assertFalse(dc.realmGet$isSynced());
        assertTrue(serverHistory().isEmpty());
    }

    @Test
    public void aProfileThatTheServerRefusesIsReportedAsAnError() {
        UserProfile noUserId = new UserProfile();
        // A profile without a user id is refused by the server, and saveProfile reports this as an
        // ERROR resource.
        assertEquals(Resource.Status.ERROR, await(new UserProfileVM().saveProfile(noUserId), ApiJobsTest::done).status);
    }

    @Test
    public void anEmptyHistoryListsNothing() {
        // from the server only: the list comes once its answer is stored
        Resource<List<EcgHistoryDataVM>> listed = await(new EcgHistoryViewModel().retrieve(T - 1000, T + 1000, 2),
                r -> r.status == Resource.Status.SUCCESS);
        // When the server has no recordings, the list is empty once its answer is stored, and the
        // status is still SUCCESS.
        assertTrue(listed.data.isEmpty());
    }
}
