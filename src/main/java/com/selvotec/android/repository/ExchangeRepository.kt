/*
 * Fetches the trading fee for one exchange pair from the exchange service and exposes it as
 * LiveData. Each call returns a fresh MutableLiveData, which the response handler fills when the
 * call completes. It posts the fee text when errCode is 200 and an empty string otherwise.
 * getInstance hands out one shared repository.
 */
package com.selvotec.android.repository

import androidx.lifecycle.MutableLiveData
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.ExchangeFeeModel
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class ExchangeRepository {

    companion object {
        private var instance: ExchangeRepository? = null

        /**
         * Creates the instance on the first call and returns the same one afterwards.
         */
        fun getInstance(): ExchangeRepository {

            if (instance == null) {
                instance = ExchangeRepository()
            }

            return instance as ExchangeRepository
        }
    }

    fun fetchExchangeFee(exchangePair: String): MutableLiveData<String> {
        val exchangeFeeLiveData = MutableLiveData<String>()
        // The returned LiveData holds nothing until the request finishes, so callers must observe
        // it rather than read it at once.
        val responseObservable = ApiUtils.getExchangeService()
            .getExchangeSettings(exchangePair)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess(ExchangeFeeNoOpConsumer())

        subscribeWithResponse(
            responseObservable,
            ExchangeFeeResponseHandler(exchangeFeeLiveData)
        )
        return exchangeFeeLiveData
    }

    class ExchangeFeeNoOpConsumer : Consumer<Response<ExchangeFeeModel>> {
        override fun accept(t: Response<ExchangeFeeModel>?) {

        }

    }

    class ExchangeFeeResponseHandler(private val liveData: MutableLiveData<String>) :
        (BaseResponse<ExchangeFeeModel>) -> Unit {
        override fun invoke(response: BaseResponse<ExchangeFeeModel>) {
            handleResponse(response)
        }

        private fun handleResponse(response: BaseResponse<ExchangeFeeModel>) {
            // If the code is 200 but data is null, the posted fee is null, which differs from the
            // empty string posted for a failed code.
            if (response.errCode != 200) {
                liveData.postValue("")
            } else {
                liveData.postValue(response.data?.trade_fee)
            }
        }
    }
}
