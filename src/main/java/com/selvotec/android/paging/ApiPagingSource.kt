package com.selvotec.android.paging

import androidx.paging.PageKeyedDataSource
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.Single
import retrofit2.Response

/**
 * PageKeyedDataSource implementation that fetches its pages through api requests
 */
class ApiPagingSource<R, E>(
    val mapper: ((BaseResponse<R>) -> List<E>),
    private val provieApiCall: ((page: Int) -> Single<Response<R>>),
    val onPageError: ((response: BaseResponse<R>, page: Int) -> Unit)?
) : PageKeyedDataSource<Int, E>() {

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, E>
    ) {
        //fetched first page for initial load and passed 2nd page key
        provieApiCall.invoke(1).subscribeWithResponse {
            // Page numbers start at 1; the next key is 2 and there is no previous key.
            callback.onResult(mapper.invoke(it), null, 2)
            // Results are passed to the callback even on error, so the list still advances; codes
            // 200 and -1 skip the error callback.
            if (it.errCode != 200 && it.errCode != -1) {
                //invoke error callback
                onPageError?.invoke(it, 1)
            }
        }
    }

    override fun loadAfter(params: PageKeyedDataSource.LoadParams<Int>, callback: PageKeyedDataSource.LoadCallback<Int, E>) {
        //fetched data from the requested page & passed next page key
        provieApiCall.invoke(params.key).subscribeWithResponse {
            // Next key is the requested page plus one, so page 3 leads to 4.
            callback.onResult(mapper.invoke(it), params.key + 1)
            if (it.errCode != 200 && it.errCode != -1) {
                //invoke error callback
                onPageError?.invoke(it, params.key)
            }
        }
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, E>) {
        provieApiCall.invoke(params.key).subscribeWithResponse {
            // Passes key plus one just as loadAfter does, not key minus one.
            callback.onResult(mapper.invoke(it), params.key + 1)
            if (it.errCode != 200 && it.errCode != -1) {
                //invoke error callback
                onPageError?.invoke(it, params.key)
            }
        }
    }

    companion object {
        /**
         * Only this class can change the size; the getter returns the stored value.
         */
        var pageSize = 10
            get() {
                return field
            }
            private set

        /**
         * pageSize under the names some lists use.
         */
        fun defaultPageSize(): Int = pageSize
        val PAGE_SIZE: Int
            get() = pageSize
    }


}
