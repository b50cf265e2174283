package com.normezo.mdmedical.web.model

import com.c.a.a.c_2

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. An instance built
 * that way has generatedTime 0 and isOneself 1.
 */
data class BioIdFeedback(
    @field:c_2(a = "generatedTime")
    var generatedTime: Long = 0,
    @field:c_2(a = "isOneself")
    var isOneself: Int = 1
)
