/*
 * Runs the account jobs end to end under Robolectric, against local hosts that TestHosts starts
 * before each test and stops after it. The jobs covered are the terms screen, login by phone or
 * e-mail, registration, password reset, a stored session and the first-run profile. Each test
 * first seeds the AccountServer. It then steps the app through AppDriver (launch, run, click,
 * type, back, waitForScreen, waitFor) and checks the screens reached, the values Keeper2 keeps and
 * what the server holds. openLogin and enterPhoneCode share the common screen steps. storeSession
 * instead signs in through the passport AccountManager and writes a finished profile, so that a
 * launch needs no typing.
 */
package com.normezo.mdmedical.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.normezo.mdmedical.AppConfig;
import com.normezo.mdmedical.AppDriver;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.TestHosts;
import com.normezo.mdmedical.models.UrlVersion;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.viewmodel2.UserSettingRepository;
import com.normezo.mdmedical.utils.ProfileDefaults;
import com.normezo.mdmedical.utils.UserProfileManager;
import com.normezo.passport.AccountManager;
import com.normezo.passport.PassportTestSupport;
import com.normezo.passport.entity.LoginToken;
import com.google.gson.Gson;
import com.normezo.mdmedical.ui.login.AreaCodeActivity;
import com.normezo.mdmedical.ui.login.LoginActivity;
import com.normezo.mdmedical.ui.login.RegActivity;
import com.normezo.mdmedical.ui.login.ResetPwdActivity;
import com.normezo.mdmedical.ui.web.WebActivity;
import com.normezo.mdmedical.ui.web.WebItem;
import com.normezo.mdmedical.web.UserWebApi;
import com.normezo.mdmedical.web.model.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.host.AccountServer;

/**
 * The start-up, terms, account and first-run jobs, driven from the app's start as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Seeded with accounts before the app is launched; tests also read from it the SMS or mail
     * codes the app asked the server to send.
     */
    private AccountServer accounts;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // The hosts come up before the driver is built, and tearDown stops them, so each test
        // starts with the accounts it adds itself.
        accounts = TestHosts.start();
        app = new AppDriver(null);
    }

    @After
    public void tearDown() {
        TestHosts.stop();
    }

    /** From the start to the login screen, through the terms on a first open. */
    private LoginActivity openLogin() throws Exception {
        // The launch is followed by 2500 of run time so the start screen can hand over; the terms
        // screen only comes up on a first open, so agreeing is conditional here.
        app.launch();
        app.run(2500);
        if (app.current() instanceof AgreementActivity) {
            app.click(R.id.btn_agree);
        }
        return app.waitForScreen(LoginActivity.class);
    }

    @Test
    public void firstOpenShowsTermsThenLoginAndLaterOpensGoStraightToLogin() throws Exception {
        app.launch();
        app.run(2500);
        AgreementActivity terms = app.waitForScreen(AgreementActivity.class);
        String page = shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl();
        String asset = new String(Files.readAllBytes(Paths.get("src/main/assets/welcome.txt")), "UTF-8");
        assertEquals(asset, new String(Files.readAllBytes(Paths.get(page.substring("file://".length()))), "UTF-8"));

        // the agreement link in the welcome text opens the server's page
        TextView content = terms.findViewById(R.id.tv_welcome_content);
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
        // The first clickable span in the welcome text must open the web screen, carrying the page
        // in the WEB_ITEM extra.
        WebActivity web = app.waitForScreen(WebActivity.class);
        WebItem item = web.getIntent().getParcelableExtra("WEB_ITEM");
        // The agreement link is built on the configured base host and ends with the agreement meta
        // value; the URL is the failure message.
        assertTrue(item.url, item.url.startsWith(AppConfig.getInstance().getBaseHost())
                && item.url.endsWith("meta_value=agreement"));
        app.back();
        // The second link, under tv_agree, must open the privacy page in the same way.
        app.click(R.id.tv_agree);
        item = app.waitForScreen(WebActivity.class).getIntent().getParcelableExtra("WEB_ITEM");
        assertTrue(item.url, item.url.endsWith("meta_value=privacy"));
        app.back();

        // Agreeing clears the first-open flag in Keeper2 before the login screen shows.
        app.click(R.id.btn_agree);
        app.waitForScreen(LoginActivity.class);
        assertFalse(Keeper2.isFirstOpen());

        // A second driver launches again over the same kept state, so this time no terms screen
        // comes between the start and login.
        AppDriver later = new AppDriver(null);
        later.launch();
        later.run(2500);
        assertEquals(LoginActivity.class, later.current().getClass());
    }

    @Test
    public void loginByPhoneWithAreaCodeOpensFirstRunProfileAndWrongPasswordIsTold() throws Exception {
        // The account is stored with the +86 prefix, while the user types only the national number
        // and picks the country separately.
        accounts.addAccount("+8613800000001", "Secret123", true);
        LoginActivity login = openLogin();
        app.type(R.id.user_name, "13800000001");
        // The login button stays disabled until both the name and the password are filled.
        assertFalse("login needs both fields", login.findViewById(R.id.login).isEnabled());

        app.click(R.id.tv_country);
        app.waitForScreen(AreaCodeActivity.class);
        app.clickText("China");
        app.waitForScreen(LoginActivity.class);
        // The picked country shows as its name and code together.
        assertEquals("China +86", ((TextView) login.findViewById(R.id.tv_country)).getText().toString());

        app.type(R.id.password, "wrong-one1");
        app.click(R.id.login);
        String wrong = login.getString(R.string.phone_or_pwd_error);
        // The wrong password ends in a toast with the phone-or-password error text, and the screen
        // stays on login.
        app.waitFor("the wrong password message", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));

        app.type(R.id.password, "Secret123");
        // Time runs on between the failed tap and the next one, the same 2100 gap used before the
        // repeat login in the profile test.
        app.run(2100);
        app.click(R.id.login);
        app.waitForScreen(NewUserActivity.class);
        // The area is kept as the country code CN and the login name without the prefix, as it was
        // typed.
        assertEquals("CN", Keeper2.getLastSelectArea());
        assertEquals("13800000001", Keeper2.getUserLoginName());
    }

    @Test
    public void firstRunProfileIsSavedThenSkipLeadsToMainScreenAndLogoutBackToLogin() throws Exception {
        accounts.addAccount("ann@example.com", "Secret123", true);
        openLogin();
        app.type(R.id.user_name, "ann@example.com");
        app.type(R.id.password, "Secret123");
        app.click(R.id.login);
        NewUserActivity newUser = app.waitForScreen(NewUserActivity.class);
        // Taps wait until the screen's private profile field is set, so they don't reach a screen
        // whose profile hasn't loaded.
        app.waitFor("the profile loaded", () -> ReflectionHelpers.getField(newUser, "profile") != null);
        // Gender and birthday are confirmed in their pickers, while height and weight are left
        // with back; the check below still needs both above zero.
        app.click(R.id.item_gender);
        app.click(R.id.confirm);
        app.click(R.id.item_birthday);
        app.click(R.id.iv_confirm);
        app.click(R.id.item_height);
        app.back();
        app.click(R.id.item_weight);
        app.back();
        app.click(R.id.btn_finish);
        app.waitForScreen(BindGuideActivity.class);
        // The profile is read back from the server off the main thread, through the driver's
        // background call.
        UserProfile saved = app.background(() -> UserWebApi.getUserProfile(Keeper2.getUserId()));
        assertTrue(saved.getHeight() > 0 && saved.getWeight() > 0 && saved.getBirthday() != null);

        // Skipping the band binding leads on, with the notice first for this new user.
        app.click(R.id.btn_skip);
        // a new user reads the notice over the main screen first
        app.waitForScreen(NoticeActivity.class);
        app.click(R.id.btn_agree);
        app.waitForScreen(ECGMeasureActivity.class);
        // Logout asks for confirmation before the login screen returns.
        app.click(R.id.menu_logout);
        app.click(R.id.btn_positive);
        app.waitForScreen(LoginActivity.class);

        // the profile is complete now: the next login goes straight to the main screen
        app.type(R.id.password, "Secret123");
        // The user name stays filled after logout, so only the password is typed again.
        app.run(2100);
        app.click(R.id.login);
        app.waitForScreen(ECGMeasureActivity.class);
    }

    @Test
    public void storedSessionLogsInByItselfAndARefusedTokenBringsLoginBack() throws Exception {
        // A session and profile are stored first, then the hosts are told to refuse tokens, so the
        // automatic login succeeds locally but its server calls fail.
        storeSession();
        TestHosts.refuseTokens();

        app.launch();
        app.run(2500);
        LoginActivity login = app.waitForScreen(LoginActivity.class);
        // the stored session reached the main screen with nothing typed, whose server calls were
        // refused: the login screen is back, without logging in by itself again
        assertTrue(app.opened.toString(), app.opened.contains(ECGMeasureActivity.class));
        // The login screen is reopened with param_type set to the auth-failed broadcast name.
        assertEquals("broadcast_auth_failed", login.getIntent().getStringExtra("param_type"));
        // Another 3000 of run time must leave the app on login, which shows it doesn't sign in
        // again by itself.
        app.run(3000);
        assertEquals(LoginActivity.class, app.current().getClass());
    }

    /** On the register or reset screen: a Chinese number, and the SMS code it gets, up to the password step. */
    private void enterPhoneCode(Class<? extends Activity> screen, String phone) {
        // The screen is switched to the phone form, and China is picked, so the number is sent
        // with +86.
        app.click(R.id.switch_phone);
        app.click(R.id.rl_country);
        app.waitForScreen(AreaCodeActivity.class);
        app.clickText("China");
        app.waitForScreen(screen);
        app.type(R.id.et_phone, phone);
        app.click(R.id.next);
        // The server must hold a code for the prefixed number before the code step is filled.
        app.waitFor("the SMS code", () -> accounts.lastCode("+86" + phone) != null);
        // The hidden code field only exists once the screen has moved to its code step.
        app.waitFor("the code step", () -> app.current().findViewById(R.id.et_hidden) != null);
        app.type(R.id.et_hidden, accounts.lastCode("+86" + phone));
        // The code is typed into the hidden field, and the password step's submit view then
        // appears.
        app.waitFor("the password step", () -> app.current().findViewById(R.id.tv_submit) != null);
    }

    @Test
    public void registerByPhoneWithTheSmsCode() throws Exception {
        openLogin();
        // The registration screen is reached through the login screen's Register text.
        app.clickText("Register");
        app.waitForScreen(RegActivity.class);
        enterPhoneCode(RegActivity.class, "13900000002");
        app.type(R.id.password, "Secret123");
        app.click(R.id.tv_submit);
        // registered and signed in: the first-run profile comes next
        app.waitForScreen(NewUserActivity.class);
        // After registering, the user is signed in, and the login name is kept without the +86
        // prefix.
        assertEquals("13900000002", Keeper2.getUserLoginName());
    }

    @Test
    public void resetPasswordByPhoneCodeThenLogInWithTheNewOne() throws Exception {
        // The account holds the old password; after the reset only the new one is used.
        accounts.addAccount("+8613700000003", "OldSecret1", true);
        LoginActivity login = openLogin();
        app.clickText("Forgot password");
        app.waitForScreen(ResetPwdActivity.class);
        enterPhoneCode(ResetPwdActivity.class, "13700000003");
        app.type(R.id.password, "NewSecret2");
        app.click(R.id.tv_submit);
        app.waitForScreen(LoginActivity.class);
        // Back on login after the reset, a note about the new password is shown.
        assertTrue(login.findViewById(R.id.tv_new_pwd).isShown());

        // The country is picked again, so the typed national number logs in as +86.
        app.click(R.id.tv_country);
        app.waitForScreen(AreaCodeActivity.class);
        app.clickText("China");
        app.waitForScreen(LoginActivity.class);
        app.type(R.id.user_name, "13700000003");
        app.type(R.id.password, "NewSecret2");
        app.click(R.id.login);
        app.waitForScreen(NewUserActivity.class);
    }

    @Test
    public void thirdPartyLoginButtonsReachTheirSdks() throws Exception {
        openLogin();
        // The third-party button's SDK grants a code at once in these tests, and that code signs
        // the user in without typing.
        app.click(R.id.iv_xiaomi);
        // the Xiaomi stand-in grants a code at once, which signs in through v2/client/login
        app.waitForScreen(NewUserActivity.class);
        // Keeper2 records which third party signed in last.
        assertEquals("xiaomi", Keeper2.getLastLoginThirdParty());
    }

    @Test
    public void registerByEmailWithTheActivationMail() throws Exception {
        openLogin();
        app.clickText("Register");
        app.waitForScreen(RegActivity.class);
        app.type(R.id.et_email, "cat@example.com");
        app.click(R.id.next_email);
        // Submitting an e-mail skips the code step and goes straight to the password step.
        app.waitFor("the password step", () -> app.current().findViewById(R.id.tv_submit) != null);
        app.type(R.id.password, "Secret123");
        app.click(R.id.tv_submit);
        app.waitFor("the activation step", () -> app.current().findViewById(R.id.tv_done) != null);
        // the user follows the link in the mail, then taps done
        accounts.confirm("cat@example.com");
        app.click(R.id.tv_done);
        app.waitForScreen(NewUserActivity.class);
        assertEquals("cat@example.com", Keeper2.getUserLoginName());
    }

    /** A user who logged in before, with a complete profile, as the app keeps them. */
    private void storeSession() {
        accounts.addAccount("bob@example.com", "Secret123", true);
        // The passport AccountManager is used directly, with no screens, to get a real token from
        // the local host.
        AccountManager accountManager = AccountManager.getDefault(RuntimeEnvironment.getApplication());
        PassportTestSupport.Result<LoginToken> session = new PassportTestSupport.Result<>();
        // The result object receives the callback; await blocks until it arrives.
        accountManager.login("bob@example.com", "Secret123", "US", session);
        session.await();
        // The signed-in uid becomes the app's current user, so kept data belongs to this account.
        UserProfileManager.getInstance().setUserId(accountManager.getCurrentUid());
        // The default profile is filled with gender, birthday, height and weight, and kept as
        // JSON, which makes it a complete profile.
        UserProfile profile = ProfileDefaults.createDefaultProfile();
        profile.setGender(1);
        profile.setBirthday("1980-01");
        profile.setHeight(180f);
        profile.setWeight(75f);
        Keeper2.setUserProfile(new Gson().toJson(profile));
        // The first-open flag is cleared, so no terms screen comes up at launch.
        Keeper2.setFirstOpen(false);
    }

    @Test
    public void updatedTermsAreShownAtStartAndTheAcceptedVersionsKeptUnderTheirOwnKeys() throws Exception {
        storeSession();
        // Locally accepted versions are stored as 2 for privacy and 5 for agreement, each under
        // its own meta value, before launch.
        for (String kind : new String[] {"privacy", "agreement"}) {
            UrlVersion version = new UrlVersion();
            version.metaValue = kind;
            version.version = kind.equals("privacy") ? 2 : 5;
            Keeper2.saveUrlVersion(version);
        }
        app.launch();
        app.run(2500);
        app.waitForScreen(AgreementActivity.class);
        app.click(R.id.btn_agree);
        UserSettingRepository settings = new UserSettingRepository();
        // The server's agreement version is polled until it reads 5; checked exceptions from the
        // lambda are rethrown as AssertionError.
        app.waitFor("the accepted versions on the server", () -> {
            try {
                return app.background(() -> settings.getVersion("agreement").blockingFirst()) == 5;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Privacy must read 2, which shows the two kinds weren't written under one key.
        assertEquals(2, (int) app.background(() -> settings.getVersion("privacy").blockingFirst()));
    }

    @Test
    public void resetPasswordByEmailSendsTheMailAndLeadsBackToLogin() throws Exception {
        accounts.addAccount("dan@example.com", "OldSecret1", true);
        openLogin();
        app.clickText("Forgot password");
        app.waitForScreen(ResetPwdActivity.class);
        app.type(R.id.et_email, "dan@example.com");
        app.click(R.id.next_email);
        app.waitFor("the mail-sent step", () -> app.current().findViewById(R.id.tv_cancel) != null);
        // The server must hold a code sent to that mail address once the mail-sent step shows.
        assertTrue(accounts.lastCode("dan@example.com") != null);
        app.click(R.id.tv_cancel);
        app.waitForScreen(LoginActivity.class);
    }
}
