/*
 * Contract for loading and saving the persisted user setting object.
 */
package com.normezo.mdmedical.viewmodel2.store;

import com.normezo.mdmedical.models.UserSetting;

public interface UserSettingStore {

    UserSetting getSetting();

    void setSetting(UserSetting setting);
}
