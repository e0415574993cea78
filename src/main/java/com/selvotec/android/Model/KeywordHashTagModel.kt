/*
 * Pairs one list of keyword entries with a total_pages count.
 */
package com.selvotec.android.Model

data class KeywordHashTagModel(
    val list: List<X>,
    val total_pages: Int
) {
    /**
     * Nested, so outside code refers to it as KeywordHashTagModel.X.
     */
    data class X(
        val created_at: Int,
        val follow_status: Int,
        val keyword: String,
        val keyword_id: String,
        val post_count: Int
    )
}
