/*
 * Pairs a response carrying a message with the nested request body for changing a user's password.
 */
package com.selvotec.android.Model

data class ChangePasswordModel(
    val message: String
) {
    data class ChangePasswordRequest(
        val user_id: String,
        val old_password: String,
        val new_password: String,
        val confirm_new_password: String
    )
}
