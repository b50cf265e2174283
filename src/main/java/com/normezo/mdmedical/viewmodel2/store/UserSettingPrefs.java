/*
 * Saves the user setting as a JSON string through Keeper2 using the shared Gson instance. Each
 * read parses a new object, and it is null when Keeper2 returns null.
 */
package com.normezo.mdmedical.viewmodel2.store;

import com.normezo.mdmedical.models.UserSetting;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.GsonHelper;

public class UserSettingPrefs implements UserSettingStore {

    @Override
    public UserSetting getSetting() {
        String jsonStr = Keeper2.getUserSetting();
        UserSetting setting = GsonHelper.getInstance().getGson().fromJson(jsonStr, UserSetting.class);
        return setting;
    }

    @Override
    public void setSetting(UserSetting setting) {
        Keeper2.setUserSetting(GsonHelper.getInstance().getGson().toJson(setting));
    }
}
