package com.normezo.mdmedical.models;

import android.databinding.i;

public class SettingViewModel {
    private static final String TAG = "SettingViewModel";
    /**
     * lFreq and hFreq each get their own i instance, created with the model.
     */
    public final i lFreq = new i();
    public final i hFreq = new i();
    public boolean heartType;
    public boolean hasFilter;
}
