/*
 * Saves the user profile as a JSON string through Keeper2 using the shared Gson instance. Each
 * read parses a new object, and it is null when Keeper2 returns null.
 */
package com.normezo.mdmedical.viewmodel2.store;

import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.GsonHelper;
import com.normezo.mdmedical.web.model.UserProfile;

public class UserProfilePrefs implements UserProfileStore {

    @Override
    public UserProfile getProfile() {
        String jsonStr = Keeper2.getUserProfile();
        UserProfile profile = GsonHelper.getInstance().getGson().fromJson(jsonStr, UserProfile.class);
        return profile;
    }

    @Override
    public void setProfile(UserProfile profile) {
        Keeper2.setUserProfile(GsonHelper.getInstance().getGson().toJson(profile));
    }
}
