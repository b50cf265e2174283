/*
 * Contract for reading and writing the saved user profile.
 */
package com.normezo.mdmedical.viewmodel2.store;

import com.normezo.mdmedical.web.model.UserProfile;

public interface UserProfileStore {
    UserProfile getProfile();

    void setProfile(UserProfile profile);
}
