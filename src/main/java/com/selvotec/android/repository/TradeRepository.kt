package com.selvotec.android.repository

import androidx.lifecycle.r
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.TradeFeeModel
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import retrofit2.q

class TradeRepository {

    companion object {

    }

    /**
     * Returns a new live data per call; it gets one value, either the model or null.
     */
    fun fetchTradeFee(): r<TradeFeeModel> {
        val tradeFeeLiveData = r<TradeFeeModel>()
        val feesResponseObservable = ApiUtils.getTradeService()
            .getTradeFee()
            .b(io.reactivex.g.a.b())
            .a(AndroidSchedulers.mainThread())
            .b(TradeFeeNoOpConsumer())

        subscribeWithResponse(feesResponseObservable, TradeFeeResponseHandler(tradeFeeLiveData))
        return tradeFeeLiveData
    }

    /**
     * Does nothing with the raw response; the handler below publishes the result.
     */
    class TradeFeeNoOpConsumer : Consumer<q<TradeFeeModel>> {
        override fun accept(t: q<TradeFeeModel>?) {
        }
    }

    class TradeFeeResponseHandler(private val liveData: r<TradeFeeModel>) :
        (BaseResponse<TradeFeeModel>) -> Unit {
        override fun invoke(response: BaseResponse<TradeFeeModel>) {
            handleResponse(response)
        }

        private fun handleResponse(response: BaseResponse<TradeFeeModel>) {
            // Failure publishes null, so observers must handle null as well as a missing data
            // field on success.
            if (response.errCode != 200) {
                liveData.b(null)
            } else {
                liveData.b(response.data)
            }
        }
    }
}
