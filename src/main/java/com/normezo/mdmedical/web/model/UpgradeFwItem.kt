/*
 * Gson model of one firmware upgrade entry; UpgradeFwItemWrapper carries a list of these under the
 * items key.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

data class UpgradeFwItem(
        @SerializedName("firmwareVersion")
        var firmwareVersion: String? = null,
        @SerializedName("fileUrl")
        var fileUrl: String? = null,
        @SerializedName("md5Content")
        var md5Content: String? = null,
        @SerializedName("appVersion")
        var appVersion: String? = null,
        @SerializedName("changeLog")
        var changeLog: String? = null,
        @SerializedName("deviceType")
        var deviceType: Int = 0,
        @SerializedName("source")
        var source: Int = 0,
        @SerializedName("productVersion")
        var productVersion: String? = null
)
