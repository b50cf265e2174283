/*
 * Gson-mapped measurement context: a scene name plus optional body-state and mental-state string
 * lists.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

/**
 * Scene defaults to LEFT_HAND whenever it is not supplied.
 */
data class MeasureState(
    @SerializedName("measureScene") var measureScene: String? = "LEFT_HAND",
    @SerializedName("bodyState") var bodyState: List<String>? = null,
    @SerializedName("mentalState") var mentalState: List<String>? = null
)
