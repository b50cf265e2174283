package com.normezo.mdmedical.web.model

import com.c.a.a.c_2

/**
 * The index lists default to null rather than empty, so callers must handle null separately from
 * an empty list. The counts, times and afib_prob default to 0.
 */
data class Disease(
    @field:c_2(a = "pvc_indexes")
    var pvc_indexes: List<Int>? = null,

    @field:c_2(a = "pac_indexes")
    var pac_indexes: List<Int>? = null,

    @field:c_2(a = "stc_count")
    var stc_count: Int = 0,

    @field:c_2(a = "stc_time")
    var stc_time: Int = 0,

    @field:c_2(a = "sbc_count")
    var sbc_count: Int = 0,

    @field:c_2(a = "sbc_time")
    var sbc_time: Int = 0,

    @field:c_2(a = "afib_prob")
    var afib_prob: Int = 0
)
