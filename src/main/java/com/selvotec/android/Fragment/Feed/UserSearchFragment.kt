/*
 * Lists keywords from the API in a vertical list with manual paging, keeping the next page to
 * request in pageNumber. The first load runs in onActivityCreated, and the adapter's callback asks
 * for further pages. Swipe-to-refresh and search both clear the adapter, reset pageNumber to 1 and
 * load again; search also replaces the query. Each response goes through handleKeywordResponse,
 * which replaces the list for page 1 or appends otherwise, then advances the page and sets the
 * adapter's end flag.
 */
package com.selvotec.android.Fragment.Feed

import com.selvotec.android.ViewIds
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Adapter.KeywordAdapter
import com.selvotec.android.Constants.Callback
import com.selvotec.android.Constants.decoration.DividerItemDecoration
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.keywordListModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UserSearchFragment : BaseFragment() {
    lateinit var keywordListAdapter: KeywordAdapter
    /**
     * The next page to request. It starts at 1 and is advanced only after a response with code -1
     * or 200.
     */
    private var pageNumber = 1
    /**
     * The query sent with every page request; it stays empty until search sets it.
     */
    private var keyword = ""

    companion object {
        fun newInstance(targetUserId: String): UserSearchFragment {
            val fragment = UserSearchFragment()
            val bundle = Bundle()
            bundle.putString("target_user_id", targetUserId)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_user_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<CardView>(ViewIds.Id.cardViewSearch).visibility = View.GONE
        requireView().findViewById<RecyclerView>(ViewIds.Id.rvUsersList).setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(ViewIds.Id.rvUsersList).layoutManager =
            mLayoutManager
        requireView().findViewById<RecyclerView>(ViewIds.Id.rvUsersList).addItemDecoration(
            DividerItemDecoration(
                activity,
                RecyclerView.VERTICAL
            )
        )
        requireView().findViewById<RecyclerView>(ViewIds.Id.rvUsersList).apply {
            itemAnimator = DefaultItemAnimator()
        }

        // The callback asks for the next page when the list reaches its end
        keywordListAdapter =
            KeywordAdapter(baseActivity, requireView().findViewById(ViewIds.Id.rvUsersList), object :
                Callback {
                // Requests whatever pageNumber holds, which handleKeywordResponse has already
                // moved past the last page it accepted.
                override fun onDone() {
                    loadKeywords(pageNumber)
                }
            })
        requireView().findViewById<RecyclerView>(ViewIds.Id.rvUsersList).adapter = keywordListAdapter
        loadKeywords(pageNumber)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swKeywordRefresh)
            .setOnRefreshListener {
                // Clearing first and resetting to page 1 makes handleKeywordResponse replace the
                // list instead of appending, and makes showLoading use the full-screen bar.
                keywordListAdapter.clearKeywords()
                pageNumber = 1
                loadKeywords(pageNumber)
            }
    }

    private fun loadKeywords(page: Int) {
        addDisposable(subscribeWithResponse(
            ApiUtils.getAPIService().getKeywords(page, keyword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showLoading()
                }
                .doOnError {
                    hideProgressBar()
                }
                .doOnSuccess {
                    hideProgressBar()
                }
        ) {
            val response = BaseResponse(it.errCode, it.errMsg, it.data?.list)
            // The last page is detected by comparing total_page with the requested page. With
            // total_page 3, page 3 gives true and pages 1 and 2 give false. A missing total_page
            // never equals page, so it gives false.
            handleKeywordResponse(response, ((it.data?.total_page == page)))
        })
    }

    private fun handleKeywordResponse(
        response: BaseResponse<List<keywordListModel.keywordList>?>,
        isLastPage: Boolean
    ) {
        // Codes -1 and 200 count as success. Any other code keeps the loaded items but marks the
        // end as reached, overriding the flag set just above. For example, after page 1 of 3
        // succeeds, pageNumber becomes 2 and endReached stays false.
        keywordListAdapter.endReached = isLastPage
        when (response.errCode) {
            -1, 200 -> {
                if (pageNumber == 1) keywordListAdapter.updateKeywords((response.data ?: listOf()).toMutableList<keywordListModel.keywordList?>()) else keywordListAdapter.addKeywords(
                    (response.data ?: listOf()).toMutableList()
                )
                pageNumber++
            }

            else -> keywordListAdapter.endReached = true
        }
        // Runs for every response, errors included, so the response message appears whenever the
        // list is still empty.
        updateEmptyView(response.errMsg)
    }

    /**
     * The empty view follows the adapter's whole list, not the last response, so an empty later
     * page leaves it hidden. A blank message falls back to a default text.
     */
    private fun updateEmptyView(message: String) {
        requireView().findViewById<LinearLayout>(ViewIds.Id.llEmptyView).visibility =
            if (keywordListAdapter.keywords.isEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(ViewIds.Id.tvEmptyTextView).text =
            if (message.isBlank()) "No Records found." else message
    }

    private fun hideProgressBar() {
        requireView().findViewById<ProgressBar>(ViewIds.Id.pbUsersList).visibility = View.GONE
        // pageNumber decides which indicator to hide, using the same test that showLoading uses to
        // choose which one to show.
        if (pageNumber != 1) keywordListAdapter.hideLoading()
        if (requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swKeywordRefresh).isRefreshing)
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swKeywordRefresh).isRefreshing =
                false
    }


    /**
     * Hides the empty view while a page loads. Page 1 shows the full-screen progress bar and later
     * pages use the adapter's own loader.
     */
    private fun showLoading() {
        requireView().findViewById<LinearLayout>(ViewIds.Id.llEmptyView).visibility = View.GONE
        if (pageNumber == 1) requireView().findViewById<ProgressBar>(ViewIds.Id.pbUsersList).visibility =
            View.VISIBLE
        else keywordListAdapter.showLoading()
    }

    fun search(query: String) {
        // clearDisposables runs on the subscriptions added through addDisposable before the query
        // and page are reset. After that, page 1 of the new query is requested.
        clearDisposables()
        keyword = query
        pageNumber = 1
        keywordListAdapter.clearKeywords()
        loadKeywords(pageNumber)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
