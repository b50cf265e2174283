/*
 * Holds the metadata of one heart ECG measurement as a mutable data class whose properties Gson
 * maps to and from the JSON keys named in the SerializedName annotations. Every property has a
 * default, so an instance can be built with no arguments and then filled field by field before it
 * is serialized.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

/**
 * Object-typed properties such as bioIdFeedback, measureState and resultData default to null,
 * while numeric ones default to fixed values such as generatedTime 0 and similarityDegree 12.32,
 * so a caller must set each value it needs.
 */
data class ECGHealthMetaData(
        @field:SerializedName("type")
        var type: String? = "HEART",
        @SerializedName("memberId")
        var memberId: String? = null,
        @SerializedName("generatedTime")
        var generatedTime: Long = 0,
        @SerializedName("measureSeconds")
        var measureSeconds: Long = 0,
        @SerializedName("timeZone")
        var timeZone: String? = "Asia/Shanghai",
        @SerializedName("online")
        var online: Int = 1,
        @SerializedName("groupId")
        var groupId: Long = 0,
        @SerializedName("deviceSource")
        var deviceSource: Int = 1,
        @SerializedName("isAttention")
        var isAttention: Int = 1,
        @SerializedName("isContainPPG")
        var isContainPPG: Int = 0,
        @SerializedName("similarityDegree")
        var similarityDegree: Float = 12.32f,
        @SerializedName("bioIdFeedback")
        var bioIdFeedback: BioIdFeedback? = null,
        @SerializedName("bioIdMatchType")
        var bioIdMatchType: String? = "MATCHED",
        @SerializedName("posture")
        var posture: String? = "LIE",
        @SerializedName("wearPosition")
        var wearPosition: String? = "LEFT_HAND",
        @SerializedName("measureState")
        var measureState: MeasureState? = null,
        @SerializedName("errorCause")
        var errorCause: Int = 0,
        @SerializedName("resultData")
        var resultData: ResultDataRequest? = null,
        @SerializedName("ecgSamplingRate")
        var ecgSamplingRate: Int = 1,
        @SerializedName("rawDataURI")
        var rawDataURI: String? = null,
        @SerializedName("generateAppName")
        var generateAppName: String? = null

)
