/*
 * Maps four JSON keys, server_time, status, userid and nickname, to nullable properties that stay
 * null when a key is absent.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

data class BindStatusEntity(
    @SerializedName("server_time") var time: Long? = null,
    @SerializedName("status") var status: Int? = null,
    @SerializedName("userid") var userId: Long? = null,
    @SerializedName("nickname") var name: String? = null
)
