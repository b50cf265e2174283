/*
 * Concrete implementation of the DataStore marker that holds no state.
 */
package com.normezo.mdmedical.viewmodel2.store;

public class SettingsStoreBase implements DataStore {

    public SettingsStoreBase() {

    }

}
