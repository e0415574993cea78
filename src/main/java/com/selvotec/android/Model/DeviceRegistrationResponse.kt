/*
 * Holds a public and private key; Gson maps them from the snake_case JSON names.
 */
package com.selvotec.android.Model

import com.google.gson.annotations.SerializedName

data class DeviceRegistrationResponse(
    @SerializedName("public_key")
    var publicKey: String? = null,

    @SerializedName("private_key")
    var privateKey: String? = null

)
