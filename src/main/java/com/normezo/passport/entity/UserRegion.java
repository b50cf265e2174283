/*
 * Gson-mapped pair of region codes, read from current_region and target_region, extending Entity.
 * It only stores and prints them.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

public class UserRegion extends Entity {

    /**
     * Either value stays null when its JSON key is absent.
     */
    @SerializedName("current_region")
    private String currentRegion;
    @SerializedName("target_region")
    private String targetRegion;

    public String getCurrentRegion() {
        return currentRegion;
    }

    public String getTargetRegion() {
        return targetRegion;
    }

    public void setCurrentRegion(String currentRegion) {
        this.currentRegion = currentRegion;
    }

    public void setTargetRegion(String targetRegion) {
        this.targetRegion = targetRegion;
    }

    @Override
    public String toString() {
        return "UserRegion{" +
               "currentRegion='" + currentRegion + '\'' +
               ", targetRegion='" + targetRegion + '\'' +
               '}';
    }
}
