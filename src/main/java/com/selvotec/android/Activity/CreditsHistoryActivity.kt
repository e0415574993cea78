/*
 * Shows the USDC transfer history as a paged list in a RecyclerView. onCreate sets up the layout,
 * toolbar, layout manager and adapter, and then calls getDecorRoot. getDecorRoot builds a data
 * source factory from three parts: an extractor, a per-page wallet-service request that toggles
 * the progress indicator, and a callback that reveals the empty view when the first page has no
 * items. LivePagedListBuilder turns the factory into LiveData, and each emitted PagedList is
 * submitted to the adapter for as long as the activity's lifecycle allows.
 */
package com.selvotec.android.Activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import com.selvotec.android.Adapter.PagedHistoryAdapter
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.PPTransferHistoryModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.utils.createPagedListConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_credits_history.*

class CreditsHistoryActivity : BaseActivity() {

    // Assigned only in getDecorRoot, so reading it before onCreate has run throws
    // UninitializedPropertyAccessException.
    lateinit var itemDataSourceFactory: ApiDataSourceFactory<List<PPTransferHistoryModel>, PPTransferHistoryModel>


    private var adapter: PagedHistoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credits_history)
        setupToolbar()
        title = "History"
        rv_pp_transaction_history?.layoutManager = LinearLayoutManager(this)
        // Must be created before getDecorRoot runs, because that method attaches it and its
        // observer submits lists through it; a null adapter would drop every list silently.
        adapter = PagedHistoryAdapter(this, "USDC")
        getDecorRoot()
    }

    override fun onDestroy() {
        super.onDestroy()
        BottomNavigationActivity.setPinPromptEnabled(true)
    }

    fun getDecorRoot() {

        // Maps a response with null data to an empty list, so a page without data yields zero
        // items instead of failing.
        val getExtractData: (BaseResponse<List<PPTransferHistoryModel>>) -> List<PPTransferHistoryModel> = { it.data ?: emptyList() }


        // The factory receives the extractor, a function from page number to the request, and a
        // callback that gets each response with its page number.
        itemDataSourceFactory = ApiDataSourceFactory(getExtractData,
                { page ->
                    return@ApiDataSourceFactory ApiUtils.getWalletService()
                            .getUsdcHistory(page).singleOrError().subscribeOn(Schedulers.io())
                            .doOnSubscribe {
                                // The view changes are posted to the main thread because this
                                // callback is not guaranteed to run on it.
                                runOnUiThread {
                                    tvEmptyView?.visibility = View.GONE
                                    showProgress()
                                }
                            }.doAfterSuccess {
                                // Progress is hidden on both success and error, so the spinner
                                // cannot stay up after a request ends.
                                runOnUiThread {
                                    hideProgress()
                                }
                            }
                            .doOnError {
                                runOnUiThread {
                                    hideProgress()
                                }
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                }, { baseResponse, page ->
            // Show the empty view when the first page has no items
            if (page == 1) {
                // For example, if page 1 returns null data, this becomes an empty list and the
                // empty view is shown; an empty page 2 leaves the view hidden.
                val data = baseResponse.data ?: emptyList()
                if (data.isEmpty()) {
                    runOnUiThread {
                        tvEmptyView?.visibility = View.VISIBLE
                    }
                }
            }
        })


        val pagedListConfig = createPagedListConfig()
        val data = LivePagedListBuilder(itemDataSourceFactory, pagedListConfig).build()
        // Observing with the activity as lifecycle owner stops the updates once the activity is
        // destroyed.
        data.observe(this, Observer<PagedList<PPTransferHistoryModel>> { pagedList ->
            adapter?.submitList(pagedList)
        })

        rv_pp_transaction_history.adapter = adapter
    }

}
