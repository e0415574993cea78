/*
 * Shows a user's posts in a paged RecyclerView with pull-to-refresh, switching between a vertical
 * list and a two-column grid. onCreate reads the arguments written by create, then
 * onActivityCreated builds the adapter, applies the starting layout and calls loadPosts. loadPosts
 * wires the account API into a data source factory and feeds each PagedList it produces into the
 * adapter. Pull-to-refresh and the adapter's callback both invalidate the current data source,
 * which reloads from the first page. Layout switches also arrive as event-bus messages while the
 * fragment is started.
 */
package com.selvotec.android.Fragment.Account

import com.selvotec.android.ViewIds
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Adapter.FeedTimeLineAdapter
import com.selvotec.android.Constants.EventBusHolder
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.Events
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.PostListResponse
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.paging.ApiPagingSource
import com.selvotec.android.utils.PostType
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.parceler.Parcels
import retrofit2.Response

class ProfilePostFragment : BaseFragment() {

    companion object factory {
        /**
         * Stores each argument under the key that onCreate reads back; isList defaults to list
         * mode.
         */
        fun create(postType: PostType, targetUserId: String, isList: Boolean = true, model: PostDetailsModel? = null, postTypeOfUser: PostType? = null): ProfilePostFragment {
            val fragment = ProfilePostFragment()
            val bundle = Bundle()
            bundle.putSerializable("type", postType)
            bundle.putString("target_user_id", targetUserId)
            bundle.putBoolean("arg_is_list", isList)
            bundle.putParcelable("post_detail", Parcels.wrap(model))
            bundle.putSerializable("subType", postTypeOfUser)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Set in onCreate from the "type" argument, falling back to PostType.none when that entry is
     * absent.
     */
    lateinit var mParamPostType: PostType
    /**
     * Replaced on every loadPosts call, and the refresh listeners read it when they fire, so they
     * always invalidate the newest factory's data source.
     */
    lateinit var itemDataSourceFactory: ApiDataSourceFactory<PostListResponse, PostDetailsModel>
    /**
     * When non-null, loadPosts calls the getPostList overload that also takes the subtype.
     */
    var subType: PostType? = null
    private var targetUserId: String? = null
    private var listMode: Boolean = false

    private lateinit var newsFeedAdapter: FeedTimeLineAdapter

    /**
     * The adapter must exist before showListLayout or showGridLayout runs, because both call into
     * it, and loadPosts then attaches it to the list.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpProfilePost).apply {
            // Invalidating makes the LivePagedListBuilder create a fresh data source starting at
            // page 1; if no source exists yet, the value is null and nothing happens.
            setOnRefreshListener {
                (itemDataSourceFactory.pagingData.value)?.invalidate()
            }
        }
        newsFeedAdapter = FeedTimeLineAdapter(requireView().findViewById(ViewIds.Id.rvProfilePost), baseActivity, mParamPostType) {
            // A true flag from the adapter triggers the same reload as a pull-to-refresh.
            if (it) {
                (itemDataSourceFactory.pagingData.value)?.invalidate()
            }
        }
        if (listMode) {
            showListLayout()
        } else {
            showGridLayout()
        }
        loadPosts()
    }

    /**
     * sortOrder is passed unchanged to the API, empty by default. Each call builds a new factory
     * and adds another LiveData observer tied to this fragment.
     */
    fun loadPosts(sortOrder: String = "") {
        val extractPosts: (BaseResponse<PostListResponse>) -> List<PostDetailsModel> = { it.data?.list ?: emptyList() }
        val fetchPage: (Int) -> Single<Response<PostListResponse>> = { page ->
            (
                if (subType != null) {
                    ApiUtils.accountApi().getPostList(targetUserId
                        ?: "", mParamPostType, subType, sortOrder, page)
                } else {
                    ApiUtils.accountApi().getPostList(targetUserId
                        ?: "", mParamPostType, sortOrder, page)
                }
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    addDisposable(it)
                    // Wraps the view changes in runOnUiThread so they run on the main thread
                    // whichever thread subscribes.
                    activity?.runOnUiThread {
                        // Only the first page shows the refresh spinner, while the empty view is
                        // hidden before every page request.
                        if (page == 1)
                            view?.findViewById<SwipeRefreshLayout>(ViewIds.Id.swpProfilePost)?.isRefreshing = true
                        view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.visibility = View.GONE
                    }
                }
                .doOnSuccess {
                    // Success and error both clear the spinner, so a failed first page does not
                    // leave it spinning.
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpProfilePost).isRefreshing = false
                }
                .doOnError {
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpProfilePost).isRefreshing = false
                }
        }
        // Shows errMsg only when page 1 comes back with a null or empty list. For example, an
        // empty page 1 shows the message, while a failing page 3 changes nothing.
        val onPageError: (BaseResponse<PostListResponse>, Int) -> Unit = { baseResponse, page ->
            if (page == 1)
                if ((baseResponse.data?.list ?: emptyList()).isEmpty()) {
                    activity?.runOnUiThread {
                        view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.text = baseResponse.errMsg
                        view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.visibility = View.VISIBLE
                    }
                }
        }

        itemDataSourceFactory = ApiDataSourceFactory(extractPosts, fetchPage, onPageError)
        // Placeholders are off, so the adapter only ever holds loaded items. The page size comes
        // from ApiPagingSource.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(ApiPagingSource.defaultPageSize())
            .build()
        // Bound to this fragment's lifecycle, so updates stop once it is destroyed.
        LivePagedListBuilder(itemDataSourceFactory, config).build().observe(this, Observer {
            newsFeedAdapter.submitList(it)
        })
        view?.findViewById<RecyclerView>(ViewIds.Id.rvProfilePost)?.adapter = newsFeedAdapter
    }

    private fun showListLayout() {
        newsFeedAdapter.setListMode()
        // The view lookup is null-safe, so before the view exists only the adapter mode changes.
        view?.findViewById<RecyclerView>(ViewIds.Id.rvProfilePost)?.layoutManager = LinearLayoutManager(baseActivity, RecyclerView.VERTICAL, false)
    }

    private fun showGridLayout() {
        newsFeedAdapter.setGridMode()
        // Two columns per row.
        view?.findViewById<RecyclerView>(ViewIds.Id.rvProfilePost)?.layoutManager = GridLayoutManager(baseActivity, 2)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            mParamPostType = this.getSerializable("type") as PostType? ?: PostType.none
            subType = this.getSerializable("subType") as PostType?
            targetUserId = this.getString("target_user_id")
            listMode = getBoolean("arg_is_list")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_profile_post, container, false)
    }

    /**
     * Delivered on the main thread. A null event or any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(switcher: Events.AccountGridListSwitcher?) {
        when (switcher?.type) {
            Events.AccountGridListSwitcher.Type.GRID -> showGridLayout()
            Events.AccountGridListSwitcher.Type.LIST -> showListLayout()
            else -> {
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so layout switches sent while the fragment
        // is stopped are never received.
        EventBusHolder.getEventBus().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBusHolder.getEventBus().unregister(this)
    }
}
