package com.selvotec.android.Fragment.Feed

import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.PostListResponse

object PostListMapper : (BaseResponse<PostListResponse>) -> List<PostDetailsModel> {

    /**
     * This contains logic to map a model of network call to appropriate
     * list of post details
     */
    override fun invoke(it: BaseResponse<PostListResponse>): List<PostDetailsModel> {
        // A response without data or list maps to an empty page, which paging treats as the end of
        // the data.
        return it.data?.list ?: listOf()
    }
}
