/*
 * Carries one page of post activity entries alongside offset and limit values.
 */
package com.selvotec.android.Model.Trade

data class TradeActivityModel(val data: List<Data>, val offset: String, val limit: Int) {

    enum class ActivityRequestType {
        following, follower
    }

    data class Data(
            val post_id: String,
            val post_image: String,
            val updated_at: String,
            val activity: String)
}
