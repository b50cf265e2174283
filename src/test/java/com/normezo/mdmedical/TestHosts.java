package com.normezo.mdmedical;

import com.normezo.passport.PassportTestSupport;

import stubs.host.AccountServer;
import stubs.host.ApiServer;

/**
 * Starts the stand-ins of stubs/host afresh for a test (or the start command) and points the app
 * at them: the account servers through the SDK's Configs, the API server, which accepts the app
 * tokens that the account stand-in issued, through AppConfig. stop() ends both.
 */
public final class TestHosts {
    private static volatile AccountServer account;
    private static ApiServer api;
    private static volatile boolean refused;

    private TestHosts() {
    }

    public static AccountServer start() throws Exception {
        stop();
        account = PassportTestSupport.startServer();
        refused = false;
        api = new ApiServer(token -> !refused && account.isValidAppToken(token));
        api.start();
        AppConfig.getInstance().setBaseHost(api.getBaseUrl());
        AppConfig.getInstance().setAosHost(api.getBaseUrl());
        return account;
    }

    /** From now on the API server refuses every token, as when the session was ended elsewhere. */
    public static void refuseTokens() {
        refused = true;
    }

    public static ApiServer api() {
        return api;
    }

    public static void stop() {
        if (account != null) {
            account.stop();
            api.stop();
            account = null;
        }
    }
}
