/*
 * Shows bookmarked posts as a paged list loaded through getBookmarkPosts, one page number per
 * request, and lets each row send bookmarkPost for its post. onCreate creates the adapter before
 * showOverlayNow because the LivePagedList observer hands every new PagedList to it.
 * Pull-to-refresh and a successful bookmark response both invalidate the data source held in
 * pagingData, so the list is built again from the server.
 */
package com.selvotec.android.Activity.Account

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import com.selvotec.android.Adapter.PostListAdapter
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.PostListResponse
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.paging.ApiPagingSource
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_hidden_post.*

class AccountPostListActivity : BaseActivity() {
    // Assigned in showOverlayNow during onCreate; the refresh listener and handleInfoResult read
    // it later, so it must be set before either can run.
    private lateinit var itemDataSourceFactory: ApiDataSourceFactory<PostListResponse, PostDetailsModel>
    lateinit var accountPostListAdapter: PostListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hidden_post)
        setupToolbar()
        title = "Bookmarked Post"
        rvAccountPostList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Each row's action passes a post id to requestInfo, which sends bookmarkPost with 0 for
        // that post.
        accountPostListAdapter = PostListAdapter(this) { this.requestInfo(it) }
        rvAccountPostList.adapter = accountPostListAdapter
        showOverlayNow()
        // With ?. a swipe does nothing while pagingData has no value.
        swAccountPostList.setOnRefreshListener { itemDataSourceFactory.pagingData.value?.invalidate() }
    }

    @SuppressLint("CheckResult")
    private fun requestInfo(postId: String) {
        ApiUtils.getApiService()
                .bookmarkPost(postId, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnError { hideProgress2() }
                .doOnSuccess{ hideProgress2() }
                .subscribeWithResponse { handleInfoResult(it) }
                .also { addDisposable(it) }
    }

    private fun handleInfoResult(response: BaseResponse<InfoResponse>) {
        // Only errCode 200 counts as success, and then the list is invalidated so it is fetched
        // again; any other code shows errMsg instead.
        if (response.errCode == 200) {
            showIndefiniteSnackbar(response.data?.message)
            itemDataSourceFactory.pagingData.value?.invalidate()
        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }

    @SuppressLint("CheckResult")
    private fun showOverlayNow() {
        itemDataSourceFactory = ApiDataSourceFactory(
                mapper = PostListExtractor,
                provieApiCall = {
                    ApiUtils.getAccountService().getBookmarkPosts(it)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { disposable: Disposable ->
                        addDisposable(disposable)
                        // doOnSubscribe runs on whichever thread subscribes, so view changes are
                        // posted to the UI thread; here it is the page number given to
                        // provieApiCall, not the disposable.
                        runOnUiThread {
                            // The spinner is shown only for page 1, so loading page 2 or later
                            // while scrolling leaves it off.
                            swAccountPostList.isRefreshing = it == 1 
                            tvEmptyView?.visibility = View.INVISIBLE
                        }
                    }
                    .doOnSuccess { runOnUiThread { swAccountPostList.isRefreshing = false } }
                    .doOnError { runOnUiThread { swAccountPostList.isRefreshing = false } } },
                onPageError = { response, pageNumber ->
                    if (pageNumber == 1) {
                        // Only a page-1 failure touches the empty view: it becomes visible when
                        // that response has no items, e.g. data is null or the list is empty, and
                        // it shows errMsg.
                        tvEmptyView?.let { it.visibility = if (response.data?.list.orEmpty().isEmpty()) View.VISIBLE else View.INVISIBLE }
                        tvEmptyView?.text = response.errMsg
                    }
                }
        )
        // Placeholders are off, so the adapter only sees loaded items, and the page size matches
        // ApiPagingSource.pageSize.
        val config = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(ApiPagingSource.pageSize)
                .build()
        // The initial key 1 is the page number the callbacks above treat as the first page.
        LivePagedListBuilder(itemDataSourceFactory, config)
                .setInitialLoadKey(1)
                .build()
                .observe(this, Observer<PagedList<PostDetailsModel>> {
                    accountPostListAdapter.submitList(it)
                })
    }
}
