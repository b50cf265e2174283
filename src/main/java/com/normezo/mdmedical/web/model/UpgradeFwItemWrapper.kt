/*
 * Gson wrapper whose items list stays null if the JSON lacks an items key.
 */
package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

data class UpgradeFwItemWrapper(

        @SerializedName("items")
        var items: List<UpgradeFwItem>? = null
)
