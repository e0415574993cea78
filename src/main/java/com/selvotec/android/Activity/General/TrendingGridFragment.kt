/*
 * Shows trending posts as a paged, vertically scrolling grid of three columns, in which
 * GridSpanProvider makes every seventh position after the first a 2x2 tile. Once the view exists,
 * setupViews wires up the layout manager and the handlers for pull-to-refresh and the search
 * field. It then calls setupPagedList, which builds an ApiDataSourceFactory whose per-page API
 * call feeds a LivePagedListBuilder, and each emitted PagedList is submitted to
 * PostDetailsAdapter. The page requests drive the refresh spinner: it turns on when page 1 is
 * requested and off when any request succeeds or fails.
 */
package com.selvotec.android.Activity.General

import com.selvotec.android.ViewIds
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Activity.NewsFeed.TrendingActivity
import com.selvotec.android.Adapter.PostDetailsAdapter
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.TrendingPostResponse
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.paging.ApiPagingSource
import com.selvotec.android.utils.SpannedGridLayoutManagerNew
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TrendingGridFragment : BaseFragment() {
    private lateinit var spannedGridLayoutManager: SpannedGridLayoutManagerNew
    /**
     * Assigned in setupPagedList; the refresh listener reads it, which works because a swipe can
     * only happen after setupViews has finished.
     */
    lateinit var itemDataSourceFactory: ApiDataSourceFactory<TrendingPostResponse, PostDetailsModel>
    private var adapter: PostDetailsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.activity_search_all_staggered, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    private fun setupViews() {
        spannedGridLayoutManager = SpannedGridLayoutManagerNew(
            SpannedGridLayoutManagerNew.Orientation.VERTICAL,
            3
        )
        spannedGridLayoutManager.itemOrderIsStable = true
        requireView().findViewById<RecyclerView>(ViewIds.Id.recySearchStaggered).layoutManager =
            spannedGridLayoutManager
        adapter = PostDetailsAdapter(requireActivity() as BaseActivity)
        // With GridSpanProvider, positions 7, 14, 21 and so on take 2x2 cells of the 3-column
        // grid, while position 0 and all other positions take 1x1.
        spannedGridLayoutManager.spanSizeLookup =
            SpannedGridLayoutManagerNew.SpanSizeLookup(GridSpanProvider)

        // Invalidating the data source the factory currently holds makes LivePagedListBuilder
        // build a new list; if nothing has loaded yet, the call is skipped.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swipeStaggered)
            .setOnRefreshListener { itemDataSourceFactory.pagingData.value?.invalidate() }

        requireView().findViewById<AppCompatEditText>(ViewIds.Id.edtSearch)
            .setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // a tap on the left drawable closes the screen, a tap right of it opens trending
                    val edtSearch = requireView().findViewById<AppCompatEditText>(ViewIds.Id.edtSearch)
                    // Expects a left compound drawable on the search field; the width of its
                    // bounds sets where the two tap zones split.
                    var dLeft = edtSearch.compoundDrawables[0]
                    val boundLeft: Rect = dLeft.bounds
                    // The zones start 56 px (48 + 8) from the left edge. With a 40 px wide
                    // drawable, x in (56, 96] finishes the activity, x above 96 opens
                    // TrendingActivity, and x at or below 56 does nothing. An x of exactly 96
                    // matches this first branch, so the else-if never sees it.
                    if (event.x > 48 + 8 &&
                        event.x <= boundLeft.width() + 48 + 8
                    ) {

                        requireActivity().finish()
                    } else if (event.x >= boundLeft.width() + 48 + 8) {
                        val intent = Intent(requireActivity(), TrendingActivity::class.java)
                        startActivity(intent)
                    }
                }
                // Every touch is consumed, so the field's own touch handling does not run.
                return@setOnTouchListener true
            }
        setupPagedList()
    }

    private fun setupPagedList() {
        itemDataSourceFactory =
            ApiDataSourceFactory(
                mapper = TrendingPostsExtractor,
                provieApiCall = { page ->
                    ApiUtils.getApiService(requireActivity()).searchPosts(
                        "grid",
                        30,
                        page,
                        ""
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { showProgress(page) }
                        .doOnSuccess {
                            hideProgressbar()
                        }
                        .doOnError {
                            hideProgressbar()
                        }
                }
            )
        val pagingConfig = PagedList.Config.Builder().setEnablePlaceholders(false)
            .setPageSize(ApiPagingSource.pageSize).build()

        val postList: LiveData<PagedList<PostDetailsModel>> =
            LivePagedListBuilder(itemDataSourceFactory, pagingConfig).build()

        postList.observe(requireActivity(), {
            adapter?.submitList(it)
        })

        requireView().findViewById<RecyclerView>(ViewIds.Id.recySearchStaggered).adapter = adapter
    }

    /**
     * Only page 1 shows the spinner, so pages loaded while scrolling stay silent.
     */
    private fun showProgress(flag: Int) {

        if (flag == 1) {
            requireActivity().runOnUiThread {
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swipeStaggered)
                    .isRefreshing = true
            }
        }
    }

    private fun hideProgressbar() {

        activity?.runOnUiThread {
            view?.findViewById<SwipeRefreshLayout>(ViewIds.Id.swipeStaggered)
                ?.isRefreshing = false
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }
}
