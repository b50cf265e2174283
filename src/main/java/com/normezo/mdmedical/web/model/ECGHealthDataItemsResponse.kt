/*
 * Gson wrapper for a JSON items array of ECGHealthMetaData, null when absent.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

data class ECGHealthDataItemsResponse(
    @field:SerializedName("items")
    var items: List<ECGHealthMetaData>? = null
)
