/*
 * Holds a paged list of posts that is built once, when the view model is created. Scope all reads
 * the timeline of the given type, and any other scope reads one user's posts. Each page goes
 * through an ApiDataSourceFactory into pagedList, and loadCallback hears about successful loads.
 */
package com.selvotec.android.Fragment.Feed

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.PostTradesModel
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.utils.SearchScope
import com.selvotec.android.utils.createPagedListConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TimelineViewModel(timelineType:FragmentFeed.FeedType,scope:SearchScope?,username:String?):ViewModel() {

    val dataSourceFactory: ApiDataSourceFactory<List<PostTradesModel>, PostTradesModel>
    val pagedList: LiveData<PagedList<PostTradesModel>>
    var loadCallback:((isLoaded: Boolean)->Unit)?=null

    init {
     // A response without data becomes an empty list, not null.
     val mapper :(input: BaseResponse<List<PostTradesModel>>) -> List<PostTradesModel> = {
         it.data?: listOf<PostTradesModel>()
     }
     val apiCall = { pageNo:Int ->
            val single = if(scope==SearchScope.all){
                ApiUtils.getAPIService().getTimelineTrades(timelineType.name, pageNo)
            }else{
                // A null scope also lands here and sends a null scope name. A null username is
                // sent as "".
                ApiUtils.getAccountApi().getUserPosts(username?:"",scope?.name,pageNo)
            }
            single
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
               .doOnSuccess {
                        // Runs on the main thread and only on success, with true; a failed request
                        // never invokes it.
                        loadCallback?.invoke(true)
                    }
        }
        dataSourceFactory= ApiDataSourceFactory(mapper, apiCall)
        pagedList = LivePagedListBuilder(dataSourceFactory, createPagedListConfig()).build()

    }
}
