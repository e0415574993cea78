/*
 * Shows a paged transfer history for the currency code passed in the launching intent. onCreate
 * sets up the RecyclerView and the adapter, then calls loadTransactions. That method builds a
 * per-page API call and a response-to-list extractor, hands both to ApiDataSourceFactory, and
 * wraps the factory in a LivePagedListBuilder. Each PagedList that the builder emits is submitted
 * to the adapter. Every page request shows progress when it is subscribed and hides it on success
 * or on error.
 */
package com.selvotec.android.Activity

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import com.selvotec.android.Adapter.TransferHistoryAdapter
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.TransferHistoryModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.paging.ApiPagingSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_trade_itdlist.*
import retrofit2.Response

class TradeITDListActivity : BaseActivity() {

    private var adapter: TransferHistoryAdapter? = null

    /**
     * Assigned in loadTransactions, so reading it before that call throws; each call replaces it
     * with a new factory.
     */
    lateinit var itemDataSourceFactory: ApiDataSourceFactory<List<TransferHistoryModel>, TransferHistoryModel>

    lateinit var currentCurrency: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trade_itdlist)
        setupToolbar()
        title = "Transfer History"

        rv_transaction_history?.layoutManager = LinearLayoutManager(this)
        rv_transaction_history.setHasFixedSize(true)
        rv_transaction_history!!.isNestedScrollingEnabled = false

        // The same code goes to the adapter and to every page request, so the list and its rows
        // always refer to one currency.
        currentCurrency = intent.getStringExtra("currency_code")
        adapter = TransferHistoryAdapter(this,currentCurrency)
        loadTransactions(currentCurrency)

    }

    /**
     * Each call builds a fresh factory and LiveData, observed with this activity as lifecycle
     * owner, so updates stop once the activity is destroyed.
     */
    fun loadTransactions(curCode:String) {

        // extract  list from api response
        val dataExtractor = { response: BaseResponse<List<TransferHistoryModel>> ->
            response.data ?: emptyList()
        }

        // define the single api call that loads 1 page
        val apiCall: (Int) -> Single<Response<List<TransferHistoryModel>>> = { page ->
            // ENDPOINT HIT FOR EACH PAGE -- CALLED AUTOMATICALLY THROUGH DATA SOURCE FACTORY
            ApiUtils.getExchangeService()
                    .getTransferHistory(curCode,page)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(Consumer<Disposable> { runOnUiThread { showProgress() } })
                    .doOnSuccess(Consumer<Response<List<TransferHistoryModel>>> {
                        // doOnSuccess sits before observeOn, so it runs on the io thread;
                        // runOnUiThread is needed to touch the progress view.
                        runOnUiThread {
                            hideProgress2()
                        }
                    })
                    .doOnError(Consumer<Throwable> {
                        // Hiding progress on error too keeps the indicator from staying on screen
                        // when a page request fails.
                        runOnUiThread {
                            hideProgress2()
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
        }

        // define a data source factory that handles all the callbacks
        itemDataSourceFactory = ApiDataSourceFactory(dataExtractor, apiCall)

        // SETTINGS
        val pagedListConfig = PagedList.Config.Builder().setEnablePlaceholders(false)
                .setPageSize(ApiPagingSource.pageSize)
                .build()

        // LOAD
        val data = LivePagedListBuilder(itemDataSourceFactory, pagedListConfig).build()

        // DISPLAY ON SCREEN
        data.observe(this@TradeITDListActivity, Observer<PagedList<TransferHistoryModel>> {

            // Each new PagedList emitted by the LiveData replaces the adapter's list.
            adapter?.submitList(it)


        })


        // The adapter is attached after the observer is registered, so the RecyclerView is only
        // bound once paging is in place.
        rv_transaction_history.adapter = adapter
    }
}
