/*
 * Gson-mapped result reply that mirrors the request, except that health uses HealthResponse and
 * there is no additionalInfo map.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

data class ResultDataResponse(
        @SerializedName("health") var health: HealthResponse? = null,
        @SerializedName("disease") var disease: Disease? = null,
        @SerializedName("bioId") var bioId: BioId? = null,
        @SerializedName("algoVersion") var algoVersion: String? = "H2.0.3"
)
