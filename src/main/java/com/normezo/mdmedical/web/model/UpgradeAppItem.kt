/*
 * Gson model of the app upgrade details read from a JSON response.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

data class UpgradeAppItem(
        @SerializedName("forceUpgrade")
        var forceUpgrade: Int = -1,
        @SerializedName("channelUrl")
        var channelUrl: String? = null,
        @SerializedName("changeLog")
        var changeLog: String? = null,
        @SerializedName("versionName")
        var versionName: String? = null,
        @SerializedName("versionCode")
        var versionCode: Int = 0
)
