/*
 * Login request body. Gson sends token as "firebase_token" and deviceId as "device_id"; @Keep
 * stops code shrinking from removing the class.
 */
package com.selvotec.android.Model.api_requests

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LoginRQ constructor(val email: String, val password: String, @SerializedName("firebase_token") val token: String, @SerializedName("device_id") val deviceId: String)
