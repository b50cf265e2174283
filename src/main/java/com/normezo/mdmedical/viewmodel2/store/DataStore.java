/*
 * Empty marker interface, implemented by store classes such as SettingsStoreBase.
 */
package com.normezo.mdmedical.viewmodel2.store;

public interface DataStore {

}
