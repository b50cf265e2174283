package com.normezo.mdmedical.web;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.normezo.mdmedical.AppConfig;
import com.normezo.mdmedical.utils.AppLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.a.a_2;

/**
 * Holds two lazily built clients, one per host. Both are created under the same class lock.
 */
public class RetrofitProvider {

    private static g.m primaryRetrofit;
    private static g.m secondaryRetrofit;

    public static g.m getPrimaryRetrofit() {
        if (primaryRetrofit == null) {
            synchronized (RetrofitProvider.class) {
                if (primaryRetrofit == null) {
                    // Checked again inside the lock so that concurrent first calls build only one
                    // instance.
                    primaryRetrofit = new g.m.a_2().a(AppConfig.getInstance().getBaseHost())
                        .a(g.a.a.a_2.a()).a(buildHttpClient()).a();
                }
            }
        }
        return primaryRetrofit;
    }

    public static g.m getSecondaryRetrofit() {
        if (secondaryRetrofit == null) {
            synchronized (RetrofitProvider.class) {
                if (secondaryRetrofit == null) {
                    secondaryRetrofit = new g.m.a_2().a(AppConfig.getInstance().getAosHost())
                        .a(g.a.a.a_2.a()).a(buildHttpClient()).a();
                }
            }
        }
        return secondaryRetrofit;
    }

    /**
     * Returns a new mutable map on each call, so callers may add entries freely.
     */
    public static Map<String, Object> createCommonParams() {
        return new HashMap<>();
    }

    public static Map<String, String> getCommonHeaders() {
        return RequestHeaders.commonHeaders();
    }

    /**
     * Each host gets its own OkHttpClient, with 20-second values for the three timeouts.
     */
    private static OkHttpClient buildHttpClient() {
        a_2 logs = new a_2(new HttpLogger());
        // Headers and bodies may carry tokens and personal data, so only request lines are logged
        logs.a(a_2.a_3.BASIC);
        return new OkHttpClient.Builder()
            .b(new StethoInterceptor())
            .b(new HeaderInterceptor())
            .b(new ErrorInterceptor())
            .a(logs)
            .a(20, TimeUnit.SECONDS)
            .c(20, TimeUnit.SECONDS)
            .b(20, TimeUnit.SECONDS)
            .a();
    }

    /**
     * Sends each HTTP log line both to the platform log and to the app's log file.
     */
    private static class HttpLogger implements a_2.b_2 {
        @Override
        public void a(String message) {
            okhttp3.internal.g.f_2.c().a(4, message, null);
            AppLogger.writeToFile("OkHttp", message);
        }
    }

}
