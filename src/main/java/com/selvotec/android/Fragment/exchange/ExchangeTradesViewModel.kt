/*
 * Supplies a paged list of orders by giving ApiDataSourceFactory a page loader that calls the
 * exchange service's getOrders with listType, exchangePair and the page number. The call runs on
 * the io scheduler, and its result is delivered on the main thread. Outcomes reach the UI only
 * through the nullable successCallback and errorCallback, which the fragment sets before
 * observing. pagedList exposes the current factory so callers can invalidate it. The fee lookup is
 * a separate path through the repository singleton.
 */
package com.selvotec.android.Fragment.exchange

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.Exchange.Orders
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.repository.ExchangeRepository
import com.selvotec.android.utils.createPagedListConfig
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class ExchangeTradesViewModel (val listType: String?, val exchangePair: String)  :
    ViewModel(){
    private var repository: ExchangeRepository? = null
    var successCallback: ((Boolean) -> Unit)? = null
    var errorCallback: ((Boolean) -> Unit)? = null
    var pagedList :ApiDataSourceFactory<List<Orders>, Orders>? = null
        private set

     /**
      * Each call builds a new factory and LiveData and overwrites pagedList, so invalidating only
      * reaches the source behind the most recent call.
      */
     fun getOrdersLiveData(): LiveData<PagedList<Orders>>{
        val getOrders: (pageNumber: Int) -> Single<Response<List<Orders>>> = {
            page-> ApiUtils.getExchangeService().getOrders(listType.orEmpty(),exchangePair,page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess { response->
                    if (response.isSuccessful) {
                        // Fires for every successful page, not just the first.
                        successCallback?.invoke(true)
                    } else if (!response.isSuccessful && page == 1) {
                        // Failed responses are reported only for page 1, so a failing later page
                        // leaves the list shown as it is.
                        errorCallback?.invoke(true)
                    }
                }
        }
        // Passed to the factory as its error handler; only statusCode 1 reaches errorCallback, and
        // other codes are ignored here.
        var pageError: (message: BaseResponse<List<Orders>>, statusCode: Int) -> Unit ={
            message, statusCode -> if (statusCode == 1){
            errorCallback?.invoke(true)
        }
        }
        pagedList = ApiDataSourceFactory(extractOrders,getOrders,pageError)
        val config: PagedList.Config = createPagedListConfig()
        val data: LiveData<PagedList<Orders>> = LivePagedListBuilder<Int, Orders>(pagedList!!, config).build()
        return data
    }

    fun getPriceLiveData(): MutableLiveData<String>? {
        // The repository singleton is fetched on each call and stored, and its nullable LiveData
        // is returned as it is.
        repository = ExchangeRepository.getInstance()
        return repository?.fetchExchangeFee(exchangePair)

    }
}
