/*
 * Supplies the Retrofit instances used by the web API classes, one for the base host and one for
 * the secondary host. Both share the same OkHttp setup with auth interceptors, network inspection
 * and request-line logging.
 */
package com.normezo.mdmedical.web;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.normezo.mdmedical.AppConfig;
import com.normezo.mdmedical.utils.AppLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.internal.platform.Platform;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds two lazily built clients, one per host (rebuilt when AppConfig names another host). Both
 * are created under the same class lock.
 */
public class RetrofitProvider {

    private static Retrofit primaryRetrofit;
    private static Retrofit secondaryRetrofit;

    /**
     * Double-checked: the unlocked test skips the lock once a client for the current host exists,
     * and the repeat inside the lock stops two threads from both building one. If AppConfig moves
     * from host A to host B, the next call sees the mismatch and replaces the instance, while
     * services created earlier keep using A.
     */
    public static Retrofit getPrimaryRetrofit() {
        if (!isFor(primaryRetrofit, AppConfig.getInstance().getBaseHost())) {
            synchronized (RetrofitProvider.class) {
                if (!isFor(primaryRetrofit, AppConfig.getInstance().getBaseHost())) {
                    primaryRetrofit = new Retrofit.Builder().baseUrl(AppConfig.getInstance().getBaseHost())
                        .addConverterFactory(GsonConverterFactory.create()).client(buildHttpClient()).build();
                }
            }
        }
        return primaryRetrofit;
    }

    public static Retrofit getSecondaryRetrofit() {
        if (!isFor(secondaryRetrofit, AppConfig.getInstance().getAosHost())) {
            synchronized (RetrofitProvider.class) {
                if (!isFor(secondaryRetrofit, AppConfig.getInstance().getAosHost())) {
                    secondaryRetrofit = new Retrofit.Builder().baseUrl(AppConfig.getInstance().getAosHost())
                        .addConverterFactory(GsonConverterFactory.create()).client(buildHttpClient()).build();
                }
            }
        }
        return secondaryRetrofit;
    }

    /** False for none yet, or for one built before AppConfig was pointed at another host. */
    private static boolean isFor(Retrofit retrofit, String host) {
        return retrofit != null && retrofit.baseUrl().equals(HttpUrl.parse(host));
    }

    /**
     * Returns a new mutable map each time, so callers can add entries without affecting other
     * requests.
     */
    public static Map<String, Object> createCommonParams() {
        return new HashMap<>();
    }

    public static Map<String, String> getCommonHeaders() {
        return RequestHeaders.commonHeaders();
    }

    /**
     * A fresh client is built for each Retrofit instance. The three network interceptors run for
     * each network request in the order added. The logging interceptor is an application
     * interceptor and logs once per call. Each timeout is 20 seconds.
     */
    private static OkHttpClient buildHttpClient() {
        HttpLoggingInterceptor logs = new HttpLoggingInterceptor(new HttpLogger());
        // Headers and bodies may carry tokens and personal data, so only request lines are logged
        logs.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return new OkHttpClient.Builder()
            .addNetworkInterceptor(new StethoInterceptor())
            .addNetworkInterceptor(new AuthHeaderInterceptor())
            .addNetworkInterceptor(new AuthResponseInterceptor())
            .addInterceptor(logs)
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    }

    /**
     * Sends each log line both to the platform log at INFO level and to AppLogger's file output.
     */
    private static class HttpLogger implements HttpLoggingInterceptor.Logger {
        @Override
        public void log(String message) {
            Platform.get().log(Platform.INFO, message, null);
            AppLogger.writeToFile("OkHttp", message);
        }
    }

}
