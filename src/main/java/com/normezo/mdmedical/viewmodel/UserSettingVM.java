/*
 * Thin ViewModel that forwards device-settings, unit and settings calls to one
 * UserSettingRepository it creates, returning the repository's LiveData unchanged.
 */
package com.normezo.mdmedical.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.normezo.mdmedical.models.DeviceSettings;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.models.Unit;
import com.normezo.mdmedical.models.UserSetting;
import com.normezo.mdmedical.viewmodel2.UserSettingRepository;

public class UserSettingVM extends ViewModel {

    private final UserSettingRepository repository;

    public UserSettingVM() {
        this.repository = new UserSettingRepository();
    }

    public LiveData<Resource<Void>> saveDeviceSettings(DeviceSettings settings) {
        return this.repository.saveDeviceSettings(settings);
    }

    public LiveData<Resource<Void>> saveUnit(Unit unit, boolean asyncWeb) {
        return this.repository.saveUnit(unit, asyncWeb);
    }

    /**
     * getUserSetting calls refreshSettings, while fetchUserSetting below calls loadSettings; the
     * method names do not line up with the repository calls.
     */
    public LiveData<Resource<UserSetting>> getUserSetting() {
        return this.repository.refreshSettings();
    }

    /**
     * Uses loadSettings, not refreshSettings.
     */
    public LiveData<Resource<UserSetting>> fetchUserSetting() {
        return this.repository.loadSettings();
    }
}
