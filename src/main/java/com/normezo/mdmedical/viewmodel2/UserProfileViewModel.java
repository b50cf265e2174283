/*
 * Exposes the user profile and save results as LiveData of Resource, combining a local
 * UserProfileStore with UserWebApi. Reads can publish the stored profile first and then refresh it
 * from the server on an io thread, writing any fetched profile back to the store. Saves upload,
 * store locally, or both, chosen by flag bits. Background work posts results with postValue, while
 * the error handlers run on the main thread and use setValue. Both LiveData objects are created
 * once and returned on every call, so observers stay attached across refreshes.
 */
package com.normezo.mdmedical.viewmodel2;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.text.TextUtils;

import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.observer.DefaultObserver;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.viewmodel2.store.UserProfilePrefs;
import com.normezo.mdmedical.viewmodel2.store.UserProfileStore;
import com.normezo.mdmedical.web.UserWebApi;
import com.normezo.mdmedical.web.model.UserProfile;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class UserProfileViewModel  {
    private final UserProfileStore repository;

    private MutableLiveData<Resource<UserProfile>> profileLiveData;
    private MutableLiveData<Resource<Void>> saveLiveData;

    {
        profileLiveData = new MutableLiveData<>();
        saveLiveData = new MutableLiveData<>();
        repository = new UserProfilePrefs();

    }

    /**
     * Returns the profile currently held in profileLiveData, or null when nothing is published, so
     * the loading state can carry the last data.
     */
    private UserProfile getCurrentProfile() {
        return profileLiveData != null && profileLiveData.getValue() != null
                ? profileLiveData.getValue().data : null;
    }

    private void loadProfile() {
        final String userId = Keeper2.getUserId();
        // Without a user id, no request is made and the LiveData keeps its current value.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        profileLiveData.setValue(Resource.loading(getCurrentProfile()));
        Observable.create(new ObservableOnSubscribe<UserProfile>() {
            @Override
            public void subscribe(ObservableEmitter<UserProfile> emitter) throws Exception {
                UserProfile profile = UserWebApi.getUserProfile(userId);
                // Only a non-null profile is stored and emitted. Success is posted either way, so
                // a null fetch yields success with null data.
                if (profile != null) {
                    repository.setProfile(profile);
                    emitter.onNext(profile);
                }

                profileLiveData.postValue(Resource.success(profile));

                emitter.onComplete();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DefaultObserver<UserProfile>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // observeOn delivers errors on the main thread, which makes setValue valid here.
                profileLiveData.setValue(Resource.error(e.getMessage(), null));
            }
        });
    }

    /**
     * Publishes the stored profile synchronously, then starts a server refresh that may replace
     * it.
     */
    public LiveData<Resource<UserProfile>> getProfile() {
        profileLiveData.setValue(Resource.success(repository.getProfile()));
        loadProfile();
        return profileLiveData;
    }

    /**
     * Type 2 refreshes from the server only, type 1 uses only the stored profile, and any other
     * value does both, as getProfile does.
     */
    public  LiveData<Resource<UserProfile>> getProfileByType(int type){
        if(type==2){
            loadProfile();
        }else if(type==1){
            profileLiveData.setValue(Resource.success(repository.getProfile()));
        }else{
            profileLiveData.setValue(Resource.success(repository.getProfile()));
            loadProfile();
        }
        return profileLiveData;
    }

    /**
     * Bit 0x2 uploads through createUserProfile and bit 0x1 writes to the local store. For
     * example, flags 3 does both, upload first; flags 1 skips the upload, so result1 stays true
     * and success is posted. With both bits set, the local write happens even when the upload
     * returned false.
     */
    public LiveData<Resource<Void>> saveProfile(final UserProfile profile, final int flags) {
        saveLiveData.setValue(Resource.loading(null));
        Observable.create(new ObservableOnSubscribe<UserProfile>() {
            @Override
            public void subscribe(ObservableEmitter<UserProfile> emitter) throws Exception {
                Boolean result1 = true;
                Boolean result2 = true;

                if ((flags & 0x2) > 0) {
                    result1 = UserWebApi.createUserProfile(profile);
                }

                if ((flags & 0x1) > 0) {
                    repository.setProfile(profile);
                }

                // A null Boolean from the upload would fail unboxing here, sending the error
                // through onError instead of this branch.
                if (result1 && result2) {
                    saveLiveData.postValue(Resource.success(null));
                } else {
                    saveLiveData.postValue(Resource.error());
                }

                emitter.onComplete();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DefaultObserver<UserProfile>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                saveLiveData.setValue(Resource.error(e.getMessage(), null));
            }
        });

        return saveLiveData;
    }
}
