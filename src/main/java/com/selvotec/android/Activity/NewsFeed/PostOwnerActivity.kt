/*
 * Shows a paged, pull-to-refresh list of the users linked to a post or, when the "keyword" extra
 * is true, to a hashtag. onCreate reads the id from the intent and sets up the RecyclerView. It
 * then calls one of two loaders and binds that same loader to the swipe-refresh listener. Each
 * loader builds an ApiDataSourceFactory from a mapper, a per-page request and a first-page error
 * handler, then wraps it in LiveData of PagedList and hands each list to the adapter. showRefresh
 * and hideRefresh switch the swipe spinner on when a request is subscribed and off on success or
 * error.
 */
package com.selvotec.android.Activity.NewsFeed

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.selvotec.android.Adapter.PostOwnerAdapter
import com.selvotec.android.Constants.decoration.DividerItemDecoration
import com.selvotec.android.Model.PostOwner
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.paging.ApiPagingSource
import kotlinx.android.synthetic.main.activity_post_owner.*

class PostOwnerActivity : BaseActivity() {

    private lateinit var newsFeedPostOwnerAdapter: PostOwnerAdapter
    // Anyone can read this, but only this class can set it. It is filled from the intent and
    // passed to both API calls, so in hashtag mode it goes to getKeywordOwners rather than
    // getPostOwners.
    var postId = ""
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_owner)
        setupToolbar()
        setTitle("Post Owners")

        postId = intent.getStringExtra("post_id")

        newsFeedPostOwnerAdapter = PostOwnerAdapter(this@PostOwnerActivity)
        rvPostOwners.setHasFixedSize(true)
        rvPostOwners.layoutManager = LinearLayoutManager(this@PostOwnerActivity)
        rvPostOwners.addItemDecoration(DividerItemDecoration(this@PostOwnerActivity, LinearLayoutManager.VERTICAL))
        rvPostOwners.itemAnimator = DefaultItemAnimator()

        // Title and loader are chosen together here, and the refresh listener reloads page 1 in
        // the same mode, so a refresh never switches between the two lists.
        if (intent.getBooleanExtra("keyword", false)) {
            setTitle("Hashtag Owners")
            loadHashtagOwners(1)
            swpRefreshLayout.setOnRefreshListener { loadHashtagOwners(1) }
        } else {
            setTitle("Post Owners")
            loadPostOwners(1)
            swpRefreshLayout.setOnRefreshListener { loadPostOwners(1) }
        }
    }


    private fun loadPostOwners(pageNo: Int) {

        // The second lambda builds the request for a given page number. The third handles an error
        // response together with the page that failed. Requests run on the io scheduler and
        // deliver their results on the main thread.
        val dataSourceFactory = ApiDataSourceFactory<List<PostOwner>, PostOwner>(PostOwnerListMapperB.instance::extractData, { currentPage ->
            ApiUtils.getApiService(this).getPostOwners(postId, currentPage)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSubscribe { d ->
                        addDisposable(d)
                        // Each subscription is registered through addDisposable. The pageNo passed
                        // to the spinner calls is this method's argument, not currentPage.
                        showRefresh(pageNo)
                    }
                    .doOnError { hideRefresh(pageNo) }
                    .doOnSuccess { hideRefresh(pageNo) }
        }, { errResponse, currentPage ->
            if (currentPage == 1) runOnUiThread {
                // Only first-page errors reach the view. With no rows it becomes VISIBLE,
                // otherwise INVISIBLE. The message text is set in both cases, and ?. skips both
                // steps if the view is absent.
                tvEmptyView?.visibility = if (newsFeedPostOwnerAdapter.currentList.isNullOrEmpty()) View.VISIBLE else View.INVISIBLE
                tvEmptyView?.text = errResponse.errMsg
            }
        })

        // Placeholders are off and the page size comes from ApiPagingSource.pageSize. Initial key
        // 1 makes the first request ask for page 1, which matches the error handler's currentPage
        // == 1 check.
        val pagedLiveData = LivePagedListBuilder<Int, PostOwner>(dataSourceFactory,
                PagedList.Config.Builder()
                        .setEnablePlaceholders(false)
                        .setPageSize(ApiPagingSource.pageSize).build())
                .setInitialLoadKey(1)
                .build()

        // LiveData delivers each new PagedList to the adapter only while this activity is at least
        // started.
        pagedLiveData.observe(this, Observer<PagedList<PostOwner>> { pagedList -> newsFeedPostOwnerAdapter.submitList(pagedList) })
        rvPostOwners.adapter = newsFeedPostOwnerAdapter

    }


    private fun loadHashtagOwners(pageNo: Int) {

        // Same pipeline as loadPostOwners, except it maps with PostOwnerListMapperA and calls
        // getKeywordOwners with postId.
        val dataSourceFactory = ApiDataSourceFactory<List<PostOwner>, PostOwner>(PostOwnerListMapperA.instance::extractData, { currentPage ->
            ApiUtils.getApiService(this).getKeywordOwners(postId, currentPage)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSubscribe { d ->
                        addDisposable(d)
                        showRefresh(pageNo)
                    }
                    .doOnError { hideRefresh(pageNo) }
                    .doOnSuccess { hideRefresh(pageNo) }
        }, { errResponse, currentPage ->
            if (currentPage == 1) runOnUiThread {
                tvEmptyView?.visibility = if (newsFeedPostOwnerAdapter.currentList.isNullOrEmpty()) View.VISIBLE else View.INVISIBLE
                tvEmptyView?.text = errResponse.errMsg
            }
        })

        val pagedLiveData = LivePagedListBuilder<Int, PostOwner>(dataSourceFactory,
                PagedList.Config.Builder()
                        .setEnablePlaceholders(false)
                        .setPageSize(ApiPagingSource.pageSize).build())
                .setInitialLoadKey(1)
                .build()

        pagedLiveData.observe(this, Observer<PagedList<PostOwner>> { pagedList -> newsFeedPostOwnerAdapter.submitList(pagedList) })
        rvPostOwners.adapter = newsFeedPostOwnerAdapter

    }

    // runOnUiThread lets callers on any thread change the SwipeRefreshLayout; any pageNo other
    // than 1 leaves the spinner as it is.
    private fun hideRefresh(pageNo: Int) {
        runOnUiThread {
            if (pageNo == 1) swpRefreshLayout.isRefreshing = false
        }
    }

    // Counterpart of hideRefresh; it turns the spinner on, and only for pageNo 1.
    private fun showRefresh(pageNo: Int) {
        runOnUiThread {
            if (pageNo == 1) swpRefreshLayout.isRefreshing = true
        }
    }
}
