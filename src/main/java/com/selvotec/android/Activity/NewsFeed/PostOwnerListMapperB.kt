/*
 * Pulls the list out of a response, or returns an empty list when data is null; the post loader
 * uses it.
 */
package com.selvotec.android.Activity.NewsFeed

import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.PostOwner

internal class PostOwnerListMapperB {
    fun extractData(response: BaseResponse<List<PostOwner>>): List<PostOwner> {
        return response.data ?: emptyList()
    }

    companion object {
        val instance = PostOwnerListMapperB()
    }
}
