/*
 * Gson model for one ECG record, combining scalar fields such as timestamps, time zone, posture
 * and wear position with a nested MeasureState and ResultDataResponse.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin generates a no-argument constructor, so a key
 * missing from the JSON keeps its default, for example type "HEART" or bioIdMatchType "MATCHED",
 * and both nested objects stay null.
 */
data class ECGHealthDataResponse(
    @field:SerializedName("type")
    var type: String = "HEART",

    @field:SerializedName("generatedTime")
    var generatedTime: Long = 0,

    @field:SerializedName("timeZone")
    var timeZone: String = "Asia/Shanghai",

    @field:SerializedName("online")
    var online: Int = 1,

    @field:SerializedName("groupId")
    var groupId: Long = 0,

    @field:SerializedName("deviceSource")
    var deviceSource: Int = 1,

    @field:SerializedName("isAttention")
    var isAttention: Int = 1,

    @field:SerializedName("isContainPPG")
    var isContainPPG: Int = 1,

    @field:SerializedName("posture")
    var posture: String = "LIE",

    @field:SerializedName("wearPosition")
    var wearPosition: String = "LEFT_HAND",

    @field:SerializedName("measureState")
    var measureState: MeasureState? = null,

    @field:SerializedName("resultData")
    var resultData: ResultDataResponse? = null,

    @field:SerializedName("updateTime")
    var updateTime: Long = 0,

    @field:SerializedName("ecgSamplingRate")
    var ecgSamplingRate: Int = 1,

    @field:SerializedName("bioIdMatchType")
    var bioIdMatchType: String = "MATCHED"
)
