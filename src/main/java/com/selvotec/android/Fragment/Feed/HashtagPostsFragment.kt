/*
 * Shows the posts for one hashtag in a two-column grid, loaded page by page through the paging
 * library. newInstance stores the hashtag in the arguments. onActivityCreated then builds the
 * adapter and the grid layout before calling loadPosts, which needs both. loadPosts wires the API
 * call into an ApiDataSourceFactory and attaches the adapter. Both the refresh gesture and the
 * adapter's callback invalidate the factory's current data source, so the list starts again from
 * the first page. The swipe spinner and the empty view are driven by the request's subscribe,
 * success and error hooks.
 */
package com.selvotec.android.Fragment.Feed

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
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Adapter.PostGridAdapter
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.PostListResponse
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.paging.ApiPagingSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HashtagPostsFragment : BaseFragment() {
    companion object {
        /**
         * The key must match the one read in onActivityCreated. The value is stored as a
         * Serializable but read back with getString, which works because the stored value is a
         * String.
         */
        fun newInstance(hastagName: String): HashtagPostsFragment {
            val fragment = HashtagPostsFragment()
            val bundle = Bundle()
            bundle.putSerializable("hastagName", hastagName)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var keywordListAdapter: PostGridAdapter
    private lateinit var itemDataSourceFactory: ApiDataSourceFactory<PostListResponse, PostDetailsModel>


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_profile_post, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without arguments nothing is set up, so the adapter and factory stay uninitialized and
        // updateKeyword would throw UninitializedPropertyAccessException.
        if (arguments != null) {
            // Invalidating the current data source reloads the list from the first page
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpProfilePost)
                .setOnRefreshListener {
                    itemDataSourceFactory.pagingData.value?.invalidate()
                }
            // The adapter's callback passes its value to the host's loadProfileImage only when the
            // host is a HashtagActivity, then reloads the list from page one.
            keywordListAdapter =
                PostGridAdapter(baseActivity) { hashtag ->
                    (baseActivity as? HashtagActivity)?.loadProfileImage(hashtag)
                    itemDataSourceFactory.pagingData.value?.invalidate()
                }
            initRecyclerView()
            loadPosts(arguments?.getString("hastagName"))
        }
    }

    private fun initRecyclerView() {
        view?.findViewById<RecyclerView>(ViewIds.Id.rvProfilePost)
            ?.layoutManager = GridLayoutManager(baseActivity, 2)
    }


    private fun loadPosts(hashtag: String?) {
        // The factory gets three things: the mapper that turns each response into its post list, a
        // function that builds the request for a given page number, and a handler that receives a
        // response together with its page number.
        itemDataSourceFactory = ApiDataSourceFactory(
            PostListMapper,
            provieApiCall = { page ->
                ApiUtils.getAPIService().getKeywordPosts(hashtag, page)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { d ->
                        this.addDisposable(d)
                        // The UI changes are posted to the main thread because doOnSubscribe runs
                        // on the thread that subscribes, not on the observeOn thread. The spinner
                        // is turned on only for page 1, so later pages load without it.
                        activity?.runOnUiThread {
                            if (page == 1)
                                view?.findViewById<SwipeRefreshLayout>(ViewIds.Id.swpProfilePost)?.isRefreshing =
                                    true
                            view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.visibility =
                                View.GONE
                        }
                    }
                    .doOnSuccess {
                        // Both success and error turn the spinner off, so it never stays on after
                        // a first-page request ends.
                        requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpProfilePost).isRefreshing =
                            false
                    }
                    .doOnError {
                        requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpProfilePost).isRefreshing =
                            false
                    }
            },
            onPageError = { response, page ->
                if (page == 1) {
                    // For the first page only, the empty view is shown when the response has a
                    // null or empty list; otherwise it is INVISIBLE, keeping its space. Its text
                    // is set to the response's message either way.
                    view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.visibility =
                        if (response.data?.list.isNullOrEmpty()) View.VISIBLE else View.INVISIBLE
                    view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.text =
                        response.errMsg
                }
            }
        )

        // Placeholders are off, so the grid holds only posts already loaded rather than null slots
        // for posts not yet fetched.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(ApiPagingSource.defaultPageSize())
            .build()
        // The paged list is observed with the fragment's view as owner, so updates stop arriving
        // once the view is destroyed.
        LivePagedListBuilder(itemDataSourceFactory, config).build()
            .observe(viewLifecycleOwner, Observer { pagedList ->
                keywordListAdapter.submitList(pagedList)
            })

        requireView().findViewById<RecyclerView>(ViewIds.Id.rvProfilePost).adapter =
            keywordListAdapter
    }


    /**
     * Forwards to the adapter, so it must only be called after onActivityCreated has run with
     * arguments.
     */
    fun updateKeyword(hashtag: String, keyword: String) {
        keywordListAdapter.setUserInfo(hashtag, keyword)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
