/*
 * Carries a reply using a subset of the request's JSON keys and types, leaving out blood pressure,
 * stdCvdRisk and the strength and risk scales.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

/**
 * Since every property has a default, Gson gets a no-argument constructor, so any key the reply
 * omits keeps the value written here.
 */
data class HealthResponse(
        @SerializedName("heartScore") var heartScore: Int = 34,
        @SerializedName("heartRate") var heartRate: Int = 78,
        @SerializedName("heartAge") var heartAge: Int = 12,
        @SerializedName("cvdRiskRev") var cvdRiskRev: Float = 12.1f,
        @SerializedName("stress") var stress: Int = 12,
        @SerializedName("fatigue") var fatigue: Float = 14.1f,
        @SerializedName("cardiacStrength") var cardiacStrength: Double = 14.1,
        @SerializedName("ansType") var ansType: Int = 3,
        @SerializedName("cardiacRisk") var cardiacRisk: Int = 1,
        @SerializedName("lf") var lf: Double = 2.2,
        @SerializedName("tp") var tp: Double = 2.2,
        @SerializedName("hf") var hf: Double = 2.2,
        @SerializedName("fatigueScale") var fatigueScale: List<Int>? = null)
