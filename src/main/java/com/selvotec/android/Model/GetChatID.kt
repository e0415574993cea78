/*
 * Holds a chat id with the from and to user ids.
 */
package com.selvotec.android.Model

data class GetChatID (
    val chat_id: String,
    val from_id: String,
    val to_id: String

)
