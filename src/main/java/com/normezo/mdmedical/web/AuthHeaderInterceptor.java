package com.normezo.mdmedical.web;

import android.text.TextUtils;

import com.normezo.mdmedical.ECGHealthApp;
import com.normezo.passport.AccountManager;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Passes each common header, and the apptoken pair when the app context exists and the access
 * token is non-empty, to builder.addHeader before proceeding.
 */
public class AuthHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Each call advances callid, so every request carries a new value.
        Map<String, String> headers = RequestHeaders.commonHeaders();
        Request.Builder builder = request.newBuilder();

        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }

        if (ECGHealthApp.getAppContext() != null) {
            String token = AccountManager.getDefault(ECGHealthApp.getAppContext()).getAccessToken();
            if (!TextUtils.isEmpty(token)) {
                builder.addHeader("apptoken", token);
            }
        }

        return chain.proceed(builder.build());
    }
}
