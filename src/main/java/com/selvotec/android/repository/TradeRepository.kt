/*
 * Loads trade fee settings from the trade service into LiveData. fetchTradeFee starts the request
 * on the io scheduler and returns a new MutableLiveData at once. TradeFeeResponseHandler later
 * posts the whole model, or null when errCode is not 200.
 */
package com.selvotec.android.repository

import androidx.lifecycle.MutableLiveData
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.TradeFeeModel
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class TradeRepository {

    companion object {

    }

    fun fetchTradeFee(): MutableLiveData<TradeFeeModel> {
        val tradeFeeLiveData = MutableLiveData<TradeFeeModel>()
        val feesResponseObservable = ApiUtils.getTradeService()
            .getTradeSettings()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(TradeFeeNoOpConsumer())

        // Each call makes its own request and its own LiveData; nothing is cached between calls.
        subscribeWithResponse(feesResponseObservable, TradeFeeResponseHandler(tradeFeeLiveData))
        return tradeFeeLiveData
    }

    class TradeFeeNoOpConsumer : Consumer<Response<TradeFeeModel>> {
        override fun accept(t: Response<TradeFeeModel>?) {
        }
    }

    class TradeFeeResponseHandler(private val liveData: MutableLiveData<TradeFeeModel>) :
        (BaseResponse<TradeFeeModel>) -> Unit {
        override fun invoke(response: BaseResponse<TradeFeeModel>) {
            handleResponse(response)
        }

        private fun handleResponse(response: BaseResponse<TradeFeeModel>) {
            // A 200 response with no data also posts null, so observers cannot tell it apart from
            // a failure by value alone.
            if (response.errCode != 200) {
                liveData.postValue(null)
            } else {
                liveData.postValue(response.data)
            }
        }
    }
}
