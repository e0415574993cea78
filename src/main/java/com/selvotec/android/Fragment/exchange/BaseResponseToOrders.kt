/*
 * Pulls the order list out of an API response, yielding an empty list when data is null.
 */
package com.selvotec.android.Fragment.exchange

import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.Exchange.Orders

internal val extractOrders : (inputData: BaseResponse<List<Orders>>)-> List<Orders> = { inputData ->
    inputData.data.orEmpty()
}
