/*
 * Contact request body. Gson writes wallet under the JSON key "wallet_address"; the other fields
 * keep their own names.
 */
package com.selvotec.android.Model.api_requests

import com.google.gson.annotations.SerializedName

data class ContactDTO (
    @SerializedName("handle")
    val handle: String,
    @SerializedName("wallet_address")
    val wallet: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("note")
    val note: String)
