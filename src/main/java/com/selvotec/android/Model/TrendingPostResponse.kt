/*
 * Holds one page of post details plus the total page count.
 */
package com.selvotec.android.Model

data class TrendingPostResponse(val list: List<PostDetailsModel>, val total_pages : Int)
