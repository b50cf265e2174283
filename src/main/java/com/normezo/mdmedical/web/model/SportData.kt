/*
 * Gson-mapped sync record for one deviceId and uuid, keeping separate last sync times for ECG, RR
 * and heart rate, an overall last sync time and a list of SportMetaData.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

/**
 * Sync times are non-null Longs that default to 0, while the identifiers and metadata default to
 * null.
 */
data class SportData(
        @SerializedName("deviceId") var deviceId: String? = null,
        @SerializedName("uuid") var uuid: String? = null,
        @SerializedName("lastECGSyncTime") var lastECGSyncTime: Long = 0,
        @SerializedName("lastRRSyncTime") var lastRRSyncTime: Long = 0,
        @SerializedName("lastHeartRateSyncTime") var lastHeartRateSyncTime: Long = 0,
        @SerializedName("lastSyncTime") var lastSyncTime: Long = 0,
        @SerializedName("metadata") var metadata: List<SportMetaData>? = null
)
