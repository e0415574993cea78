/*
 * Describes one account deactivation reason option parsed by Gson.
 */
package com.selvotec.android.Model

import com.google.gson.annotations.SerializedName

data class GetAccountDeactivation(
    val id: Int,
    @SerializedName(value = "reason", alternate = ["option"])
    val reason: String,
    @SerializedName("is_textarea")
    val isExtraReasonRequired: Int,
    val is_active: Int
)
