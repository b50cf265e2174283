/*
 * Keeps the user's settings in step between a local JSON store and the server, reporting progress
 * through LiveData or plain Observables. loadSettings and refreshSettings publish the stored copy
 * at once, then start background syncs that merge device or unit settings from the server into the
 * current value, persist it and post loading, success or error states to settingLiveData. The save
 * methods write to the server first and update the local store only when the server accepted the
 * change, reporting through saveResultLiveData. updateUnit, getVersion and saveVersion instead
 * return Observables that do nothing until the caller subscribes and chooses the threads.
 */
package com.normezo.mdmedical.viewmodel2;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.text.TextUtils;

import com.normezo.mdmedical.models.DeviceSettings;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.models.Unit;
import com.normezo.mdmedical.models.UserSetting;
import com.normezo.mdmedical.observer.DefaultObserver;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.GsonHelper;
import com.normezo.mdmedical.viewmodel2.store.UserSettingPrefs;
import com.normezo.mdmedical.viewmodel2.store.UserSettingStore;
import com.normezo.mdmedical.web.UserWebApi;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;

public class UserSettingRepository {
    /**
     * use subscribeOn
     */
    private Scheduler subscribeScheduler;

    /**
     * Latest setting, wrapped with a loading, success or error status; currentSetting reads its
     * data.
     */
    private MutableLiveData<Resource<UserSetting>> settingLiveData = new MutableLiveData<>();
    /**
     * Shared by saveDeviceSettings and saveUnit, so overlapping saves report into the same
     * LiveData.
     */
    private MutableLiveData<Resource<Void>> saveResultLiveData = new MutableLiveData<>();
    private final UserSettingStore store = new UserSettingPrefs();

    public UserSettingRepository() {
        // A single-thread scheduler runs this repository's subscriptions one at a time in
        // submission order, so the device sync queued by loadSettings runs before the unit sync.
        subscribeScheduler = io.reactivex.schedulers.Schedulers.single();
    }

    /**
     * Returns null before any value is set or when the current Resource carries no data.
     */
    private UserSetting currentSetting() {
        if (settingLiveData != null && settingLiveData.getValue() != null) {
            return settingLiveData.getValue().data;
        } else return null;
    }

    /**
     * 从服务器同步设备设置
     */
    private void syncDeviceSettings() {
        // The loading state carries the current data so observers can keep showing it during the
        // request.
        settingLiveData.setValue(Resource.loading(currentSetting()));

        Observable.create(new ObservableOnSubscribe<UserSetting>() {
            @Override
            public void subscribe(ObservableEmitter<UserSetting> emitter) {
                // Runs on the scheduler thread; the blocking web call happens here.
                DeviceSettings returnedSettings = UserWebApi.getDeviceSettings(Keeper2.getUserId());

                UserSetting setting = currentSetting();
                // Unlike the unit sync, a missing current value goes straight to a new default
                // without reading the store.
                if (setting == null) setting = UserSetting.createNew();

                // When the server returns nothing, the existing setting is posted unchanged and is
                // not persisted.
                if (returnedSettings != null) {
                    setting.setDeviceSettings(returnedSettings);
                    store.setSetting(setting);
                    emitter.onNext(setting);
                }
                // postValue is needed because this runs off the main thread; success is posted
                // whether or not anything changed.
                settingLiveData.postValue(Resource.success(setting));

                emitter.onComplete();
            }
        })
                .subscribeOn(subscribeScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<UserSetting>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The current data stays visible on error, so the next sync merges into
                        // it.
                        settingLiveData.setValue(Resource.error(e.getMessage(), currentSetting()));
                    }
                });
    }


    /**
     * 从服务器同步单位设置
     */
    private void syncUnitSetting() {
        settingLiveData.setValue(Resource.loading(currentSetting()));

        Observable.create(new ObservableOnSubscribe<UserSetting>() {
            @Override
            public void subscribe(ObservableEmitter<UserSetting> emitter) {
                String resultStr = UserWebApi.getSingleSetting(Keeper2.getUserId(), "normezo.amazfit.mdmedical.user.unit");
                // Gson returns null for a null string, and a null unit leaves the setting
                // untouched.
                Unit returnedUnit = GsonHelper.getInstance().getGson().fromJson(resultStr, Unit.class);

                UserSetting setting = currentSetting();
                // Fallback order: current LiveData value, then the stored copy, then a new
                // default.
                if (setting == null) setting = store.getSetting();
                if (setting == null) setting = UserSetting.createNew();

                if (returnedUnit != null) {
                    setting.setUnit(returnedUnit);
                    store.setSetting(setting);
                    emitter.onNext(setting);
                }
                settingLiveData.postValue(Resource.success(setting));

                emitter.onComplete();
            }
        })
                .subscribeOn(subscribeScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<UserSetting>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Unlike the device sync, an error here replaces the data with null.
                        settingLiveData.setValue(Resource.error(e.getMessage(), null));
                    }
                });
    }

    /**
     * 加载设置。获取本地数据后发起网络请求从服务端同步最新数据。
     */
    public LiveData<Resource<UserSetting>> loadSettings() {

        // The stored copy, possibly null, is published as success straight away so observers have
        // data before the network replies.
        settingLiveData.setValue(Resource.success(store.getSetting()));

        // Both syncs are queued on the single scheduler and run one after the other.
        syncDeviceSettings();
        syncUnitSetting();

        return settingLiveData;
    }

    /**
     * 刷新设置。获取本地数据后仅从服务端同步设备设置。
     */
    public LiveData<Resource<UserSetting>> refreshSettings() {

        settingLiveData.setValue(Resource.success(store.getSetting()));

        syncDeviceSettings();

        return settingLiveData;
    }

    public LiveData<Resource<Void>> saveDeviceSettings(DeviceSettings settings) {
        // Only the server's answer decides success; on failure the local store is left unchanged.
        saveResultLiveData.setValue(Resource.loading(null));

        Observable.create(new ObservableOnSubscribe<UserSetting>() {
            @Override
            public void subscribe(ObservableEmitter<UserSetting> emitter) {
                UserSetting setting = store.getSetting();
                if (setting == null) setting = UserSetting.createNew();

                // A null settings argument fails here on the background thread, and RxJava routes
                // that exception to onError.
                boolean saved = UserWebApi.saveSettings(Keeper2.getUserId(), settings.getJsonObject());

                if (saved) {
                    saveResultLiveData.postValue(Resource.success(null));

                    // Saved settings reach the store, but settingLiveData is not updated;
                    // observers see them after the next load or refresh.
                    setting.setDeviceSettings(settings);
                    store.setSetting(setting);
                } else {
                    saveResultLiveData.postValue(Resource.error());
                }

                emitter.onComplete();
            }
        })
                .subscribeOn(subscribeScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<UserSetting>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        saveResultLiveData.setValue(Resource.error(e.getMessage(), null));
                    }
                });

        return saveResultLiveData;
    }

    public LiveData<Resource<Void>> saveUnit(Unit unit, boolean needSync) {
        saveResultLiveData.setValue(Resource.loading(null));

        Observable.create(new ObservableOnSubscribe<UserSetting>() {
            @Override
            public void subscribe(ObservableEmitter<UserSetting> emitter) {
                UserSetting setting = store.getSetting();
                if (setting == null) setting = UserSetting.createNew();

                boolean saved;
                // With needSync false the server is skipped and the save counts as successful, so
                // only the local copy changes.
                if (needSync) {
                    // The unit is serialised to a JSON string and sent as the value of a
                    // single-key object.
                    String str = GsonHelper.getInstance().getGson().toJson(unit);
                    saved = UserWebApi.saveSettings(Keeper2.getUserId(),
                            GsonHelper.getInstance().createJsonObject("normezo.amazfit.mdmedical.user.unit", str));
                } else {
                    saved = true;
                }

                if (saved) {
                    saveResultLiveData.postValue(Resource.success(null));

                    setting.setUnit(unit);
                    store.setSetting(setting);
                } else {
                    saveResultLiveData.postValue(Resource.error());
                }

                emitter.onComplete();
            }
        })
                .subscribeOn(subscribeScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<UserSetting>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        saveResultLiveData.setValue(Resource.error(e.getMessage(), null));
                    }
                });

        return saveResultLiveData;
    }

    /**
     * Follows the same rules as saveUnit but emits the saved flag instead of posting LiveData, and
     * no scheduler is attached.
     */
    public Observable<Boolean> updateUnit(Unit unit, boolean needSync) {

        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                UserSetting setting = store.getSetting();
                if (setting == null) setting = UserSetting.createNew();

                boolean saved = true;
                if (needSync) {
                    String str = GsonHelper.getInstance().getGson().toJson(unit);
                    saved = UserWebApi.saveSettings(Keeper2.getUserId(),
                            GsonHelper.getInstance().createJsonObject("normezo.amazfit.mdmedical.user.unit", str));
                }

                if (saved) {
                    setting.setUnit(unit);
                    store.setSetting(setting);
                }
                // false is emitted only when the server rejected the sync, and local state is then
                // left alone.
                emitter.onNext(saved);
                emitter.onComplete();
            }
        });
    }

    public Observable<Integer> getVersion(final String type) {

        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) {
                // ver stays -1 for an unknown type and an empty reply becomes 0; a reply of "3"
                // emits 3, while non-numeric text makes Integer.valueOf throw, which reaches the
                // subscriber as an error.
                int ver = -1;
                if ("privacy".equals(type)) {
                    String s = UserWebApi.getSingleSetting(Keeper2.getUserId(), "normezo.amazfit.mdmedical.user.version.privacy");
                    ver = TextUtils.isEmpty(s) ? 0 : Integer.valueOf(s);
                }
                if ("agreement".equals(type)) {
                    String s = UserWebApi.getSingleSetting(Keeper2.getUserId(), "normezo.amazfit.mdmedical.user.version.agreement");
                    ver = TextUtils.isEmpty(s) ? 0 : Integer.valueOf(s);
                }

                emitter.onNext(ver);
                emitter.onComplete();
            }
        });
    }

    public Observable<Boolean> saveVersion(final String type, final int version) {

        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                // Unknown types send nothing and report false.
                boolean saved = false;
                if ("privacy".equals(type)) {
                    saved = UserWebApi.saveSettings(Keeper2.getUserId(),
                            GsonHelper.getInstance().createJsonObject("normezo.amazfit.mdmedical.user.version.privacy", String.valueOf(version)));
                }
                if ("agreement".equals(type)) {
                    saved = UserWebApi.saveSettings(Keeper2.getUserId(),
                            GsonHelper.getInstance().createJsonObject("normezo.amazfit.mdmedical.user.version.agreement", String.valueOf(version)));
                }
                // For a matched type, the flag is whatever saveSettings returned for that key.
                emitter.onNext(saved);
                emitter.onComplete();
            }
        });
    }

}
