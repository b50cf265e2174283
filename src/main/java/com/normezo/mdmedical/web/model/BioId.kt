/*
 * Maps transactionId and isBioId from JSON, and a missing isBioId stays 0.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

data class BioId(
    @SerializedName("transactionId")
    var transactionId: String? = null,
    @SerializedName("isBioId")
    var isBioId: Int = 0
)
