package com.normezo.mdmedical.web.model

import com.c.a.a.c_2

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. Numeric
 * fields default to zero, not null, so an unset height, weight, gender or blood type looks the
 * same as an explicit zero. Text fields and healthInfo default to null. Each annotation key
 * matches its property name exactly.
 */
data class UserProfile(
        @field:c_2(a = "applicationName")
        var applicationName: String? = null,
        @field:c_2(a = "applicationPlatform")
        var applicationPlatform: String? = null,
        @field:c_2(a = "birthday")
        var birthday: String? = null,
        @field:c_2(a = "careerType")
        var careerType: Int = 0,
        @field:c_2(a = "city")
        var city: String? = null,
        @field:c_2(a = "country")
        var country: String? = null,
        @field:c_2(a = "createTime")
        var createTime: Long = 0L,
        @field:c_2(a = "gender")
        var gender: Int = 0,
        @field:c_2(a = "height")
        var height: Float = 0F,
        @field:c_2(a = "iconUrl")
        var iconUrl: String? = null,
        @field:c_2(a = "idSource")
        var idSource: String? = null,
        @field:c_2(a = "lastUpdateTime")
        var lastUpdateTime: Long = 0L,
        @field:c_2(a = "nickName")
        var nickName: String? = null,
        @field:c_2(a = "originalAvatar")
        var originalAvatar: String? = null,
        @field:c_2(a = "regId")
        var regId: String? = null,
        @field:c_2(a = "userId")
        var userId: String? = null,
        @field:c_2(a = "weight")
        var weight: Float = 0F,
        @field:c_2(a = "waistline")
        var waistline: Float = 0F,
        @field:c_2(a = "hipline")
        var hipline: Float = 0F,
        @field:c_2(a = "aboBT")
        var aboBT: Int = 0,
        @field:c_2(a = "rhBT")
        var rhBT: Int = 0,
        @field:c_2(a = "healthInfo")
        var healthInfo: HealthInfo? = null,
        @field:c_2(a = "preferredLanguage")
        var preferredLanguage: String? = null
)
