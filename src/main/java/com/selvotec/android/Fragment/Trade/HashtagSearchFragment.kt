package com.selvotec.android.Fragment.Trade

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
import com.selvotec.android.ViewIds.Id
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.paging.ApiPagingSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.k
import io.reactivex.schedulers.Schedulers
import retrofit2.q
import java.util.HashMap

class HashtagSearchFragment : BaseFragment()
{
    lateinit var itemDataSourceFactory: ApiDataSourceFactory<HashtagFilterModel, HashtagFilterModel.HashtagFilterList>
    private var adapter: HashtagSearchAdapter?= null
    private var hashtagFilter: FragmentSearchHashtag.hashtagFilters? =null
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
        hashtagFilter = arguments?.getSerializable("hastagFilters") as FragmentSearchHashtag.hashtagFilters
        adapter = HashtagSearchAdapter(baseActivity, hashtagFilter!!)
        (findViewById(Id.swpHashtagTypes) as SwipeRefreshLayout).setOnRefreshListener {
            itemDataSourceFactory.getPagingData().b()?.b()
        }
        loadHashtags("")
    }

    companion object {
        /**
         * New instance of the Fragment
         */
        fun newInstance(post: FragmentSearchHashtag.hashtagFilters): HashtagSearchFragment {
            val fragment = HashtagSearchFragment()
            val args = Bundle()
            args.putSerializable("hastagFilters", post)
            fragment.arguments = args
            return fragment
        }
    }

    fun loadHashtags(filterName: String) {
        val sourceFunc = HashtagListMapper
        val apiCall: (Int) -> k<q<HashtagFilterModel>> = { page ->
            ApiUtils.getApiService().getHashtagFilters(
                    hashtagFilter?.name.toString(),
                    filterName,
                    page,
                    keyword
            )
                    .b(Schedulers.b())
                    .a(AndroidSchedulers.mainThread())
                    .a(Consumer {
                        addDisposable(it)
                        activity?.runOnUiThread {
                            if (page == 1) {
                                (findViewById(Id.swpHashtagTypes) as SwipeRefreshLayout?)?.isRefreshing = true
                            }
                            (findViewById(Id.tvEmptyView) as TextView?)?.visibility = View.GONE
                        }
                    })
                    .b(Consumer {
                        (findViewById(Id.swpHashtagTypes) as SwipeRefreshLayout).isRefreshing = false
                    })
                    .c(Consumer {
                        (findViewById(Id.swpHashtagTypes) as SwipeRefreshLayout).isRefreshing = false
                    })
        }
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
        rippleSheetItemPagedList.observe(this, Observer {
            adapter?.submitList(it)
        })
        (findViewById(Id.rvHashtagTypes) as RecyclerView?)?.adapter = adapter
    }

    // Looks up views in the fragment's root view and caches them by id.
    override fun findViewById(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        return cache.getOrPut(id) { (view ?: return null).findViewById(id) }
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
