/*
 * Holds a chat's messages, an Int blocked flag and a text; each Message carries a type, MESSAGE by
 * default.
 */
package com.selvotec.android.Model

data class ChatMessage(
    val messages: List<Message>,
    val is_blocked: Int,
    val message: String
) {
    data class Message(
        val id: String = "",
        val user_id: String,
        val chat_id: String,
        val message: String = "",
        val is_read: Int = 0,
        var created_at: Long = 0,
        val updated_at: Long = 0,
        @Transient val type: MessageType = MessageType.MESSAGE,
    )

    enum class MessageType {
        MESSAGE, DATE_STICKER
    }
}
