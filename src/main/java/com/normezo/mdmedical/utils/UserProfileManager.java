/*
 * A single shared instance that turns a stored UserProfile into device UserData and sends it
 * through DeviceManager, and that clears the stored account data and device state when the user is
 * cleared.
 */
package com.normezo.mdmedical.utils;

import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.viewmodel2.BindingDeviceViewModel;
import com.normezo.mdmedical.viewmodel2.UserProfileViewModel;
import com.normezo.mdmedical.viewmodel2.UserSettingRepository;
import com.normezo.mdmedical.web.model.UserProfile;

import app.device.model.Gender;
import app.device.model.SensorLocation;
import app.device.model.UserData;

import java.util.Calendar;

public class UserProfileManager {
    private static final UserProfileManager INSTANCE = new UserProfileManager();
    private static final String TAG = UserProfileManager.class.getSimpleName();
    private final UserProfileViewModel profileStore = new UserProfileViewModel();
    private final UserSettingRepository deviceStore = new UserSettingRepository();
    private final BindingDeviceViewModel dataStore = new BindingDeviceViewModel();

    private UserProfileManager() {
    }

    public static UserProfileManager getInstance() {
        return INSTANCE;
    }


    /**
     * A null profile sends nothing; missing values are filled in so the device still gets a full
     * UserData.
     */
    public void saveUserProfile(UserProfile profile) {
        if (profile == null) {
            return;
        }

        Calendar calendar = BirthdayUtils.parseBirthday(profile.getBirthday());
        // An unparseable birthday falls back to today's date moved back 45 years.
        if (calendar == null) {
            calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR) - 45);
        }

        Gender gender;
        if (profile.getGender() == 1) {
            gender = Gender.MALE;
        } else if (profile.getGender() == 0) {
            gender = Gender.FEMALE;
        } else {
            gender = Gender.FEMALE;
        }

        int uid;
        try {
            // Long.valueOf followed by intValue keeps the low 32 bits, so "4294967297" becomes 1;
            // an empty or non-numeric ID throws and is replaced by 0.
            uid = Long.valueOf(Keeper2.getUserId()).intValue();
        } catch (Exception e) {
            e.getMessage();
            uid = 0;
        }

        SensorLocation usersetting_body_location = SensorLocation.LEFT_WRIST;

        // Height and weight are cut to whole numbers, so 70.9 kg is sent as 70.
        UserData userData = new UserData(calendar, gender, (int) profile.getHeight(),
                (int) profile.getWeight(), 0, usersetting_body_location, uid);
        AppLogger.logDebug(TAG, "save userData=" + userData);
        DeviceManager.getInstance().sendConfig(userData);
    }


    public void setUserId(String userId) {
        Keeper2.setUserId(userId);
    }

    public void clearUserData() {
        Keeper2.setUserId("");
        Keeper2.setUserProfile("");
        Keeper2.resetUserData();
        Keeper2.setLanguage("");

        DeviceManager.getInstance().reset();

        Keeper2.clearPrivacyVersions();
    }
}
