package com.normezo.mdmedical.web.model

import com.c.a.a.c_2

/**
 * Any field left unset keeps its fixed default, such as type "HEART", timeZone "Asia/Shanghai" and
 * bioIdMatchType "MATCHED". measureState and resultData are null. Data-class equality compares all
 * fifteen properties, so records differing only in updateTime are unequal.
 */
data class ECGHealthDataResponse(
    @field:c_2(a = "type")
    var type: String = "HEART",

    @field:c_2(a = "generatedTime")
    var generatedTime: Long = 0,

    @field:c_2(a = "timeZone")
    var timeZone: String = "Asia/Shanghai",

    @field:c_2(a = "online")
    var online: Int = 1,

    @field:c_2(a = "groupId")
    var groupId: Long = 0,

    @field:c_2(a = "deviceSource")
    var deviceSource: Int = 1,

    @field:c_2(a = "isAttention")
    var isAttention: Int = 1,

    @field:c_2(a = "isContainPPG")
    var isContainPPG: Int = 1,

    @field:c_2(a = "posture")
    var posture: String = "LIE",

    @field:c_2(a = "wearPosition")
    var wearPosition: String = "LEFT_HAND",

    @field:c_2(a = "measureState")
    var measureState: MeasureState? = null,

    @field:c_2(a = "resultData")
    var resultData: ResultDataResponse? = null,

    @field:c_2(a = "updateTime")
    var updateTime: Long = 0,

    @field:c_2(a = "ecgSamplingRate")
    var ecgSamplingRate: Int = 1,

    @field:c_2(a = "bioIdMatchType")
    var bioIdMatchType: String = "MATCHED"
)
