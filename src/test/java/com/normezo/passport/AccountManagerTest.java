/*
 * Runs the account flows through AccountManager against a fresh account server for each test. The
 * flows are login by phone, email or third party, user-name status, registration by phone code or
 * email confirmation, password reset, token renewal and logout. Each asynchronous call reports to
 * a PassportTestSupport.Result that the test awaits, then reads its value or errorCode. Outcomes
 * are compared with the server's string codes, such as "200" for a confirmed account, "202" for an
 * unconfirmed one and "404" for an unknown name. Tokens are checked against the server with
 * isValidAppToken and in Keeper's token cache.
 */
package com.normezo.passport;

import static com.normezo.passport.PassportTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.normezo.passport.PassportTestSupport.Result;
import com.normezo.passport.entity.LoginInfo;
import com.normezo.passport.entity.LoginToken;
import com.normezo.passport.entity.SmsCode;
import com.normezo.passport.entity.TokenInfo;
import com.normezo.passport.entity.TpaConfig;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import stubs.host.AccountServer;

/**
 * The account jobs through AccountManager, as the login screens call it, against the account
 * servers' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    /**
     * The phone number includes its country code, and every call that takes a region gets "CN".
     */
    private static final String PHONE = "+8613800000001";
    private static final String EMAIL = "ann@example.com";

    private AccountServer server;
    private AccountManager accountManager;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = PassportTestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        accountManager = AccountManager.getDefault(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the callback's value, which the tests treat as the login result and use only on
     * success.
     */
    private LoginToken login(String user, String password) {
        Result<LoginToken> result = new Result<>();
        accountManager.login(user, password, "CN", result);
        return result.await().value;
    }

    private String status(String user) {
        Result<String> result = new Result<>();
        accountManager.checkUserNameStatus(user, "CN", result);
        result.await();
        // Folds success and failure into one string: a registered name comes back as its value and
        // an unknown one as its error code, for example "404".
        return result.value != null ? result.value : result.errorCode();
    }

    /** getAccessToken as the app's HTTP interceptor calls it: off the main thread. */
    private String accessTokenOffMainThread() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> token = executor.submit(() -> accountManager.getAccessToken());
        idleUntil(token::isDone);
        executor.shutdown();
        return token.get();
    }

    @Test
    public void logsInWithPhoneOrEmailAndPassword() {
        server.addAccount(PHONE, "Secret123", true);
        server.addAccount(EMAIL, "Secret456", true);

        LoginToken phone = login(PHONE, "Secret123");
        // The app token from the login is one the server accepts, and the logged-in uid becomes
        // the current one.
        assertTrue(server.isValidAppToken(phone.getTokenInfo().getAppToken()));
        assertEquals(phone.getTokenInfo().getUserId(), accountManager.getCurrentUid());

        LoginToken email = login(EMAIL, "Secret456");
        // An email and password login is reported under provider "normezo".
        assertEquals("normezo", email.getProvider());
        assertEquals(email.getTokenInfo().getUserId(), accountManager.getCurrentUid());

        Result<LoginToken> wrong = new Result<>();
        accountManager.login(EMAIL, "nope", "CN", wrong);
        // A wrong password fails with the server's 401 as error code.
        assertEquals("401", wrong.await().errorCode());
    }

    @Test
    public void checksWhetherAUserNameIsRegistered() {
        server.addAccount(PHONE, "Secret123", true);
        server.addAccount(EMAIL, "Secret456", false);

        assertEquals("200", status(PHONE));
        assertEquals("202", status(EMAIL));
        assertEquals("404", status("+8613900000000"));
        // The status check for an unknown phone number also makes the server send that number a
        // code.
        assertNotNull("an unknown phone number is sent a code", server.lastCode("+8613900000000"));
    }

    @Test
    public void registersByPhone() {
        assertEquals("404", status(PHONE));
        Result<SmsCode> verified = new Result<>();
        // Checking the status above has made the server send a code, which verfyCode exchanges
        // under purpose "register" for the code that registrations needs.
        accountManager.verfyCode(PHONE, "register", server.lastCode(PHONE), verified);
        String code = verified.await().value.getCode();

        Result<LoginInfo> registered = new Result<>();
        accountManager.registrations("", PHONE, "Secret123", code, "CN", registered);
        Result<LoginToken> signedIn = new Result<>();
        // The access value from the registration signs in at the id server under provider
        // "normezo_phone".
        accountManager.registerIdV2(context, "normezo_phone", registered.await().value.getAccess(), "CN", signedIn);

        assertEquals(signedIn.await().value.getTokenInfo().getUserId(), accountManager.getCurrentUid());
        assertEquals(1, accountManager.getUserInfo().getRegistInfo().getNewUser());
        assertEquals("200", status(PHONE));
    }

    @Test
    public void registersByEmail() {
        Result<LoginInfo> registered = new Result<>();
        // An email registration passes the email as both name and address and no code; the account
        // answers 202 until confirmed.
        accountManager.registrations(EMAIL, EMAIL, "Secret456", "", "CN", registered);
        String access = registered.await().value.getAccess();
        assertEquals("202", status(EMAIL));

        Result<String> resent = new Result<>();
        accountManager.resendConfirmation(EMAIL, resent);
        assertEquals("202", resent.await().value);
        // Confirming on the server side turns the status from 202 to 200; registerIdV2 then signs
        // in with the access from registration.
        assertTrue(server.confirm(EMAIL));
        assertEquals("200", status(EMAIL));

        Result<LoginToken> signedIn = new Result<>();
        accountManager.registerIdV2(context, "normezo", access, "CN", signedIn);
        assertEquals(signedIn.await().value.getTokenInfo().getUserId(), accountManager.getCurrentUid());
    }

    @Test
    public void resetsAPasswordByPhoneCodeOrByEmail() {
        server.addAccount(PHONE, "Secret123", true);
        server.addAccount(EMAIL, "Secret456", true);

        Result<String> sent = new Result<>();
        // For a phone, resetPassword answers 202 and sends a code. That code is verified under
        // "findPassword", and changePassword takes the verified code as its last argument.
        accountManager.resetPassword(PHONE, sent);
        assertEquals("202", sent.await().value);
        Result<SmsCode> verified = new Result<>();
        accountManager.verfyCode(PHONE, "findPassword", server.lastCode(PHONE), verified);
        Result<String> changed = new Result<>();
        accountManager.changePassword(PHONE, "NewSecret1", changed, verified.await().value.getCode());
        assertEquals("200", changed.await().value);
        assertNotNull(login(PHONE, "NewSecret1"));

        Result<String> mailed = new Result<>();
        accountManager.resetPassword(EMAIL, mailed);
        assertEquals("202", mailed.await().value);
        // For an email, the reset also answers 202 and leaves a code for the address.
        assertNotNull(server.lastCode(EMAIL));
    }

    @Test
    public void keepsTheSessionRenewingOldTokens() throws Exception {
        server.addAccount(PHONE, "Secret123", true);
        String firstAppToken = login(PHONE, "Secret123").getTokenInfo().getAppToken();
        Result<String> checked = new Result<>();
        accountManager.checkLogin(checked);
        assertEquals("ok", checked.value);
        String uid = accountManager.getCurrentUid();

        TokenInfo info = Keeper.getTokenCache(context).getTokenInfo();
        String loginToken = info.getLoginToken();
        // Setting both last-update times to 0 makes both tokens look as old as possible, so
        // getAccessToken renews the app token and the login token. The user stays the same.
        info.setLastUpdateTtl(0);
        info.setLastUpdateAppTtl(0);
        String appToken = accessTokenOffMainThread();

        assertNotEquals(firstAppToken, appToken);
        assertTrue(server.isValidAppToken(appToken));
        assertNotEquals(loginToken, Keeper.getTokenCache(context).getTokenInfo().getLoginToken());
        assertEquals(uid, accountManager.getCurrentUid());
    }

    @Test
    public void logsOutAtTheServerOrOffline() {
        server.addAccount(PHONE, "Secret123", true);
        // logout needs an activity, so a real one is set up.
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        String appToken = login(PHONE, "Secret123").getTokenInfo().getAppToken();

        Result<String> loggedOut = new Result<>();
        accountManager.logout(activity, loggedOut);
        assertEquals("ok", loggedOut.await().value);
        assertFalse(server.isValidAppToken(appToken));
        Result<String> checked = new Result<>();
        accountManager.checkLogin(checked);
        // After logout, checkLogin fails with C050005.
        assertEquals("C050005", checked.errorCode());

        appToken = login(PHONE, "Secret123").getTokenInfo().getAppToken();
        // offlineLogout clears the local session only, so the server still accepts the app token.
        accountManager.offlineLogout();
        assertNull(accountManager.getCurrentUid());
        assertTrue("offline: the server is not told", server.isValidAppToken(appToken));
    }

    @Test
    public void aThirdPartyLoginReachesItsSdkAndTheIdServer() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Result<LoginToken> xiaomi = new Result<>();
        // The third-party login is given the activity and the provider name. The first provider
        // completes and becomes the current user, while the second fails under Robolectric with
        // C030003.
        accountManager.login(activity, "xiaomi", "CN", xiaomi);
        assertEquals("xiaomi", xiaomi.await().value.getProvider());
        assertEquals(xiaomi.value.getTokenInfo().getUserId(), accountManager.getCurrentUid());

        Result<LoginToken> wechat = new Result<>();
        accountManager.login(activity, "wechat", "CN", wechat);
        assertEquals("the WeChat SDK finds no WeChat app", "C030003", wechat.await().errorCode());
    }

    @Test
    public void aWechatCodeSignsInAtTheIdServer() {
        // what AccountManager.login(activity, "wechat", ...) leaves for the WeChat answer
        Result<LoginToken> signedIn = new Result<>();
        // Sets the callback and the request info that the WeChat login would leave, including a
        // TpaConfig parsed from JSON.
        WXEntryProxyActivity.setCallback(signedIn);
        WXEntryProxyActivity.setRequestInfo(WXEntryProxyActivity.AUTH_TYPE, "CN",
                new Gson().fromJson("{appid:'wx1',scope:['snsapi_userinfo'],third_name:'wechat'}", TpaConfig.class),
                true, true);
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.code = "wechat-code-1";
        Bundle extras = new Bundle();
        answer.toBundle(extras);
        // Creates the activity with an intent carrying the SDK response bundle, as the WeChat SDK
        // would deliver its answer; the activity then signs in at the id server with that code.
        Robolectric.buildActivity(WXEntryProxyActivity.class, new Intent().putExtras(extras)).create();

        assertEquals("wechat", signedIn.await().value.getProvider());
        assertEquals(signedIn.value.getTokenInfo().getUserId(), accountManager.getCurrentUid());
        assertEquals("wechat user", accountManager.getUserInfo().getNickName());
    }

    @Test
    public void signUpErrorsComeBackWithTheServersCode() {
        server.addAccount(EMAIL, "Secret456", true);
        Result<LoginInfo> taken = new Result<>();
        accountManager.registrations(EMAIL, EMAIL, "Secret456", "", "CN", taken);
        // Registering an email that already exists fails with "400:1".
        assertEquals("400:1", taken.await().errorCode());

        // The status call makes the server send PHONE a code; registering with 000000 in place of
        // that code fails with "400:4".
        status(PHONE);
        Result<LoginInfo> badCode = new Result<>();
        accountManager.registrations("", PHONE, "Secret123", "000000", "CN", badCode);
        assertEquals("400:4", badCode.await().errorCode());
    }

    @Test
    public void theSignInRedirectIsKeptAsTheAccountsLoginInfo() {
        server.addAccount(PHONE, "Secret123", true);
        login(PHONE, "Secret123");

        // After a phone login, the sign-in redirect is kept as login info under "normezo_phone".
        // It holds an access value and an expiration in seconds that lies in the future, and
        // "normezo" has no login info.
        LoginInfo info = accountManager.getCurrentLoginInfo("normezo_phone");
        assertEquals(PHONE, info.getPhoneNumber());
        assertNotNull(info.getAccess());
        assertTrue(info.getExpiration() > System.currentTimeMillis() / 1000);
        assertNull(accountManager.getCurrentLoginInfo("normezo"));
    }

    @Test
    public void onlyAnOldTokenIsRenewed() throws Exception {
        server.addAccount(PHONE, "Secret123", true);
        String appToken = login(PHONE, "Secret123").getTokenInfo().getAppToken();
        TokenInfo info = Keeper.getTokenCache(context).getTokenInfo();
        String loginToken = info.getLoginToken();

        // A fresh app token is returned unchanged.
        assertEquals(appToken, accessTokenOffMainThread());

        // Dates the app token's last update to one second more than half of APP_TTL ago (both in
        // seconds, times 1000 for milliseconds). getAccessToken then renews the app token, while
        // the login token stays the same.
        info.setLastUpdateAppTtl(System.currentTimeMillis() - (AccountServer.APP_TTL / 2 + 1) * 1000);
        String renewed = accessTokenOffMainThread();
        assertNotEquals(appToken, renewed);
        assertEquals(loginToken, info.getLoginToken());

        // Dates the login token's last update to 60 seconds less than a quarter of LOGIN_TTL ago;
        // this is too recent for renewal, so neither token changes.
        info.setLastUpdateTtl(System.currentTimeMillis() - (AccountServer.LOGIN_TTL / 4 - 60) * 1000);
        assertEquals(renewed, accessTokenOffMainThread());
        assertEquals(loginToken, info.getLoginToken());
    }
}
