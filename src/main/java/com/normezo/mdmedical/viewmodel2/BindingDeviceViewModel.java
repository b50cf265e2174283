/*
 * Holds empty LiveData slots for a device list and an unbind result, plus a SettingsStoreBase
 * typed as DataStore. All three are created in an instance initializer, which is what assigns the
 * final repository field.
 */
package com.normezo.mdmedical.viewmodel2;

import android.arch.lifecycle.MutableLiveData;

import com.normezo.mdmedical.models.BindingDevice;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.viewmodel2.store.DataStore;
import com.normezo.mdmedical.viewmodel2.store.SettingsStoreBase;

import java.util.List;

public class BindingDeviceViewModel {
    private final DataStore repository;

    private MutableLiveData<Resource<List<BindingDevice>>> deviceListLiveData;
    private MutableLiveData<Resource<Void>> unbindLiveData;

    {
        deviceListLiveData = new MutableLiveData<>();
        unbindLiveData = new MutableLiveData<>();
        repository = new SettingsStoreBase();

    }
}
