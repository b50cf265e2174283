/*
 * Gson model carrying two nullable index lists and five integer counters and times, each bound to
 * its snake_case JSON key.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so the index lists stay null and the Int fields stay 0 when the
 * JSON omits them.
 */
data class Disease(
    @field:SerializedName("pvc_indexes")
    var pvc_indexes: List<Int>? = null,

    @field:SerializedName("pac_indexes")
    var pac_indexes: List<Int>? = null,

    @field:SerializedName("stc_count")
    var stc_count: Int = 0,

    @field:SerializedName("stc_time")
    var stc_time: Int = 0,

    @field:SerializedName("sbc_count")
    var sbc_count: Int = 0,

    @field:SerializedName("sbc_time")
    var sbc_time: Int = 0,

    @field:SerializedName("afib_prob")
    var afib_prob: Int = 0
)
