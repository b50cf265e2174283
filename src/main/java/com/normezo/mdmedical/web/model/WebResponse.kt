/*
 * Generic Gson envelope carrying a numeric code, an optional message and a payload of type T.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

data class WebResponse<T>(
    @field:SerializedName("code")
    var code: Int = 0,
    @field:SerializedName("message")
    var message: String? = null,
    @field:SerializedName("data")
    var data: T? = null
)
