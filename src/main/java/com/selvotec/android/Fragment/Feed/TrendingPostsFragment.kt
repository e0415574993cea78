/*
 * Shows paged search results of timeline posts in a RecyclerView with pull-to-refresh. The first
 * load, each swipe and each search call loadPosts. loadPosts builds a fresh data source factory
 * and LiveData list for the current query and hands each emitted list to the adapter. The RxJava
 * hooks on each page request drive the refresh spinner and the empty view. For page 1, onPageError
 * shows a server error message in the empty view.
 */
package com.selvotec.android.Fragment.Feed

import com.selvotec.android.ViewIds
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Adapter.FeedTimeLineAdapter
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.TrendingPostResponse
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.paging.ApiPagingSource
import com.selvotec.android.utils.PostType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class TrendingPostsFragment:BaseFragment() {

     private var adapter: FeedTimeLineAdapter?=null
     private var query:String = ""
     /**
      * Replaced on every loadPosts, so it always belongs to the latest query.
      */
     lateinit var itemDataSourceFactory:ApiDataSourceFactory<TrendingPostResponse,PostDetailsModel>
     private var currentPagedList: LiveData<PagedList<PostDetailsModel>>? = null
     override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_post,container,false)
     }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val manager = LinearLayoutManager(activity)
        // The layout manager must be set before the adapter, or the list cannot lay out its items.
        requireView().findViewById<RecyclerView>(ViewIds.Id.rvTrendingPosts).layoutManager = manager
        adapter = FeedTimeLineAdapter(requireView().findViewById<RecyclerView>(R.id.rvTrendingPosts),context = baseActivity,postType = PostType.none,moreOptionClick = {
        })
            requireView().findViewById<RecyclerView>(ViewIds.Id.rvTrendingPosts)?.apply {
             adapter = this@TrendingPostsFragment.adapter

         }


    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A swipe reloads from page 1 with the query currently stored, not an empty one.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpTrendingPost).setOnRefreshListener {
            getBaseActivity()?.run {
                runOnUiThread {
                    loadPosts()
                }
            }
        }
        // The first load runs with the default query, before any search call.
        loadPosts()

    }

    fun search(query: String) {
        // The query is stored before reloading because apiCall reads the field when each page is
        // fetched, not when it is built.
        this.query = query
        loadPosts()

    }

    /**
     * Each call creates a new factory and LiveData and replaces the previous observer, so the
     * adapter only shows the most recent list.
     */
    private  fun  loadPosts(){
        // A response missing data or its list maps to an empty page, not null.
        val mapper :(input: BaseResponse<TrendingPostResponse>) -> List<PostDetailsModel> = {
            it.data?.list?: listOf<PostDetailsModel>()
        }
        // Asks for 10 items of the "timeline" type per request, for the page number the paging
        // library passes in.
        val apiCall = { pageNo:Int ->
            ApiUtils.getAPIService()
                    .searchPosts("timeline",10,pageNo,query)
                            .subscribeOn(Schedulers.io())
                           .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe {
                                // Gives the subscription to showLoadingState so it can be kept and
                                // the spinner set for this page.
                                showLoadingState(it, pageNo)
                            }
                            .doOnError {
                                // On a failed request the spinner is stopped and nothing else is
                                // shown here.
                                stopRefreshing(null, pageNo)
                            }

                            .doOnSuccess {
                             stopRefreshing(it, pageNo)
                            }

        }
        // Only the first page reports errors to the user: for example, errCode 500 on page 1 shows
        // errMsg, while the same code on page 2 changes nothing.
        val onPageError = {response:BaseResponse<TrendingPostResponse>, pageNo: Int ->
            if(pageNo==1&&response.errCode!=200){
               getBaseActivity()?.run {
                   runOnUiThread {
                       view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.visibility= View.VISIBLE
                       view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.text= response.errMsg
                   }
               }

            }
        }
        itemDataSourceFactory= ApiDataSourceFactory(mapper, apiCall,onPageError)
        // Placeholders are off, so the adapter only sees items that have loaded.
        val config = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(ApiPagingSource.defaultPageSize())
                .build()
        // The initial key is 1, so the first request gets pageNo 1, the value that the spinner and
        // error checks test.
        val livePagedList= LivePagedListBuilder(itemDataSourceFactory, config)
                .setInitialLoadKey(1)
                .build()

        // Observes with the fragment as lifecycle owner, so updates stop when the fragment is
        // destroyed; the observer of the previous list is removed first.
        currentPagedList?.removeObservers(this)
        currentPagedList = livePagedList
        livePagedList.observe(this, Observer {
            adapter?.submitList(it)
        })

    }

    /**
     * Ignores both arguments and only turns the spinner off; it is used for success and failure
     * alike.
     */
    private fun stopRefreshing(response: Response<TrendingPostResponse>?, pageNo: Int) {

        getBaseActivity()?.run {
            runOnUiThread {
                view?.findViewById<SwipeRefreshLayout>(ViewIds.Id.swpTrendingPost)?.isRefreshing=false
            }
        }
    }

    /**
     * Runs when a page request is subscribed. It hides any earlier error text and passes the
     * subscription to addDisposable.
     */
    private fun showLoadingState(disposable: Disposable, pageNo: Int) {
        getBaseActivity()?.run {
            runOnUiThread {
                view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.visibility= View.GONE
                addDisposable(disposable)
                // Only page 1 shows the spinner: for pageNo 1 this sets true, and for pageNo 3 it
                // sets false.
                view?.findViewById<SwipeRefreshLayout>(ViewIds.Id.swpTrendingPost)?.isRefreshing=(pageNo==1)
            }
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
