package com.normezo.mdmedical.web.model

import com.c.a.a.c_2

/**
 * Both fields are nullable and default to null.
 */
data class ECGHealthDataRequest(
    @field:c_2(a = "objectName")
    var objectName: String? = null,
    @field:c_2(a = "metadata")
    var metadata: ECGHealthMetaData? = null
)
