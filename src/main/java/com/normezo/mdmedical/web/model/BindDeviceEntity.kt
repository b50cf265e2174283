/*
 * Maps JSON keys to properties through SerializedName, so a Kotlin name can differ from its key,
 * as lastSyncHrTime reads hr_last_sync_time.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

/**
 * Since mac has no default, there is no no-argument constructor, so Gson without an
 * InstanceCreator skips the constructor: absent keys leave bindingStatus and status null rather
 * than 0, and mac can be null.
 */
data class BindDeviceEntity(
    /*MAC地址*/
    @SerializedName("mac") var mac: String,
    @SerializedName("activeStatus") var activeStatus: Int? = null,
    @SerializedName("uid") var uid: Long? = null,
    @SerializedName("deviceid") var deviceId: String? = null,
    @SerializedName("device_type") var deviceType: Int? = null,
    @SerializedName("device_source") var deviceSource: Int? = null,
    @SerializedName("auth_key") var authKey: String? = null,
    @SerializedName("bind_timezone") var bindTimezone: Int? = null,
    @SerializedName("app_time") var appTime: Long = 0L,
    @SerializedName("binding_status") var bindingStatus: Int? = 0,
    @SerializedName("status") var status: Int? = 0,
    @SerializedName("fw_version") var fwVersion: String? = null,
    @SerializedName("last_sync_data_time") var lastSyncDataTime: Long? = null,
    @SerializedName("last_update_time") var lastUpdateTime: Long = 0L,
    @SerializedName("hr_last_sync_time") var lastSyncHrTime: Long? = null,
    @SerializedName("sn") var sn: String? = null,
    @SerializedName("displayName") var displayName: String? = null
)
