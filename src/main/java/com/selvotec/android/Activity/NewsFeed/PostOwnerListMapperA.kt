/*
 * Pulls the list out of a response, turning null data into an empty list; the hashtag loader uses
 * it.
 */
package com.selvotec.android.Activity.NewsFeed

import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.PostOwner

internal class PostOwnerListMapperA {
    fun extractData(response: BaseResponse<List<PostOwner>>): List<PostOwner> {
        return response.data ?: emptyList()
    }

    companion object {
        val instance = PostOwnerListMapperA()
    }
}
