/*
 * Holds the storage access details read from JSON: key id, bucket, object name, signature and
 * expiry.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

/**
 * Missing keys leave strings null and expires 0.
 */
data class FileResponse(
        @SerializedName("accessKeyId")
        var accessKeyId: String? = null,
        @SerializedName("bucketName")
        var bucketName: String? = null,
        @SerializedName("expires")
        var expires: Long = 0,
        @SerializedName("objectName")
        var objectName: String? = null,
        @SerializedName("signature")
        var signature: String? = null

)
