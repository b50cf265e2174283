/*
 * Gson model of a sport record with a date, a source number, a summary and an optional list of
 * SportValueData entries.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

data class SportMetaData(
        @SerializedName("date")
        var date: String? = null,
        @SerializedName("source")
        var source: Int = 0,
        @SerializedName("summary")
        var summary: String? = null,
        @SerializedName("values")
        var values: List<SportValueData>? = null

)
