/*
 * Gson body pairing an object name with one ECGHealthMetaData, both defaulting to null.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

data class ECGHealthDataRequest(
    @field:SerializedName("objectName")
    var objectName: String? = null,
    @field:SerializedName("metadata")
    var metadata: ECGHealthMetaData? = null
)
