/*
 * Carries one user's profile fields as plain strings plus an is_tpin_set flag.
 */
package com.selvotec.android.Model

import androidx.annotation.Keep

@Keep
data class ChangeTpinModel (
    val userId: String,
    val first_name: String,
    val last_name: String,
    val handle: String,
    val email: String,
    val signup_mode: String,
    val mobile_number: String,
    val creation_time: String,
    val updated_at: String,
    val is_tpin_set: Boolean = false

)
