/*
 * Builds Paging data sources that fetch pages through a supplied API call and map each response to
 * list items. Each create() builds a new ApiPagingSource that shares the same mapper, call and
 * error callback.
 */
package com.selvotec.android.paging

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import com.selvotec.android.Model.BaseResponse
import io.reactivex.Single
import retrofit2.Response

class ApiDataSourceFactory<R, E>(
    private val mapper: ((BaseResponse<R>) -> List<E>),
    private val provieApiCall: (page: Int) -> Single<Response<R>>,
    private val onPageError: ((response: BaseResponse<R>, page: Int) -> Unit)? = null
) : DataSource.Factory<Int, E>() {

    //live data holding the most recently created data source
    val pagingData = MutableLiveData<PageKeyedDataSource<Int, E>>()

    override fun create(): DataSource<Int, E> {
        val pagingSource = ApiPagingSource<R, E>(mapper, provieApiCall, onPageError)
        //publish the newly created data source
        pagingData.postValue(pagingSource)
        // postValue delivers asynchronously, so observers of pagingData get the new source only
        // after create() has returned it.
        return pagingSource
    }
}
