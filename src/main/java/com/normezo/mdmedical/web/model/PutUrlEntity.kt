/*
 * Gson-mapped description of a stored file, holding a put URI and a get URI beside its file name,
 * file type and object name.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null.
 */
data class PutUrlEntity(
        @SerializedName("putURI") var putURI: String? = null,
        @SerializedName("getURI") var getURI: String? = null,
        @SerializedName("fileName") var fileName: String? = null,
        @SerializedName("fileType") var fileType: String? = null,
        @SerializedName("objectName") var objectName: String? = null
)
