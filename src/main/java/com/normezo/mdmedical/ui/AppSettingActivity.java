/*
 * Runs the settings screen, where the user picks the app language and the units for weight, height
 * and distance, and sees how much local measurement data could be freed and can delete it. On a
 * fresh start it loads the profile and the unit setting through two view models. When rebuilt, it
 * restores them from saved state. Radio changes write straight into the shared Unit object, and
 * the distance choice is also sent to a connected device. Pressing back saves the profile and the
 * unit, and the screen finishes only after both saves report back, as counted in finishedCount. A
 * language change is confirmed by dialog, applied through LocaleUtils, and followed by an
 * EmptyRecord event on the EventBus.
 */
package com.normezo.mdmedical.ui;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.model.EmptyRecord;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.models.MeasureContentType;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.models.Unit;
import com.normezo.mdmedical.models.UserSetting;
import com.normezo.mdmedical.observer.DefaultObserver;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.task.BgTaskManager;
import com.normezo.mdmedical.ui.customization.button.EnhancedRadioGroup;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.BioIdUtils;
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.mdmedical.utils.GsonHelper;
import com.normezo.mdmedical.utils.LocaleUtils;
import com.normezo.mdmedical.utils.ProfileDefaults;
import com.normezo.mdmedical.utils.SchedulerProvider;
import com.normezo.mdmedical.viewmodel.UserProfileVM;
import com.normezo.mdmedical.viewmodel.UserSettingVM;
import com.normezo.mdmedical.viewmodel2.EcgRepository;
import com.normezo.mdmedical.web.model.UserProfile;

import io.reactivex.ObservableEmitter;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class AppSettingActivity extends BaseActivity {
    private static final String TAG = AppSettingActivity.class.getSimpleName();

    private UserProfileVM userProfileVM;
    private UserSettingVM userSettingVM;
    private FrameLayout loadingLayout;

    private EnhancedRadioGroup languageRadioGroup;
    private RadioButton zhRadioButton;
    private RadioButton enRadioButton;

    private EnhancedRadioGroup weightRadioGroup;
    private RadioButton kgRadioButton;
    private RadioButton lbRadioButton;

    private EnhancedRadioGroup heightRadioGroup;
    private RadioButton cmRadioButton;
    private RadioButton ftInRadioButton;

    private EnhancedRadioGroup distanceRadioGroup;
    private RadioButton kmRadioButton;
    private RadioButton mileRadioButton;

    private TextView storageDescView;
    private TextView clearStorageView;
    private EcgRepository storageDataLoader;
    /**
     * Holds the group ids whose folders may be deleted. It also serves as the lock that guards
     * both id lists between the background query mapping and the deletion task.
     */
    private List<Long> groupIdsToDelete = new ArrayList<>();
    /**
     * Holds every group id found for the user, and feeds the total size figure.
     */
    private List<Long> allGroupIds = new ArrayList<>();

    /**
     * The unit choice edited by the radio listeners and saved on back. It starts as
     * ProfileDefaults' default and is replaced once the setting loads or the saved state is
     * restored.
     */
    private Unit unit;
    /**
     * Stays null until the profile fetch succeeds or the saved state is restored. While it is
     * null, saveSettings skips the profile save.
     */
    private UserProfile userProfile;
    /**
     * Counts the saves that have returned. onSaveCompleted finishes the activity when the count
     * reaches 2.
     */
    private AtomicInteger finishedCount = new AtomicInteger(0);

    /**
     * Removes whatever showLoading2 inflated into the overlay frame.
     */
    private void clearLoading() {
        loadingLayout.removeAllViews();
    }

    /**
     * On confirm, this stores the new language, shows the loading overlay, and posts EmptyRecord
     * 500 ms later. On cancel, updateRadioStates re-checks the button for the language still in
     * effect, so the unconfirmed choice does not stay selected.
     */
    private void confirmLanguageChange(final String language) {
        showConfirmDialog(null, getString(R.string.confirm_to_set_language),
                getString(R.string.action_yes_confirm), getString(R.string.cancle), new Runnable() {
                    @Override
                    public void run() {
                        LocaleUtils.setAppLanguage(language);
                        showLoading2(getString(R.string.setting_language));
                        loadingLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new EmptyRecord());
                            }
                        }, 500);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        updateRadioStates();
                    }
                }, TAG + "-ConfirmDialog");
    }


    /**
     * Inflates dialog_loading directly into the overlay frame and sets its message. Repeated calls
     * add more views until clearLoading runs.
     */
    private void showLoading2(String msg) {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View dialog = inflater.inflate(R.layout.dialog_loading, loadingLayout, true);
        ((TextView) dialog.findViewById(R.id.tv_msg)).setText(msg);
    }

    /**
     * Binds the views, installs the listeners and starts the first storage calculation. onCreate
     * calls it before the view models are created, so the listeners only touch unit and the device
     * manager.
     */
    private void initViews() {
        loadingLayout = findViewById(R.id.fl_loading);

        storageDescView = findViewById(R.id.tv_clear_storage_desc);
        clearStorageView = findViewById(R.id.tv_clear_storage);

        languageRadioGroup = findViewById(R.id.radio_group_language);
        zhRadioButton = findViewById(R.id.radio_button_zh);
        enRadioButton = findViewById(R.id.radio_button_en);

        weightRadioGroup = findViewById(R.id.radio_group_weight);
        kgRadioButton = findViewById(R.id.radio_button_kg);
        lbRadioButton = findViewById(R.id.radio_lb);

        heightRadioGroup = findViewById(R.id.radio_group_height);
        cmRadioButton = findViewById(R.id.radio_button_cm);
        ftInRadioButton = findViewById(R.id.radio_ft_and_in);

        distanceRadioGroup = findViewById(R.id.radio_group_distance);
        kmRadioButton = findViewById(R.id.radio_button_km);
        mileRadioButton = findViewById(R.id.radio_mile);

        // The language buttons stay clickable unless a device is bound and also has a task
        // pending.
        zhRadioButton.setClickable(!DeviceManager.getInstance().isBound() || !DeviceManager.getInstance().isTaskPending());
        enRadioButton.setClickable(!DeviceManager.getInstance().isBound() || !DeviceManager.getInstance().isTaskPending());

        languageRadioGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler does nothing except explain, by toast, why a change is blocked
                // during a pending device task.
                if (DeviceManager.getInstance().isBound() && DeviceManager.getInstance().isTaskPending()) {
                    showToastResId(R.string.can_not_change_lang_during_measure);
                }
            }
        });

        languageRadioGroup.setOnCheckedChangeListener(new EnhancedRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(EnhancedRadioGroup group, int checkedId) {
                // Picking the language already in use returns early, so the confirm dialog opens
                // only for a real change, for example zh picked while the locale is already
                // Chinese.
                switch (checkedId) {
                    case R.id.radio_button_zh:
                        if (LocaleUtils.isChineseLocale()) {
                            return;
                        }
                        confirmLanguageChange(BioIdUtils.LOCALE_TAG_CN);
                        break;
                    case R.id.radio_button_en:
                        if (!LocaleUtils.isChineseLocale()) {
                            return;
                        }
                        confirmLanguageChange(BioIdUtils.LOCALE_TAG_US);
                        break;
                }
            }
        });

        heightRadioGroup.setOnCheckedChangeListener(new EnhancedRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(EnhancedRadioGroup group, int checkedId) {
                // The height unit is coded 0 for cm and 1 for ft/in. Changes are ignored while
                // unit is null.
                switch (checkedId) {
                    case R.id.radio_button_cm:
                        if (unit == null) {
                            return;
                        }
                        unit.setHeightUnit(0);
                        break;
                    case R.id.radio_ft_and_in:
                        if (unit == null) {
                            return;
                        }
                        unit.setHeightUnit(1);
                        break;
                }
            }
        });

        weightRadioGroup.setOnCheckedChangeListener(new EnhancedRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(EnhancedRadioGroup group, int checkedId) {
                // The weight unit is coded 0 for kg and 1 for lb. It is only stored here and sent
                // on save.
                switch (checkedId) {
                    case R.id.radio_button_kg:
                        if (unit == null) {
                            return;
                        }
                        unit.setWeightUnit(0);
                        break;
                    case R.id.radio_lb:
                        if (unit == null) {
                            return;
                        }
                        unit.setWeightUnit(1);
                        break;
                }
            }
        });

        distanceRadioGroup.setOnCheckedChangeListener(new EnhancedRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(EnhancedRadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_button_km:
                        if (unit == null) {
                            return;
                        }
                        unit.setDistanceUnit(0);
                        break;
                    case R.id.radio_mile:
                        if (unit == null) {
                            return;
                        }
                        unit.setDistanceUnit(1);
                        break;
                    // Unknown ids return here, so only a km or mile choice reaches the device sync
                    // below.
                    default:
                        return;
                }

                // Only the distance unit is pushed to the device right away. Weight and height
                // changes are not.
                syncDistanceUnitToDevice();
            }
        });

        calculateStorageUse();

        clearStorageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After confirmation, the deletion runs on the RxJava io scheduler, so the file
                // work stays off the main thread.
                showConfirmDialog(getString(R.string.confirm_clear_storage_title), getString(R.string.confirm_clear_storage_desc),
                        getString(R.string.action_yes_confirm), getString(R.string.action_cancel),
                        new Runnable() {
                            @Override
                            public void run() {
                                // clear group dirs
                                io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<Void>() {
                                    @Override
                                    public void subscribe(ObservableEmitter<Void> emitter) {
                                        // Holding the list's lock stops the map step in
                                        // calculateStorageUse from clearing groupIdsToDelete while
                                        // this loop walks it.
                                        synchronized (groupIdsToDelete) {
                                        for (long groupId : groupIdsToDelete) {
                                            // Each group's files live in a folder named by its id
                                            // under the app root, for example "<root>/42".
                                            FileUtils.deleteRecursively(new File(FileUtils.getAppRootPath() + "/" + groupId));
                                        }
                                        }
                                        // Recounting after deletion refreshes both lists from the
                                        // database. The text itself is updated on the main thread
                                        // through calculateStorageUse's observeOn.
                                        calculateStorageUse();
                                        emitter.onComplete();
                                    }
                                }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                        .subscribe();
                            }
                        }, null, TAG + "-ClearStorage");
            }
        });
    }

    /**
     * Sends 0 for km and 1 for any other stored value. Nothing is sent when no device is
     * connected.
     */
    private void syncDistanceUnitToDevice() {
        if (unit == null) {
            return;
        }
        if (DeviceManager.getInstance().isConnected()) {
            int unitResult = unit.getDistanceUnit();
            DeviceManager.getInstance().setDistanceUnit(unitResult == 0 ? (byte) 0 : (byte) 1);
        }
    }

    /**
     * The language buttons follow LocaleUtils. Each unit pair checks its first button for 0 and
     * its second for any other value; for example, a weight unit of 1 checks lb. The unit buttons
     * are left as they are while unit is null.
     */
    private void updateRadioStates() {
        zhRadioButton.setChecked(LocaleUtils.isChineseLocale());
        enRadioButton.setChecked(!LocaleUtils.isChineseLocale());

        if (unit != null) {
            kgRadioButton.setChecked(unit.getWeightUnit() == 0);
            lbRadioButton.setChecked(unit.getWeightUnit() != 0);

            cmRadioButton.setChecked(unit.getHeightUnit() == 0);
            ftInRadioButton.setChecked(unit.getHeightUnit() != 0);

            kmRadioButton.setChecked(unit.getDistanceUnit() == 0);
            mileRadioButton.setChecked(unit.getDistanceUnit() != 0);
        }
    }

    /**
     * Queries the current user's DataCollection rows on the io scheduler and rebuilds allGroupIds
     * and groupIdsToDelete in the map step. On completion it updates the text on the main thread.
     * A new EcgRepository is made on each call.
     */
    private void calculateStorageUse() {
        storageDataLoader = new EcgRepository();
        storageDataLoader.queryDataCollectionsWhere(Keeper2.getUserId(), null)
                .map(new io.reactivex.functions.Function<RealmResults<DataCollection>, RealmResults<DataCollection>>() {
                    @Override
                    public RealmResults<DataCollection> apply(RealmResults<DataCollection> dataCollections) {
                        synchronized (groupIdsToDelete) {
                        // An empty or null result leaves both lists with their previous contents.
                        if (dataCollections != null && dataCollections.size() > 0) {
                            allGroupIds.clear();
                            groupIdsToDelete.clear();
                            for (int i = 0; i < dataCollections.size(); ++i) {
                                DataCollection dataCollection = dataCollections.get(i);
                                // Probe records are grouped by groupId. Any other record uses its
                                // createdAt as its group id, so it forms a group of its own. For
                                // example, a probe with groupId 7 maps to 7, and a non-probe
                                // created at 1000 maps to 1000.
                                long groupId = MeasureContentType.isProbe(dataCollection.realmGet$measureType()) ? dataCollection.realmGet$groupId() : dataCollection.realmGet$createdAt();
                                if (!allGroupIds.contains(groupId)) {
                                    allGroupIds.add(groupId);
                                }
                                // Each group is judged once, when its first record is met. Later
                                // records of the same group are skipped.
                                if (!groupIdsToDelete.contains(groupId)) {
                                    // a probe group can be deleted only when all of its records are synced
                                    boolean canDelete = true;
                                    if (MeasureContentType.isProbe(dataCollection.realmGet$measureType())) {
                                        // Scans every record for the same groupId, and a single
                                        // unsynced record blocks the whole group. The cost is
                                        // quadratic in the number of records.
                                        for (int j = 0; j < dataCollections.size(); ++j) {
                                            DataCollection dataCollection2 = dataCollections.get(j);
                                            if (dataCollection2.realmGet$groupId() == groupId) {
                                                if (!dataCollection2.realmGet$isSynced()) {
                                                    canDelete = false;
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        // A non-probe group has exactly one record, so its own
                                        // sync flag decides.
                                        canDelete = dataCollection.realmGet$isSynced();
                                    }
                                    if (canDelete) {
                                        groupIdsToDelete.add(groupId);
                                    }
                                }
                            }
                            AppLogger.logDebug(TAG, "calculateStorageUse, all dataCollection size:" + dataCollections.size() + ", toDelGroupId:" + groupIdsToDelete.toString());
                        }
                        }
                        return dataCollections;
                    }
                })
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<List<DataCollection>>() {
                    @Override
                    public void onComplete() {
                        // Only completion is acted on, and the result list is not read here. The
                        // text comes from the two id lists filled in the map step.
                        updateStorageUsageText();
                    }
                });
    }

    /**
     * Sums the folder sizes on the main thread. The freeable figure is deleteFolderSize and the
     * remainder is the total minus it; for example, a 30 MB total with 10 MB freeable shows 20 MB
     * remaining. The Chinese string takes three values and the English one takes two.
     */
    private void updateStorageUsageText() {
        long allFolderSize = 0;
        long deleteFolderSize = 0;
        for (long groupId : allGroupIds) {
            allFolderSize += FileUtils.getFolderSize(new File(FileUtils.getAppRootPath() + "/" + groupId));
        }

        for (long groupId : groupIdsToDelete) {
            deleteFolderSize += FileUtils.getFolderSize(new File(FileUtils.getAppRootPath() + "/" + groupId));
        }

        String text;
        if (LocaleUtils.isChineseLocale()) {
            text = getString(R.string.current_storage_use,
                    Formatter.formatFileSize(this, allFolderSize),
                    Formatter.formatFileSize(this, deleteFolderSize),
                    Formatter.formatFileSize(this, allFolderSize - deleteFolderSize));
        } else {
            text = getString(R.string.current_storage_use_en,
                    Formatter.formatFileSize(this, deleteFolderSize),
                    Formatter.formatFileSize(this, allFolderSize - deleteFolderSize));
        }

        storageDescView.setText(text);

    }

    private void loadUserData() {
        // profile request cache type depends on network availability
        int cacheType;
        // The profile is fetched with cache type 3 when the network is up and 1 when it is not.
        if (isNetworkAvailable()) {
            cacheType = 3;
        } else {
            cacheType = 1;
        }
        // A successful load stores the profile and refreshes the radios. Failure is left to the
        // base handler, with its loading indicator turned off.
        userProfileVM.fetchProfile(cacheType).observe(this, new Observer<Resource<UserProfile>>() {
            @Override
            public void onChanged(Resource<UserProfile> resource) {
                new Resource.ResourceBaseHandler<UserProfile>() {

                    @Override
                    protected boolean enableLoading() {
                        return false;
                    }

                    @Override
                    protected void onResSuccess(UserProfile userProfile) {
                        super.onResSuccess(userProfile);
                        AppSettingActivity.this.userProfile = userProfile;
                        AppLogger.logDebug(TAG, "load profile:" + GsonHelper.getInstance().getGson().toJson(userProfile));
                        updateRadioStates();
                    }

                    @Override
                    protected void onResFail(String message) {
                        super.onResFail(message);
                    }
                }.handle(AppSettingActivity.this, resource);
            }
        });

        userSettingVM.fetchUserSetting().observe(this, new Observer<Resource<UserSetting>>() {
            @Override
            public void onChanged(Resource<UserSetting> resource) {
                // The unit is replaced only by a SUCCESS that carries a unit. Other updates keep
                // the default or the current value.
                if (resource != null && resource.status == Resource.Status.SUCCESS && resource.data != null && resource.data.getUnit() != null) {
                    unit = resource.data.getUnit();
                    AppLogger.logDebug(TAG, "load unit:" + GsonHelper.getInstance().getGson().toJson(unit));
                    updateRadioStates();
                }
            }
        });
    }

    /**
     * Starts two saves, and each one calls onSaveCompleted once, on success or on failure. With no
     * profile, the immediate call stands in for the profile save, so the count still reaches 2.
     */
    private void saveSettings() {
        // If the profile never loaded, only the unit is saved.
        if (userProfile == null) {
            onSaveCompleted();
        } else {
        // The preferred language is copied from Keeper2 just before the profile is saved.
        userProfile.setPreferredLanguage(Keeper2.getLanguage());
        userProfileVM.saveProfile(userProfile).observe(this, new Observer<Resource<Void>>() {
            @Override
            public void onChanged(Resource<Void> resource) {
                new Resource.ResourceBaseHandler<Void>() {

                    @Override
                    protected boolean enableLoading() {
                        return false;
                    }

                    @Override
                    protected void onResSuccess(Void aVoid) {
                        super.onResSuccess(aVoid);
                        onSaveCompleted();
                        AppLogger.logDebug(TAG, "saveUserProfile success");
                    }

                    @Override
                    protected void onResFail(String message) {
                        super.onResFail(message);
                        onSaveCompleted();
                        AppLogger.logDebug(TAG, "saveUserProfile fail");
                    }
                }.handle(AppSettingActivity.this, resource);
            }
        });
        }

        // The unit is always saved, whether or not a profile exists.
        userSettingVM.saveUnit(unit, true).observe(this, new Observer<Resource<Void>>() {
            @Override
            public void onChanged(Resource<Void> resource) {
                new Resource.ResourceBaseHandler<Void>() {

                    @Override
                    protected boolean enableLoading() {
                        return false;
                    }

                    @Override
                    protected void onResSuccess(Void aVoid) {
                        super.onResSuccess(aVoid);
                        onSaveCompleted();
                        AppLogger.logDebug(TAG, "saveUnit success");
                    }

                    @Override
                    protected void onResFail(String message) {
                        super.onResFail(message);
                        onSaveCompleted();
                        AppLogger.logDebug(TAG, "saveUnit fail");

                        // add background task
                        BgTaskManager.getInstance().addTask(1, null, GsonHelper.getInstance().getGson().toJson(unit));
                    }
                }.handle(AppSettingActivity.this, resource);
            }
        });
    }

    // finishes once both the profile and the unit save have completed
    private void onSaveCompleted() {
        // Exactly two completions finish the screen. The counter then goes back to 0.
        int finished = finishedCount.incrementAndGet();
        if (finished == 2) {
            finish();
            finishedCount.set(0);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        AppLogger.logDebug("AppSettingActivity", "attachBaseContext");
    }

    /**
     * Runs only when the activity is rebuilt from saved state. It removes the overlay, sets the
     * flag that onAttachedToWindow turns into a success toast, and sends the locale tag to a
     * connected device.
     */
    private void applyDeviceLanguage() {
        clearLoading();

        languageChangePending = true;

        if (DeviceManager.getInstance().isConnected()) {
            if (LocaleUtils.isChineseLocale()) {
                DeviceManager.getInstance().setLanguage("zh_CN");
            } else {
                DeviceManager.getInstance().setLanguage("en");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not call super. The screen closes only through onSaveCompleted, once both
        // saves return.
        saveSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);
        AppLogger.logDebug("AppSettingActivity", "onCreate, savedInstanceState=" + savedInstanceState);

        initViews();
        userProfileVM = ViewModelProviders.of(this).get(UserProfileVM.class);
        userSettingVM = ViewModelProviders.of(this).get(UserSettingVM.class);

        // A default unit is set before loading, so the radio listeners have an object to write
        // into.
        unit = ProfileDefaults.getDefaultUnit();
        finishedCount.set(0);
        // Rebuilt instances skip the network load and reuse the saved unit and profile. A profile
        // saved as null comes back from Gson as null.
        if (savedInstanceState != null) {
            applyDeviceLanguage();
            unit = (Unit) savedInstanceState.getSerializable("unit");
            userProfile = GsonHelper.getInstance().getGson().fromJson(savedInstanceState.getString("profile"), UserProfile.class);
            updateRadioStates();
        } else {
            loadUserData();
        }
    }


    /**
     * Set in applyDeviceLanguage and cleared the first time onAttachedToWindow sees it, so the
     * toast shows once.
     */
    private boolean languageChangePending;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (languageChangePending) {
            languageChangePending = false;
            // The toast is shown only once the window has a token.
            if (getWindow().getDecorView().getWindowToken() != null) {
                showToastResId(R.string.setting_language_successful);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the edited unit and the profile JSON so that onCreate can restore both after a
        // rebuild.
        outState.putSerializable("unit", unit);
        outState.putString("profile", GsonHelper.getInstance().getGson().toJson(userProfile));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.logDebug("AppSettingActivity", "onDestroy");
    }
}
