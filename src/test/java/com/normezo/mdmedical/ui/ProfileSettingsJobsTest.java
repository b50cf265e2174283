/*
 * Robolectric tests that start the app through AppDriver and drive the drawer's screens: the
 * profile with its pickers and avatar cropper, the app settings with language, units and storage,
 * version, privacy, notice, about and help, and older screens reached only by explicit intents.
 * setUp first unregisters, by reflection on EventBus's private subscriber map, every Activity
 * still subscribed from earlier tests, then starts the test hosts and a new driver. openMainScreen
 * adds the account and walks from the start to the main screen. Some tests put DataCollection rows
 * into Realm and files under FileUtils.getAppRootPath so that the screens have a recording or
 * storage to show. Server-side results are checked with UserWebApi calls made through
 * app.background.
 */
package com.normezo.mdmedical.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ImageView;

import com.normezo.health.realtimechart.chart.EcgChart;
import com.normezo.mdmedical.AppConfig;
import com.normezo.mdmedical.AppDriver;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.customization.view.loopview.LoopView;
import com.normezo.mdmedical.TestHosts;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.models.UserInfo;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.mdmedical.ui.login.LoginActivity;
import com.normezo.mdmedical.ui.setting.SettingActivity;
import com.normezo.mdmedical.ui.web.WebActivity;
import com.normezo.mdmedical.ui.web.WebItem;
import com.normezo.mdmedical.web.UserWebApi;
import com.normezo.mdmedical.web.model.UserProfile;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.nio.file.Files;
import java.util.Locale;

import stubs.host.AccountServer;

/**
 * The profile, app settings and the other screens of the drawer, driven from the app's start as
 * a user would (the old screens that nothing starts by an explicit intent).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsJobsTest {
    /**
     * Kept as a field because the account is added in openMainScreen, after setUp has started the
     * hosts.
     */
    private AccountServer accounts;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // screens of earlier tests, never destroyed, would take the app's events too
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        // The map's keys are copied into a list first, because unregister removes entries from
        // that same map, and removing them while iterating the live key set would throw.
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
            // Only Activities are unregistered; any other subscriber stays registered.
            if (subscriber instanceof Activity) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
        accounts = TestHosts.start();
        app = new AppDriver(null);
    }

    @After
    public void tearDown() {
        TestHosts.stop();
    }

    /** From the start through the terms, the login and the first-run profile to the main screen. */
    private void openMainScreen() throws Exception {
        accounts.addAccount("ann@example.com", "Secret123", true);
        app.openMainScreen("ann@example.com", "Secret123");
    }

    @Test
    public void profileEditedWithPickersAndCroppedAvatarIsSavedOnBack() throws Exception {
        openMainScreen();
        app.click(R.id.menu_user);
        PersonalInfoActivity screen = app.waitForScreen(PersonalInfoActivity.class);
        EditText nickname = screen.findViewById(R.id.et_nickname);
        // Waits for the nickname field to fill, that is, for the profile to be loaded, before
        // anything is edited.
        app.waitFor("the profile", () -> nickname.length() > 0);
        // The gender and birthday pickers are opened and confirmed with the values they already
        // show.
        app.click(R.id.item_gender);
        app.click(R.id.confirm);
        app.click(R.id.item_birthday);
        app.click(R.id.iv_confirm);
        // the account is in the United States: the first-run profile kept 172 cm, shown in ft/in
        TextView height = screen.findViewById(R.id.text_height);
        // 172 cm is 172 / 2.54, about 67.7 in, which is 5 ft and about 7.7 in, expected here as 5
        // and 8.
        assertEquals(screen.getString(R.string.profile_height_text_ft_in, "5", "8"), height.getText().toString());
        app.click(R.id.item_height);
        LoopView feet = (LoopView) app.find(R.id.loop_view_ft);
        // Picker positions count from the range's first value: if feet start at 4, position 2
        // selects 6. Inch position 1 and back then make the height read 6 ft 1 in.
        feet.setCurrentPosition(6 - Integer.parseInt(feet.getRange().first));
        ((LoopView) app.find(R.id.loop_view_in)).setCurrentPosition(1);
        app.back();
        assertEquals(screen.getString(R.string.profile_height_text_ft_in, "6", "1"), height.getText().toString());
        app.click(R.id.item_weight);
        // Metric weight is chosen here; the unit setting read back after saving is expected to
        // contain "weight":0.
        app.click(R.id.tv_metric);
        app.back();

        // the avatar: a picture picked from the gallery, cropped and uploaded
        app.click(R.id.item_avatar);
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        File picture = new File(screen.getCacheDir(), "picked.png");
        // A 200 by 200 red PNG is written to the cache directory, and its file URI is returned as
        // the picked picture.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        app.waitFor("the cropper", () -> app.texts().contains(screen.getString(R.string.profile_fragment_cropper_image_title)));
        ViewGroup cropper = (ViewGroup) app.find(R.id.profile_cropper_image_view);
        // The cropper's first child gets its drawable only once the picture has loaded; run(500)
        // then lets it settle before next is pressed.
        app.waitFor("the picture in the cropper", () -> ((ImageView) cropper.getChildAt(0)).getDrawable() != null);
        app.run(500);
        app.clickText(screen.getString(R.string.next));
        // The upload shows a dialog; the avatar counts as uploaded once the latest dialog is no
        // longer showing.
        app.waitFor("the avatar uploaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        app.type(R.id.et_nickname, "Annie");

        // Leaving the screen saves the profile; the server must then hold the nickname "Annie" and
        // an icon URL, and metric weight in the unit setting.
        app.back();
        app.waitForScreen(ECGMeasureActivity.class);
        UserProfile saved = app.background(() -> UserWebApi.getUserProfile(Keeper2.getUserId()));
        assertEquals("Annie", saved.getNickName());
        assertTrue(saved.getIconUrl(), saved.getIconUrl() != null);
        String unit = app.background(() -> UserWebApi.getSingleSetting(Keeper2.getUserId(), "normezo.amazfit.mdmedical.user.unit"));
        assertTrue(unit, unit.contains("\"weight\":0"));
    }

    @Test
    public void versionNoticeAboutHelpAndFilterSettingsScreens() throws Exception {
        openMainScreen();
        app.click(R.id.menu_about);
        VersionActivity version = app.waitForScreen(VersionActivity.class);
        TextView number = version.findViewById(R.id.tv_version);
        assertEquals(version.getString(R.string.version_number, "1.0.0"), number.getText().toString());
        // A long press adds the user id to the version text; it must end with "User: " followed by
        // the id.
        number.performLongClick();
        assertTrue(number.getText().toString(), number.getText().toString().endsWith("User: " + Keeper2.getUserId()));
        app.click(R.id.item_privacy);
        WebItem page = app.waitForScreen(WebActivity.class).getIntent().getParcelableExtra("WEB_ITEM");
        // The privacy page is passed as the WEB_ITEM extra; its URL must start with the configured
        // base host and end with meta_value=privacy.
        assertTrue(page.url, page.url.startsWith(AppConfig.getInstance().getBaseHost()) && page.url.endsWith("meta_value=privacy"));
        app.back();
        app.waitForScreen(VersionActivity.class);
        app.back();

        // the notice, from the history's action bar
        app.click(R.id.menu_history_data);
        app.waitForScreen(EcgHistoryActivity.class);
        // The notice opens from the history screen's tv_notice; agreeing returns to the history
        // screen.
        app.click(R.id.tv_notice);
        NoticeActivity notice = app.waitForScreen(NoticeActivity.class);
        assertTrue(app.texts().contains(notice.getString(R.string.notice_item_4)));
        app.click(R.id.btn_agree);
        app.waitForScreen(EcgHistoryActivity.class);
        app.back();

        // about, help and the filter settings: nothing in the app opens them any more
        Activity main = app.waitForScreen(ECGMeasureActivity.class);
        // About and the filter settings are started by explicit intents from the main screen.
        main.startActivity(new Intent(main, AboutActivity.class));
        AboutActivity about = app.waitForScreen(AboutActivity.class);
        assertTrue(app.texts().toString(), app.texts().contains("1.0.0"));
        app.click(R.id.help);
        HelpActivity help = app.waitForScreen(HelpActivity.class);
        assertTrue(app.texts().contains(help.getString(R.string.help_9_title)));
        app.back();
        app.back();

        main.startActivity(new Intent(main, SettingActivity.class));
        SettingActivity settings = app.waitForScreen(SettingActivity.class);
        String outOfRange = settings.getString(R.string.error_filter_setting);
        // Opening the settings must not show the out-of-range filter toast.
        assertNotEquals(outOfRange, ShadowToast.getTextOfLatestToast());
        // The filter container's first child holds the seek bars, and its third child is the
        // low-frequency bar. Its listener is called directly with progress 50, from the user,
        // which stores 50 under "SettingPresenter" without the error toast.
        ViewGroup filter = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.filter)).getChildAt(0);
        SeekBar lowBar = (SeekBar) filter.getChildAt(2);
        shadowOf(lowBar).getOnSeekBarChangeListener().onProgressChanged(lowBar, 50, true);
        assertEquals(50, Keeper2.getLowFreq("SettingPresenter"));
        assertNotEquals(outOfRange, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appSettingsSwitchTheLanguageOfEveryScreenSaveUnitsAndClearStorage() throws Exception {
        openMainScreen();
        // a synced recording of 2 kB in its folder
        DataCollection record = new DataCollection();
        // createdAt 1_700_000_000 names the recording's folder, which holds a 2048-byte file. The
        // storage line is built with Formatter from 2048 and 0, the same way the screen is
        // expected to show it.
        record.realmSet$createdAt(1_700_000_000L);
        record.realmSet$userId(Keeper2.getUserId());
        record.realmSet$measureType("HEART");
        record.realmSet$isSynced(true);
        RealmManager.getRealm().executeTransaction(realm -> realm.copyToRealm(record));
        File folder = new File(FileUtils.getAppRootPath() + "/1700000000");
        folder.mkdirs();
        Files.write(new File(folder, "ecg.txt").toPath(), new byte[2048]);

        app.click(R.id.menu_setting);
        AppSettingActivity settings = app.waitForScreen(AppSettingActivity.class);
        String used = settings.getString(R.string.current_storage_use_en,
                Formatter.formatFileSize(settings, 2048), Formatter.formatFileSize(settings, 0));
        app.waitFor("the storage used", () -> app.texts().contains(used));
        app.click(R.id.tv_clear_storage);
        app.click(R.id.btn_positive);
        // Clearing the storage is confirmed and must delete the recording's folder.
        app.waitFor("the storage cleared", () -> !folder.exists());

        app.click(R.id.radio_button_kg);
        app.click(R.id.radio_button_zh);
        app.click(R.id.btn_positive);
        // run(600) gives the language change time to rebuild the open screens before they are
        // looked up again.
        app.run(600);
        // both open screens are rebuilt in Chinese
        settings = app.waitForScreen(AppSettingActivity.class);
        assertEquals(Locale.CHINA, settings.getResources().getConfiguration().getLocales().get(0));
        app.back();
        Activity main = app.waitForScreen(ECGMeasureActivity.class);
        assertEquals(Locale.CHINA, main.getResources().getConfiguration().getLocales().get(0));
        UserProfile saved = app.background(() -> UserWebApi.getUserProfile(Keeper2.getUserId()));
        // The language choice is saved to the server as "zh_CN", and the kg choice as "weight":0
        // in the unit setting.
        assertEquals("zh_CN", saved.getPreferredLanguage());
        String unit = app.background(() -> UserWebApi.getSingleSetting(Keeper2.getUserId(), "normezo.amazfit.mdmedical.user.unit"));
        assertTrue(unit, unit.contains("\"weight\":0"));
        // the rebuilt main screen shows its texts in Chinese, and in English again after switching back
        assertTrue(app.texts().toString(), app.texts().contains("全屏"));
        app.click(R.id.menu_setting);
        app.waitForScreen(AppSettingActivity.class);
        app.click(R.id.radio_button_en);
        app.click(R.id.btn_positive);
        app.run(600);
        app.waitForScreen(AppSettingActivity.class);
        app.back();
        app.waitForScreen(ECGMeasureActivity.class);
        // After switching back, "Full screen" must be shown and the Chinese label checked earlier
        // must be gone.
        assertTrue(app.texts().toString(), app.texts().contains("Full screen") && !app.texts().contains("全屏"));
    }

    @Test
    public void oldPlotScreenAndItsListsOpenByExplicitIntentAndShowTheRecording() throws Exception {
        openMainScreen();
        DataCollection record = new DataCollection();
        // The record's fileDir and fileName are relative to the app root path, where the samples
        // file is written below. Its tester "Ann Lee" is the name the list must show.
        record.realmSet$localId("record-1");
        record.realmSet$createdAt(1_700_000_000_000L);
        record.realmSet$fileDir("1700000000000");
        record.realmSet$fileName("1700000000000/ecg.txt");
        record.realmSet$tester(new UserInfo("tester-1", "Ann", "Lee", "Ann Lee", null, null, 170, 60, 0, 1980, 3));
        RealmManager.getRealm().executeTransaction(realm -> realm.copyToRealm(record));
        StringBuilder samples = new StringBuilder();
        // One sample per line: 4 of every 200 samples take 9593 and the rest 8518. Over 2500
        // samples this gives 13 short runs, starting at 0, 200, …, 2400.
        for (int i = 0; i < 2500; i++) {
            samples.append(i % 200 < 4 ? 9593 : 8518).append('\n');
        }
        new File(FileUtils.getAppRootPath() + "/1700000000000").mkdirs();
        Files.write(new File(FileUtils.getAppRootPath(), "1700000000000/ecg.txt").toPath(), samples.toString().getBytes());

        Activity main = app.current();
        main.startActivity(new Intent(main, ECGPlotActivity.class));
        app.waitForScreen(ECGPlotActivity.class);
        // The plot screen opens with its countdown at zero.
        assertEquals("00h00min00s", ((TextView) app.find(R.id.countdownTextView)).getText().toString());
        app.click(R.id.menu_history_data);
        DataCollectionListActivity list = app.waitForScreen(DataCollectionListActivity.class);
        assertTrue(app.texts().toString(), app.texts().contains("Ann Lee"));
        ExpandableListView groups = list.findViewById(R.id.listView);
        // A click on group 0 expands it; after run(100), the recording's row is the list's second
        // child.
        groups.performItemClick(groups.getChildAt(0), 0, groups.getItemIdAtPosition(0));
        app.run(100);
        // the recording's row under its group
        groups.getChildAt(1).performClick();
        HistoryDataActivity plot = app.waitForScreen(HistoryDataActivity.class);
        EcgChart chart = plot.findViewById(R.id.chart);
        // The history plot is checked to be non-empty once the samples file has been read into the
        // chart.
        app.waitFor("the recording drawn", () -> !chart.isChartEmpty());
    }
}
