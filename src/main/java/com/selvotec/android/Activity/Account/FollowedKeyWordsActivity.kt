/*
 * Shows a paged list of hashtags followed by a user. The user is the one passed in as
 * "target_user_id", or else the stored "user_id". showOverlayNow requests the current page.
 * showKeywords replaces the adapter's list for page 1, appends for later pages, then moves page
 * on. KeywordAdapter asks for more pages through its Callback. Pull-to-refresh clears the adapter
 * and resets page to 1. The adapter's endReached flag is set from each response.
 */
package com.selvotec.android.Activity.Account

import com.selvotec.android.ViewIds
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Adapter.KeywordAdapter
import com.selvotec.android.Constants.Callback
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.decoration.DividerItemDecoration
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.keywordListModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class FollowedKeyWordsActivity : BaseActivity()
{
    lateinit var rvUsersList : RecyclerView

    lateinit var keywordListAdapter: KeywordAdapter

    private var targetUserId : String? = null

    /**
     * This is the next page number to request. It starts at 1 and goes up only after a successful
     * response.
     */
    private var page : Int = 1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_followed_kaywords)

        rvUsersList = findViewById(R.id.rvUsersList)

        findViewById<CardView>(ViewIds.Id.cardViewSearch).visibility = View.GONE
        rvUsersList.setHasFixedSize(true)


        // A missing extra stays null, so showOverlayNow falls back to the stored user_id.
        targetUserId = intent?.getStringExtra("target_user_id")
        val mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvUsersList.layoutManager = mLayoutManager

        rvUsersList.addItemDecoration(DividerItemDecoration(this, RecyclerView.VERTICAL))

        rvUsersList.itemAnimator = DefaultItemAnimator()

        // The adapter's Callback loads the next page, using whatever value page holds at that
        // moment.
        keywordListAdapter =   KeywordAdapter(this, rvUsersList, Callback {
                showOverlayNow()
            })



        rvUsersList.adapter = keywordListAdapter

        showOverlayNow()
    findViewById<SwipeRefreshLayout>(ViewIds.Id.swKeywordRefresh).setOnRefreshListener {
        keywordListAdapter.clearKeywords()
     // Resetting page before the request makes showKeywords replace the list rather than append to
     // it.
     page = 1
         showOverlayNow()
      }

        findViewById<Toolbar>(ViewIds.Id.toolbatSetting).setNavigationOnClickListener { onBackPressed() }

    }

    private fun showOverlayNow()
    {
        // showLoading runs only for pages after the first. hideProgressBar runs on both success
        // and error.
        addDisposable(ApiUtils.getApiService().getFollowingHashtags(targetUserId ?: AppPreferences.getEncryptedString(this, "user_id"), page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{ if(page != 1) showLoading() }
                .doOnError{ hideProgressBar() }
                .doOnSuccess{ hideProgressBar() }
                .subscribeWithResponse {
                    // The response is rebuilt with only the list as its data. endReached is true
                    // when the server's total_page equals the page just asked for. For example,
                    // total_page 3 with page 3 gives true, and page then becomes 4.
                    showKeywords(BaseResponse(it.errCode, it.errMsg, it.data?.list), it.data?.total_page == page)
                })
    }
    private fun showKeywords(response: BaseResponse<List<keywordListModel.keywordList>>, endReached : Boolean)
    {

        keywordListAdapter.endReached = endReached
        // Any errCode other than 200 or -1 forces endReached true and leaves both page and the
        // list unchanged.
        if (response.errCode != -1 && response.errCode != 200)
        { keywordListAdapter.endReached = true }
        else
        {
            if(page == 1)
            {
                keywordListAdapter.updateKeywords((response.data ?: listOf()).toMutableList<keywordListModel.keywordList?>())
            }
            else
            {
                keywordListAdapter.addKeywords((response.data ?: listOf()).toMutableList())
            }
            page++
        }
        // This runs on both paths, so after an error with an empty list the empty view shows
        // errMsg.
        updateEmptyView(response.errMsg)
    }

    private fun updateEmptyView(message : String)
    {
        findViewById<LinearLayout>(R.id.llEmptyView).visibility = if(keywordListAdapter.keywords.isEmpty()) View.VISIBLE else View.GONE

        // A blank message falls back to "No Records found."
        findViewById<TextView>(ViewIds.Id.tvEmptyTextView).text = if(message.isBlank()) "No Records found." else message
    }

    private fun hideProgressBar()
    {
        findViewById<ProgressBar>(ViewIds.Id.pbUsersList).visibility = View.GONE
        // hideProgressBar runs in doOnSuccess or doOnError, before showKeywords moves page on, so
        // page still holds the page that was just requested.
        if(page != 1) keywordListAdapter.hideLoading()

        findViewById<SwipeRefreshLayout>(ViewIds.Id.swKeywordRefresh).run{
            // This stops the swipe spinner once a refresh request has finished.
            if(isRefreshing) setRefreshing(false)
        }
    }

    private fun showLoading()
    {
        // Empty View
        findViewById<LinearLayout>(ViewIds.Id.llEmptyView).visibility  = View.GONE
        if(page == 1)
        {
            findViewById<ProgressBar>(ViewIds.Id.pbUsersList).visibility = View.VISIBLE
        }
        else
        {
            keywordListAdapter.showLoading()
        }
    }
}
