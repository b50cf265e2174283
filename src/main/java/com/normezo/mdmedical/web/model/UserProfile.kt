/*
 * Holds a user profile in the shape Gson reads and writes, with each property bound to a JSON key
 * of the same spelling. The @field: target puts each SerializedName on the backing field, which is
 * where Gson reads it.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. When Gson builds
 * an instance through it, keys missing from the JSON leave strings and healthInfo null and numbers
 * at zero. As a data class with var properties, instances compare by value and can be changed in
 * place.
 */
data class UserProfile(
        @field:SerializedName("applicationName")
        var applicationName: String? = null,
        @field:SerializedName("applicationPlatform")
        var applicationPlatform: String? = null,
        @field:SerializedName("birthday")
        var birthday: String? = null,
        @field:SerializedName("careerType")
        var careerType: Int = 0,
        @field:SerializedName("city")
        var city: String? = null,
        @field:SerializedName("country")
        var country: String? = null,
        @field:SerializedName("createTime")
        var createTime: Long = 0L,
        @field:SerializedName("gender")
        var gender: Int = 0,
        @field:SerializedName("height")
        var height: Float = 0F,
        @field:SerializedName("iconUrl")
        var iconUrl: String? = null,
        @field:SerializedName("idSource")
        var idSource: String? = null,
        @field:SerializedName("lastUpdateTime")
        var lastUpdateTime: Long = 0L,
        @field:SerializedName("nickName")
        var nickName: String? = null,
        @field:SerializedName("originalAvatar")
        var originalAvatar: String? = null,
        @field:SerializedName("regId")
        var regId: String? = null,
        @field:SerializedName("userId")
        var userId: String? = null,
        @field:SerializedName("weight")
        var weight: Float = 0F,
        @field:SerializedName("waistline")
        var waistline: Float = 0F,
        @field:SerializedName("hipline")
        var hipline: Float = 0F,
        @field:SerializedName("aboBT")
        var aboBT: Int = 0,
        @field:SerializedName("rhBT")
        var rhBT: Int = 0,
        @field:SerializedName("healthInfo")
        var healthInfo: HealthInfo? = null,
        @field:SerializedName("preferredLanguage")
        var preferredLanguage: String? = null
)
