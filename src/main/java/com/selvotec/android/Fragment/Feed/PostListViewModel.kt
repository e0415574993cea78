/*
 * Builds the paged post list for one feed type. dataSourceFactory requests each page from
 * getHomeTimeline with the type name and page number, runs the request on the IO scheduler and
 * delivers the result on the main thread. A response whose data is null maps to an empty list.
 * pagedList wraps the factory, and every successful page posts true to loadCompleted.
 */
package com.selvotec.android.Fragment.Feed

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.utils.createPagedListConfig

class PostListViewModel(timelineType: FragmentFeed.FeedType): ViewModel() {
    /**
     * Only ever set to true; postValue lets it be written from any thread.
     */
    val loadCompleted: MutableLiveData<Boolean>? = MutableLiveData()

    val dataSourceFactory = ApiDataSourceFactory(
            mapper = { response: BaseResponse<List<PostDetailsModel>> -> response.data ?: emptyList() },
            provieApiCall = { page: Int ->
                ApiUtils.getAPIService()
                        .getHomeTimeline(
                                timelineType.name,
                                page
                        )
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnSuccess {
                            // Fires on every successful page, not just the first one.
                            loadCompleted?.postValue(true)
                        }
            }
    )

    /**
     * Pages are requested only while this LiveData has an active observer.
     */
    val pagedList: LiveData<PagedList<PostDetailsModel>> =
            LivePagedListBuilder(
                    dataSourceFactory,
                    createPagedListConfig()
            ).build()
}
