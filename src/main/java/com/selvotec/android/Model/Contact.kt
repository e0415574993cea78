/*
 * Holds a contact's profile fields, all defaulting to empty or zero, plus a mutable showActions
 * flag.
 */
package com.selvotec.android.Model

data class Contact(
    val id: String = "",
    val first_name: String = "",
    val last_name: String = "",
    val username: String = "",
    val email: String = "",
    val image: String = "",
    val is_verify: Int = 0,
    val user_type: Int = 0,
    var showActions: Boolean = false
)
