/*
 * Shows the signed-in account's activity log as a paged list that can be filtered by type, and
 * tapping an entry opens that entry's post. The initial create, every spinner selection and every
 * swipe-to-refresh all go through loadLogs. loadLogs builds a new paged LiveData whose data source
 * fetches numbered pages from the account service, starting at page 1. Each resulting PagedList is
 * handed to the one shared adapter. The request callbacks drive the refresh indicator and the
 * empty view, and only the first page can show either of them.
 */
package com.selvotec.android.Activity.Account

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.annotation.Keep
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Adapter.ActivityLogAdapter
import com.selvotec.android.Model.ActivityLog
import com.selvotec.android.Model.ActivityLogFilterType
import com.selvotec.android.Model.ActivityLogResponse
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.paging.ApiPagingSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_log.*

class LogActivity : BaseActivity() {
    @Keep
    data class FilterType(val type: ActivityLogFilterType, val typeText: String) {
        /**
         * ArrayAdapter renders non-text items through toString, so the spinner rows show labels
         * such as "Like" instead of the data class form.
         */
        override fun toString(): String {
            return typeText
        }
    }

    // A single adapter instance serves every filter; each reload only submits a new list to it.
    // The click lambda receives the tapped ActivityLog and opens its post by post_id.
    private val adapter: ActivityLogAdapter =
        ActivityLogAdapter {
            startActivity(PostDetailActivity.newIntentWithPostId(this, it.post_id))
        }
    // List order defines spinner positions: the selection and refresh handlers index this list by
    // position, so position 2 maps to the comment filter.
    private val filterTypes = listOf(
        FilterType(ActivityLogFilterType.all, "All"),
        FilterType(ActivityLogFilterType.like, "Like"),
        FilterType(ActivityLogFilterType.comment, "Comment"),
        FilterType(ActivityLogFilterType.trade, "Trade")
    )
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        setupToolbar()
        title = "Activity log"


        val filterAdapter = object : ArrayAdapter<FilterType>(this,
            R.layout.spinner_filter_text,
            filterTypes) {
            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                // Building any dropdown row switches the closed spinner to the open-dropdown
                // background; the selection handlers put the normal background back.
                val view = super.getDropDownView(position, convertView, parent) as TextView
                spFilter.setBackgroundResource(R.drawable.bg_spinner_filter_opendd)
                return view
            }
        }
        filterAdapter.setDropDownViewResource(R.layout.spinner_filter_dropdown)
        spFilter.adapter = filterAdapter
        spFilter.setOnItemSelectedListener(object: AdapterView.OnItemSelectedListener {
            // With nothing selected, the filter falls back to all.
            override fun onNothingSelected(parent: AdapterView<*>?) {
                spFilter.setBackgroundResource(R.drawable.bg_spinner_filter)
                loadLogs(ActivityLogFilterType.all)
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                spFilter.setBackgroundResource(R.drawable.bg_spinner_filter)
                // The handler passes the chosen position's type, so picking "Trade" (position 3)
                // reloads with the trade filter.
                loadLogs(filterTypes[position].type)
            }

        })
        rvActivityLog.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvActivityLog.adapter = adapter
        // The first load uses all, which matches spinner position 0.
        loadLogs(ActivityLogFilterType.all)
        swpActivityLog.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A refresh reloads with whatever filter the spinner currently shows, restarting
                // from page 1.
                loadLogs(filterTypes[spFilter.selectedItemPosition].type)
            }
        })
    }

    // The three lambdas passed to ApiDataSourceFactory split the work: the first pulls the rows
    // out of a response, using an empty list when data or list is null; the second issues the
    // request for a page number; the third runs per response. setInitialLoadKey(1) makes page
    // numbering start at 1.
    private fun loadLogs(type: ActivityLogFilterType) {
        LivePagedListBuilder<Int, ActivityLog>(
            ApiDataSourceFactory({ response: BaseResponse<ActivityLogResponse> ->
                response.data?.list ?: emptyList()
            }, { page: Int ->
                ApiUtils.getAccountService().getActivityLogs(type.toString(), page)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        // The subscription is passed to addDisposable when it starts. The refresh
                        // spinner is shown only for page 1, so loading page 3 while scrolling
                        // leaves it off. The empty view is hidden while a request runs.
                        addDisposable(it)
                        runOnUiThread {
                            swpActivityLog.isRefreshing = page == 1
                            tvEmptyView?.visibility = View.INVISIBLE
                        }
                    }
                    .doOnSuccess {
                        runOnUiThread {
                            // Success and error both stop the refresh spinner, so a failed request
                            // does not leave it spinning.
                            swpActivityLog.isRefreshing = false
                        }
                    }
                    .doOnError {
                        runOnUiThread {
                            swpActivityLog.isRefreshing = false
                        }
                    }
            }, { res: BaseResponse<ActivityLogResponse>, page: Int ->
                if (page == 1) {
                    // Only the first page decides the empty state: a null or empty list shows
                    // tvEmptyView, and the view's text is the response's errMsg.
                    val list: List<ActivityLog>? = res.data?.list
                    tvEmptyView?.visibility =
                        if ((list ?: emptyList()).isEmpty()) View.VISIBLE else View.INVISIBLE
                    tvEmptyView?.text = res.errMsg
                }
            }),
            PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(ApiPagingSource.pageSize)
                .build()
        )
        .setInitialLoadKey(1)
        .build()
        .observe(this, Observer<PagedList<ActivityLog>> { adapter.submitList(it) })
    }
}
