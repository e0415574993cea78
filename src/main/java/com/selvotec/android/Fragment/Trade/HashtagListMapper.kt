/*
 * Turns a paged API response into its hashtag list, returning an empty list when data or its list
 * is null.
 */
package com.selvotec.android.Fragment.Trade

import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.HashtagFilterModel

object HashtagListMapper : (BaseResponse<HashtagFilterModel>) -> List<HashtagFilterModel.HashtagFilterList>
{
    override fun invoke(response: BaseResponse<HashtagFilterModel>): List<HashtagFilterModel.HashtagFilterList> {
        return response.data?.list.orEmpty()
    }
}
