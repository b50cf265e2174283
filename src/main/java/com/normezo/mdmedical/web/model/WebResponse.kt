package com.normezo.mdmedical.web.model

import com.c.a.a.c_2

/**
 * data stays null unless set, and code defaults to zero.
 */
data class WebResponse<T>(
    @field:c_2(a = "code")
    var code: Int = 0,
    @field:c_2(a = "message")
    var message: String? = null,
    @field:c_2(a = "data")
    var data: T? = null
)
