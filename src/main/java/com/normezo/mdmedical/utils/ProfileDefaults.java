/*
 * Supplies starting values for the user profile: default height and weight from resources, a blank
 * profile with -1 markers, weight ranges in the chosen unit, and a default unit set chosen by
 * region. isProfileIncomplete treats the same -1 gender marker, an empty birthday and zero height
 * or weight as not filled in.
 */
package com.normezo.mdmedical.utils;

import android.content.Context;
import android.text.TextUtils;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.models.Unit;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.web.model.HealthInfo;
import com.normezo.mdmedical.web.model.UserProfile;

import java.math.BigDecimal;
import java.util.Locale;

public class ProfileDefaults {

    public static float getDefaultWeight(Context context) {
        String weightStr = context.getResources().getString(R.string.weight_default_kg);
        // The string resource must hold a plain number, otherwise parseFloat throws
        // NumberFormatException.
        return Float.parseFloat(weightStr);
    }

    public static int getDefaultHeight(Context context, int gender) {
        // Gender 0 gets the female default; 1 and every other value, including the -1 marker, get
        // the male one.
        if (gender == 0) {
            return context.getResources().getInteger(R.integer.height_default_female_cm);
        } else if (gender == 1) {
            return context.getResources().getInteger(R.integer.height_default_male_cm);
        } else {
            return context.getResources().getInteger(R.integer.height_default_male_cm);
        }
    }

    public static UserProfile createDefaultProfile() {
        UserProfile userProfile = new UserProfile();
        userProfile.setUserId(Keeper2.getUserId());
        userProfile.setHealthInfo(new HealthInfo());
        // -1 marks gender and both blood-type fields as not chosen yet.
        userProfile.setGender(-1);
        userProfile.setAboBT(-1);
        userProfile.setRhBT(-1);
        userProfile.setApplicationPlatform("android_phone");
        userProfile.setApplicationName("com.normezo.mdmedical");
        Locale locale = Locale.getDefault();
        userProfile.setPreferredLanguage(locale.getLanguage() + "_" + locale.getCountry());

        return userProfile;
    }


    public static int truncateToInt(float weight) {
        return (int) weight;
    }

    /**
     * 取小数点后1位数
     */
    public static float getFractionPart(float value) {
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP at one decimal: 70.46 leaves about 0.46,
        // which becomes 0.5, and 1.95 gives 1.0, so the result can reach 1.0.
        return BigDecimal.valueOf(value - truncateToInt(value)).setScale(1, 4).floatValue();
    }

    public static boolean isProfileIncomplete(UserProfile userProfile) {
        return userProfile == null
                || (userProfile.getGender() == -1)
                || TextUtils.isEmpty(userProfile.getBirthday())
                || (0.0f == userProfile.getHeight())
                || (0.0f == userProfile.getWeight())
                ;
    }

    public static float getStartWeight(Context context, int weightUnit) {
        float startWeight;
        if (weightUnit == 0) {
            startWeight = context.getResources().getInteger(R.integer.weight_start_kg);
        } else if (weightUnit == 2) {
            // Unit 0 keeps kilograms, 2 doubles them into jin, and every other unit becomes
            // pounds, so a 20 kg resource gives 40 jin or about 44.09 lb.
            startWeight = UnitConverter.kgToJin(context.getResources().getInteger(R.integer.weight_start_kg));
        } else {
            startWeight = UnitConverter.kgToLb(context.getResources().getInteger(R.integer.weight_start_kg));
        }
        return startWeight;
    }

    public static float getEndWeight(Context context, int weightUnit) {
        float endWeight;
        if (weightUnit == 0) {
            endWeight = context.getResources().getInteger(R.integer.weight_end_kg);

        } else if (weightUnit == 2) {
            endWeight = UnitConverter.kgToJin(context.getResources().getInteger(R.integer.weight_end_kg));
        } else {
            endWeight = UnitConverter.kgToLb(context.getResources().getInteger(R.integer.weight_end_kg));
        }
        return endWeight;
    }

    public static Unit getDefaultUnit() {
        // China is checked first; the US and the Myanmar/Liberia checks both give 1 in all three
        // positions, and any other region falls back to 0.
        if (RegionUtils.isChinaRegion(RegionUtils.getRegion())) {
            return new Unit(0, 0, 0);
        } else if (RegionUtils.isUsRegion()) {
            return new Unit(1, 1, 1);
        } else if (RegionUtils.isMyanmarOrLiberia()) {
            return new Unit(1, 1, 1);
        }
        return new Unit(0, 0, 0);
    }
}
