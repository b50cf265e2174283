/*
 * Delivers an IAccount.Callback's success or error on the main thread by posting a Runnable to a
 * main-looper Handler. A null callback is checked inside the Runnable, so it is skipped without
 * error.
 */
package com.normezo.passport.api;

import android.os.Handler;
import android.os.Looper;

import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;

public class ApiResult {

    /**
     * The error type E is generic here, while onSuccessCallback fixes it to ErrorCode.
     */
    public static <S, E> void onErrorCallback(IAccount.Callback<S, E> callback, final E code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    public static <S> void onSuccessCallback(IAccount.Callback<S, ErrorCode> callback, final S result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }
}
