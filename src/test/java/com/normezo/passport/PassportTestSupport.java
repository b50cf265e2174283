package com.normezo.passport;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.host.AccountServer;

/**
 * Starts the account servers' stand-in, points the SDK at it through Configs, and waits for the
 * SDK's answers by running the main looper, where they are delivered.
 */
public final class PassportTestSupport {

    private PassportTestSupport() {
    }

    public static AccountServer startServer() throws Exception {
        AccountServer server = new AccountServer();
        server.start();
        Configs.ID_SERVER_INDEX_PRODUCT = server.getBaseUrl();
        Configs.USER_SERVER_PRODUCT = server.getBaseUrl();
        // each test has a new application: drop the SDK singletons that hold the previous one
        setStatic(AccountManager.class, "mDefaultInstance");
        setStatic(Keeper.class, "mTokenCache");
        setStatic(com.normezo.passport.user.Keeper.class, "mUserLoginCache");
        return server;
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until done, waiting for messages from the SDK's threads. */
    public static void idleUntil(BooleanSupplier done) {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            looper.idle();
            if (!done.getAsBoolean()) {
                looper.poll(100);
            }
        }
        assertTrue("no answer from the SDK", done.getAsBoolean());
    }

    /** One callback's outcome. */
    public static class Result<S> implements IAccount.Callback<S, ErrorCode> {
        public volatile S value;
        public volatile ErrorCode error;
        private volatile boolean done;

        @Override
        public void onSuccess(S result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(ErrorCode errorCode) {
            error = errorCode;
            done = true;
        }

        public Result<S> await() {
            idleUntil(() -> done);
            return this;
        }

        public String errorCode() {
            return error == null ? null : error.getErrorCode();
        }
    }
}
