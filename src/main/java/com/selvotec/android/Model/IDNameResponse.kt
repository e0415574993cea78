/*
 * Pairs an id, which defaults to 0, with a name that must be given.
 */
package com.selvotec.android.Model

import com.google.gson.annotations.SerializedName

data class IDNameResponse(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("name") var name: String
)
