/*
 * Gson model pairing a generated time with an isOneself flag that defaults to 1.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

data class BioIdFeedback(
    @field:SerializedName("generatedTime")
    var generatedTime: Long = 0,
    @field:SerializedName("isOneself")
    var isOneself: Int = 1
)
