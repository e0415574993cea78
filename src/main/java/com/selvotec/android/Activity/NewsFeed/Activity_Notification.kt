/*
 * Shows the in-app notifications as a paged list that loads from the notifications endpoint page
 * by page. loadNotifications builds an ApiDataSourceFactory from three parts: a function that
 * pulls the rows out of a response, a function that requests one page, and a callback that gets a
 * response together with its page number. LivePagedListBuilder turns the factory into LiveData,
 * and each list it emits goes to the adapter. Pull-to-refresh invalidates the current data source,
 * so the factory makes a new one and the list loads again.
 */
package com.selvotec.android.Activity.NewsFeed

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import com.selvotec.android.Adapter.InAppNotificationAdapter
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.InAppNotificationModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.utils.createPagedListConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_notification.*

/**
 * In-app notifications, paged. A row opens the post, the profile or the home tab it refers to.
 */
class Activity_Notification : BaseActivity() {

    // Set in loadNotifications, which onCreate calls right after adding the refresh listener; the
    // listener reads it only when the user pulls, and by then it is set.
    lateinit var itemDataSourceFactory: ApiDataSourceFactory<InAppNotificationModel, InAppNotificationModel.NotificationList>

    private var adapter: InAppNotificationAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        setupToolbar()
        title = "Notifications"
        rvNotifications.layoutManager = LinearLayoutManager(this)
        adapter = InAppNotificationAdapter(this, 1)
        swpNotifications.setOnRefreshListener {
            // The ?. turns a pull into a no-op while no data source exists yet.
            itemDataSourceFactory.pagingData.value?.invalidate()
        }
        loadNotifications()
    }

    private fun loadNotifications() {
        // A response with no data or no list gives an empty page, not null.
        val extractNotifications: (BaseResponse<InAppNotificationModel>) -> List<InAppNotificationModel.NotificationList> = {
            it.data?.list.orEmpty()
        }

        // Each page request hides the empty view when it starts and stops the refresh spinner when
        // it ends. Both steps go through runOnUiThread because they are not covered by the later
        // observeOn; doAfterTerminate runs on the io thread.
        itemDataSourceFactory = ApiDataSourceFactory(extractNotifications,
                { page ->
                    ApiUtils.getApiService().getNotifications(page)
                            .subscribeOn(Schedulers.io())
                            .doOnSubscribe { runOnUiThread { tvEmptyView.visibility = View.GONE } }
                            .doAfterTerminate { runOnUiThread { swpNotifications.isRefreshing = false } }
                            .observeOn(AndroidSchedulers.mainThread())
                }, { baseResponse, page ->
            // Only the first page decides that there is nothing to show.
            if (page == 1) {
                tvEmptyView.text = baseResponse.errMsg
                tvEmptyView.visibility = View.VISIBLE
            }
        })

        val data = LivePagedListBuilder(itemDataSourceFactory, createPagedListConfig()).build()
        data.observe(this, Observer<PagedList<InAppNotificationModel.NotificationList>> { pagedList ->
            adapter?.submitList(pagedList)
        })
        rvNotifications.adapter = adapter
    }
}
