/*
 * Holds one page of in-app notifications and the total page count; each item names the kind of
 * object it refers to and that object's id.
 */
package com.selvotec.android.Model

import com.google.gson.annotations.SerializedName

data class InAppNotificationModel(
    val list: List<NotificationList>,
    val total_pages: Int
) {
    data class NotificationList(
        val date: String,
        val id: Long,
        val image: String,
        val created_at: Long,
        @SerializedName("object") val objectType: NotificationTypes,
        val object_id: String,
        val title: String,
        val type: String
    )

    /**
     * Gson matches these constant names exactly, case included, against the JSON "object" value.
     */
    enum class NotificationTypes {
        post,
        user,
        ITD
    }
}
