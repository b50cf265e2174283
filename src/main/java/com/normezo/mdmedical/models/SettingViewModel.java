package com.normezo.mdmedical.models;

import android.databinding.ObservableFloat;

public class SettingViewModel {
    private static final String TAG = "SettingViewModel";
    /**
     * lFreq and hFreq each get their own ObservableFloat instance, created with the model.
     */
    public final ObservableFloat lFreq = new ObservableFloat();
    public final ObservableFloat hFreq = new ObservableFloat();
    public boolean heartType;
    public boolean hasFilter;
}
