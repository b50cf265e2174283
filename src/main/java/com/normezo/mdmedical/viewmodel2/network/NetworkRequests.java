/*
 * Wraps two blocking FileWebApi calls, one requesting a file access URI and one uploading bytes,
 * as single-value Observables. They run on the IO scheduler and deliver on the Android main
 * thread. Each emits the API's result once and completes, and nothing runs until subscribed.
 */
package com.normezo.mdmedical.viewmodel2.network;

import com.google.gson.JsonObject;
import com.normezo.mdmedical.web.FileWebApi;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import okhttp3.ResponseBody;

public class NetworkRequests {

    public Observable<JsonObject> requestUserData(final String userId, final String key, final String name, final String uploadType) {
        return Observable.create(new ObservableOnSubscribe<JsonObject>() {
            @Override
            public void subscribe(ObservableEmitter<JsonObject> emitter) {
                JsonObject result = FileWebApi.requestFileAccessUriByName(userId, key, name, uploadType);

                // RxJava 2 rejects null in onNext, so a null result from the API arrives as an
                // error instead of a value.
                emitter.onNext(result);
                emitter.onComplete();
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> uploadBytes(final String filename, final byte[] bytes) {
        return Observable.create(new ObservableOnSubscribe<ResponseBody>() {
            @Override
            public void subscribe(ObservableEmitter<ResponseBody> emitter) {
                ResponseBody result = FileWebApi.uploadFile(filename, bytes);

                // Same null rule applies: a null response body reaches the subscriber as an error.
                emitter.onNext(result);
                emitter.onComplete();
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

}
