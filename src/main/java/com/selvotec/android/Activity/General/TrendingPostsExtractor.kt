/*
 * Turns a trending-posts API response into the list of posts it carries, giving an empty list when
 * the data or its list is null.
 */
package com.selvotec.android.Activity.General

import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.TrendingPostResponse

internal object TrendingPostsExtractor : (BaseResponse<TrendingPostResponse>) -> List<PostDetailsModel> {
    override fun invoke(apiResponse: BaseResponse<TrendingPostResponse>): List<PostDetailsModel> {
        return (apiResponse.data?.list.orEmpty())
    }
}
