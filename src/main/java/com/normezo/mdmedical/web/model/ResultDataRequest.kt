/*
 * Gson-mapped result payload that pairs health, disease and bioId sections with an algorithm
 * version and a free-form additionalInfo map.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is optional, and algoVersion defaults to H2.0.3 unless the caller sets another
 * value.
 */
data class ResultDataRequest(
        @SerializedName("health") var health: HealthRequest? = null,
        @SerializedName("disease") var disease: Disease? = null,
        @SerializedName("bioId") var bioId: BioId? = null,
        @SerializedName("algoVersion") var algoVersion: String? = "H2.0.3",
        @SerializedName("additionalInfo") var additionalInfo: HashMap<String, Any>? = null
)
