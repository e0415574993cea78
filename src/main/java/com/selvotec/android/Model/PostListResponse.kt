/*
 * Pairs a list of PostDetailsModel items with a total_pages count.
 */
package com.selvotec.android.Model

data class PostListResponse(val list:List<PostDetailsModel>, val total_pages:Int)
