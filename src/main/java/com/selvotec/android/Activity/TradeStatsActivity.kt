/*
 * Shows a ranked, paged list of trade stats for a title and a stat value taken from the launching
 * intent. onCreate calls showOverlayNow, which reads the extras and sets up the toolbar and the
 * RecyclerView. It then picks loadFilteredStats when statValue is 0 and loadStats otherwise,
 * passing "all" in both cases. Each loader pairs an extractor with a per-page call in
 * ApiDataSourceFactory, builds 30-item pages through LivePagedListBuilder and submits each
 * PagedList to TopTradeAdapter2. The loaders share currentPage: the extractor stores the first
 * item's rank from each successful response, and the next request sends that rank alongside the
 * page number.
 */
package com.selvotec.android.Activity

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.selvotec.android.Adapter.TopTradeAdapter2
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.Trade.TopTradeChilds
import com.selvotec.android.Model.Trade.TradeSummaryModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.utils.createPagedListConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_trade_stats.*
import retrofit2.Response

class TradeStatsActivity : BaseActivity() {

    private var tradeTitle = ""

    /**
     * Stays -1 when the extra is absent; only 0 selects the filtered endpoint, and any other value
     * selects the unfiltered one.
     */
    private var statValue = -1
    private val summary = TradeSummaryModel()

    private var filterKey = ""

    /**
     * Starts at 1 and is overwritten by each accepted response; for example, if a page's first
     * item has rank 31, the following request passes 31.
     */
    private var currentPage= 1

    lateinit var itemDataSourceFactory: ApiDataSourceFactory<List<TopTradeChilds>, TopTradeChilds>

    private var adapter: TopTradeAdapter2? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trade_stats)

        showOverlayNow()

    }

    private fun showOverlayNow(){


        setupToolbar()

        // The title also serves as the decor root, which getDecorRoot sends with every page
        // request.
        tradeTitle = intent.getStringExtra("tradeTitle")

        statValue = intent.getIntExtra("statValue",-1)


        // capitalize changes only the first character, so "keyword" becomes "Keyword".
        title = tradeTitle.capitalize()
        toolbar.setNavigationOnClickListener { onBackPressed() }

        adapter = TopTradeAdapter2( this,tradeTitle,statValue)

        recyTopStats.setHasFixedSize  (true)
        recyTopStats.layoutManager = LinearLayoutManager(applicationContext)
        recyTopStats.itemAnimator = DefaultItemAnimator()


        if (statValue ==0){
            loadFilteredStats("all")
        }else{
            loadStats("all")

        }

    }

    private fun loadFilteredStats(filter: String){
        // extract  list from api response
        val dataExtractor = { response: BaseResponse<List<TopTradeChilds>> ->
            // keep the first item's rank, it is sent with the next page request
            if (response.errCode == 200 ){
                // Updated only when errCode is 200 and the list has a first item with a non-null
                // rank; otherwise the previous value is kept.
                response.data?.firstOrNull()?.rank?.let { currentPage = it }

            }
            response.data ?: emptyList()
        }

        // define the single api call that loads 1 page
        val apiCall: (Int) -> Single<Response<List<TopTradeChilds>>> = { page ->
            ApiUtils.getTradeService()
                .getTradeListRanked(getDecorRoot(),filter, 30,page, currentPage ).singleOrError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }

        // define a data source factory that handles all the callbacks
        itemDataSourceFactory = ApiDataSourceFactory(dataExtractor, apiCall)

        // SETTINGS
        val pagedListConfig = createPagedListConfig(30)

        // LOAD
        val data = LivePagedListBuilder(itemDataSourceFactory, pagedListConfig).build()

        // DISPLAY ON SCREEN
        data.observe(this@TradeStatsActivity, Observer<PagedList<TopTradeChilds>> {

            adapter?.submitList(it)


        })


        recyTopStats.adapter = adapter
    }

    /**
     * This differs from loadFilteredStats only in its endpoint, getKeywordStatsRanked, which takes
     * no filter argument.
     */
    private fun loadStats(filter: String) {
        // extract  list from api response
        val dataExtractor = { response: BaseResponse<List<TopTradeChilds>> ->
            // keep the first item's rank, it is sent with the next page request
            if (response.errCode == 200 ){
                response.data?.firstOrNull()?.rank?.let { currentPage = it }

            }
            response.data ?: emptyList()
        }

        // define the single api call that loads 1 page
        val apiCall: (Int) -> Single<Response<List<TopTradeChilds>>> = { page ->
            ApiUtils.getTradeService()
                .getKeywordStatsRanked(getDecorRoot(), 30,page, currentPage ).singleOrError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }

        // define a data source factory that handles all the callbacks
        itemDataSourceFactory = ApiDataSourceFactory(dataExtractor, apiCall)

        // SETTINGS
        val pagedListConfig = createPagedListConfig(30)

        // LOAD
        val data = LivePagedListBuilder(itemDataSourceFactory, pagedListConfig).build()

        // DISPLAY ON SCREEN
        data.observe(this@TradeStatsActivity, Observer<PagedList<TopTradeChilds>> {

            adapter?.submitList(it)


        })


        recyTopStats.adapter = adapter
    }

    /**
     * Returns tradeTitle, which is sent as the first argument of every ranked request.
     */
    fun getDecorRoot(): String {
        return tradeTitle
    }

}
