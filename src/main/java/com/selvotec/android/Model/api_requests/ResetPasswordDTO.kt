/*
 * Password-reset request body. Gson sends confirmPassword as "password_confirmation"; password,
 * otp and email keep their own names.
 */
package com.selvotec.android.Model.api_requests

import com.google.gson.annotations.SerializedName

data class ResetPasswordDTO(
    @SerializedName("password")
    val password: String,
    @SerializedName("password_confirmation")
    val confirmPassword: String,
    @SerializedName("otp")
    val otp: String,
    @SerializedName("email")
    val email: String)
