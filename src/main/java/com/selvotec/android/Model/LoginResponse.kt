/*
 * Holds the user record that Gson reads from a login reply. Each JSON key is bound to a property
 * through its SerializedName annotation, so the Kotlin names, such as handle for account_handle,
 * can differ from the keys.
 */
package com.selvotec.android.Model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. Gson then builds
 * through it, and any absent key leaves null, zero, false, or a fee of 5.0.
 */
data class LoginResponse(
        @SerializedName("user_id")
        var userId: String? = null,
        @SerializedName("profile_pic")
        var profile_pic: String? = null,
        @SerializedName("first_name")
        var firstName: String? = null,
        @SerializedName("last_name")
        var lastName: String? = null,

        @SerializedName("account_handle")
        var handle: String? = null,

        @SerializedName("email")
        var email: String? = null,

        @SerializedName("fee")
        var fee: Number = 5.0,

        @SerializedName("wallet_address")
        var walletAddress: String? = null,

        @SerializedName("gender")
        var gender: String? = null,

        @SerializedName("followings")
        var followings: Int = 0,

        @SerializedName("is_tpin_set")
        var isTpinSet:Boolean=false,

        @SerializedName("prefereces")
        var prefereces: PreferenceSettingModel? = null
)
