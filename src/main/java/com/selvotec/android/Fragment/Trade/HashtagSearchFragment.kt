/*
 * Shows a pull-to-refresh, paged list of hashtags for the TradeMetric stored in the arguments by
 * newInstance. onViewCreated reads that metric back, builds the adapter and calls loadHashtags.
 * loadHashtags joins a page-number API call, HashtagListMapper and a page-error handler into an
 * ApiDataSourceFactory and sends each PagedList to the adapter. Page 1 requests drive the spinner
 * and the empty-state text, and views are found through a cache cleared in onDestroyView.
 */
package com.selvotec.android.Fragment.Trade

import com.selvotec.android.ViewIds.Id
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Adapter.HashtagSearchAdapter
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.HashtagFilterModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.paging.ApiPagingSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import retrofit2.Response
import java.util.HashMap

class HashtagSearchFragment : BaseFragment()
{
    lateinit var itemDataSourceFactory: ApiDataSourceFactory<HashtagFilterModel, HashtagFilterModel.HashtagFilterList>
    private var adapter: HashtagSearchAdapter?= null
    private var hashtagFilter: SearchHashtagFragment.TradeMetric? =null
    private var keyword: String = ""
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_hashag_cnt,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findViewById(Id.rvHashtagTypes) as RecyclerView?)?.let {
            it.layoutManager = LinearLayoutManager(baseActivity as Context, LinearLayoutManager.VERTICAL, false)
        }
        // The key must match the one newInstance writes, and the metric must be read before the
        // adapter below is built.
        hashtagFilter = arguments?.getSerializable("hastagFilters") as SearchHashtagFragment.TradeMetric
        adapter = HashtagSearchAdapter(baseActivity, hashtagFilter!!)
        (findViewById(Id.swpHashtagTypes) as SwipeRefreshLayout).setOnRefreshListener {
            // Relies on loadHashtags, called just below, having assigned itemDataSourceFactory;
            // invalidating its current paging data lets the LivePagedListBuilder load a new list.
            itemDataSourceFactory.pagingData.value?.invalidate()
        }
        loadHashtags("")
    }

    companion object {
        /**
         * New instance of the Fragment
         */
        fun newInstance(post: SearchHashtagFragment.TradeMetric): HashtagSearchFragment {
            val fragment = HashtagSearchFragment()
            val args = Bundle()
            args.putSerializable("hastagFilters", post)
            fragment.arguments = args
            return fragment
        }
    }

    fun loadHashtags(filterName: String) {
        val sourceFunc = HashtagListMapper
        // Maps a page number to a one-shot request that runs on the io scheduler and is observed
        // on the main thread.
        val apiCall: (Int) -> Single<Response<HashtagFilterModel>> = { page ->
            ApiUtils.getTradeService().getKeywordList(
                    hashtagFilter?.name.toString(),
                    filterName,
                    page,
                    keyword
            )
                    .singleOrError()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer {
                        // doOnSubscribe runs on whichever thread subscribes, so the view changes
                        // are posted to the UI thread; only page 1 shows the spinner, so later
                        // pages don't flash it.
                        addDisposable(it)
                        activity?.runOnUiThread {
                            if (page == 1) {
                                (findViewById(Id.swpHashtagTypes) as SwipeRefreshLayout?)?.isRefreshing = true
                            }
                            (findViewById(Id.tvEmptyView) as TextView?)?.visibility = View.GONE
                        }
                    })
                    .doOnSuccess(Consumer {
                        (findViewById(Id.swpHashtagTypes) as SwipeRefreshLayout?)?.isRefreshing = false
                    })
                    .doOnError(Consumer {
                        (findViewById(Id.swpHashtagTypes) as SwipeRefreshLayout?)?.isRefreshing = false
                    })
        }
        // For example, a page 1 response whose data or list is null shows errMsg in the empty
        // view, while an empty page 3 changes nothing.
        val onPageError: (baseResponse: BaseResponse<HashtagFilterModel>, page: Int) -> Unit = { baseResponse, page ->
            if (page == 1 && baseResponse.data?.list.orEmpty().isEmpty()) {
                activity?.runOnUiThread {
                    (findViewById(Id.tvEmptyView) as TextView?)?.text = baseResponse.errMsg
                    (findViewById(Id.tvEmptyView) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        itemDataSourceFactory = ApiDataSourceFactory(
                sourceFunc,
                apiCall,
                onPageError)
        val pagedListConfig = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(ApiPagingSource.PAGE_SIZE)
                .build()
        val rippleSheetItemPagedList = LivePagedListBuilder(itemDataSourceFactory, pagedListConfig).build()
        // Each call makes a new factory and LiveData, observed with this fragment as lifecycle
        // owner.
        rippleSheetItemPagedList.observe(this, Observer {
            adapter?.submitList(it)
        })
        (findViewById(Id.rvHashtagTypes) as RecyclerView?)?.adapter = adapter
    }

    // Looks up views in the fragment's root view and caches them by id.
    fun findViewById(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        // Kotlin's getOrPut treats a stored null as absent, so ids not found are looked up again;
        // with no fragment view this returns null and caches nothing.
        return cache.getOrPut(id) { (view ?: return null).findViewById(id) }
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing here keeps views of the destroyed hierarchy from being returned after the view
        // is recreated.
        clearViewCache()
    }

}
