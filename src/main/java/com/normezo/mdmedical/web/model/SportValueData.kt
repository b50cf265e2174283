/*
 * Gson model of one entry in a SportMetaData values list; start and stop stay 0 when their JSON
 * keys are absent.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

data class SportValueData(
        @SerializedName("start")
        var start: Int = 0,
        @SerializedName("stop")
        var stop: Int = 0,
        @SerializedName("value")
        var value: String? = null,
        @SerializedName("heartRateData")
        var heartRateData: String? = null
)
