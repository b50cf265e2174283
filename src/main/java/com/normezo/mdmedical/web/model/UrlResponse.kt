/*
 * Gson envelope of a code, a message and a PutUrlEntity payload; absent keys keep these defaults.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

data class UrlResponse(
        @SerializedName("code")
        var code: Int = 0,
        @SerializedName("message")
        var message: String? = null,
        @SerializedName("data")
        var data: PutUrlEntity? = null
)
