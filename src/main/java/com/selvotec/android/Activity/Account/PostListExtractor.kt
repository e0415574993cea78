/*
 * Maps a post-list response to its posts, returning an empty list when data or list is null; used
 * as the bookmark paging mapper.
 */
package com.selvotec.android.Activity.Account

import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.PostListResponse

internal object PostListExtractor : (BaseResponse<PostListResponse>) -> List<PostDetailsModel> {
    override fun invoke(it: BaseResponse<PostListResponse>): List<PostDetailsModel> {
        return it.data?.list.orEmpty()
    }
}
