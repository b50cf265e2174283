/*
 * Thin ViewModel that forwards profile fetch, save and load calls to one UserProfileViewModel
 * instance it creates, passing each LiveData straight through to the caller.
 */
package com.normezo.mdmedical.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.viewmodel2.UserProfileViewModel;
import com.normezo.mdmedical.web.model.UserProfile;

public class UserProfileVM extends ViewModel {

    private final UserProfileViewModel repository;

    public UserProfileVM() {
        this.repository = new UserProfileViewModel();
    }

    public LiveData<Resource<UserProfile>> fetchProfile(int source) {
        return this.repository.getProfileByType(source);
    }

    public LiveData<Resource<Void>> saveProfile(UserProfile userProfile) {
        // The second argument is always 3; callers cannot choose another value.
        return this.repository.saveProfile(userProfile, 3);
    }

    public LiveData<Resource<UserProfile>> loadProfile() {
        return this.repository.getProfile();
    }
}
