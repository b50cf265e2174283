package com.normezo.mdmedical.web.model

import com.c.a.a.c_2

/**
 * items defaults to null, not an empty list, so it must be null-checked before iterating.
 */
data class ECGHealthDataItemsResponse(
    @field:c_2(a = "items")
    var items: List<ECGHealthMetaData>? = null
)
