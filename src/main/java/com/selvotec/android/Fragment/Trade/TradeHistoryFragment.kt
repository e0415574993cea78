/*
 * Shows a paged list of the user's trade history, filtered by status (all, purchased or sold) and
 * by period, for the trade tab passed in the arguments. Spinner choices, pull-to-refresh and
 * reset() all restart loading at page 1. fetchHistory() builds each request from the current
 * filters and page, and handleHistoryResponse() either replaces or appends the adapter's items.
 * handleHistoryResponse() also advances page and marks the adapter finished when a page comes back
 * empty. The disposable field holds the latest request so that a reset can cancel it before
 * clearing the list.
 */
package com.selvotec.android.Fragment.Trade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.selvotec.android.Adapter.TradeHistoryAdapter
import com.selvotec.android.Constants.Callback
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.BidHistoryModel
import com.selvotec.android.Model.BidReceivedModel
import com.selvotec.android.Model.TradesViewModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.populateSpinner
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_trade_history.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TradeHistoryFragment : BaseFragment(), Callback {
    /**
     * Position picked in the status spinner (0 All, 1 Purchased, 2 Sold), sent to the server
     * unchanged.
     */
    private var statusFilter = 0
    /**
     * Starts at 2, the index of "All" in the period spinner, and onActivityCreated selects it at
     * startup.
     */
    private var periodFilter = 2
    /**
     * Next page to request. It starts at 1 and is raised only after a non-empty page arrives.
     */
    private var page = 1
    private lateinit var disposable: Disposable
    private var adapter: TradeHistoryAdapter? = null
    /**
     * Pending delayed period change, kept so a newer selection or onDestroyView can cancel it.
     */
    private var periodJob: Job? = null

    companion object {
        private const val ARG_COUNT_BALANCE = "arg_count_balance"
        fun newInstance(tradeSwitch: TradesViewModel.TradeTabSwitch): TradeHistoryFragment {
            val fragment = TradeHistoryFragment()
            val args = Bundle()
            args.putSerializable("argTradeTab", tradeSwitch)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Fetches using the current page, which handleHistoryResponse has already moved past the last
     * page loaded. For example, after page 2 arrives, page is 3.
     */
    override fun onDone() {
        fetchHistory()
    }

    fun setStatusFilter(filter: Int) {
        this.statusFilter = filter
    }

    fun setPeriodFilter(filter: Int) {
        this.periodFilter = filter
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_trade_history, container, false);
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs before the spinner and refresh listeners are set, so adapter already exists when
        // they call reset().
        setupViews()

        spinner_purchased_history.populateSpinner(
            listOf(
                "All",
                "Purchased",
                "Sold"
            )
        ) { position ->
            setStatusFilter(position)
            reset()

        }

        spinner_historyfilter.populateSpinner(
            listOf(
                "Weekly",
                "Yearly",
                "All"
            )
        ) { position ->
            periodJob?.cancel()
            // Each selection cancels the earlier job, so only the last choice made within one
            // second is applied. The job runs off the main thread, so reset(), which touches
            // views, is posted to the UI thread.
            periodJob = GlobalScope.launch {
                delay(1000)
                setPeriodFilter(position)
                baseActivity.runOnUiThread {
                    reset()
                }
            }

        }
        spinner_historyfilter.setSelection(periodFilter)

        swipe_history.setOnRefreshListener {
            reset()

            // A refresh also sets the checkBalanceViewmodel value on the activity-scoped
            // TradesViewModel, besides reloading page 1.
            ViewModelProviders.of(baseActivity).get(TradesViewModel::class.java)
                .checkBalanceViewmodel?.value = true
        }

    }

    private fun reset() {
        // Cancels any request still running, so an old page cannot land in the list after it has
        // been cleared.
        if (::disposable.isInitialized) disposable.dispose()
        page = 1
        adapter?.hideLoading()
        adapter?.clearItems()
        fetchHistory()
    }

    private fun setupViews() {
        card_bid_rs.visibility = View.GONE
        txt_bid_sent.text = "Sold"
        txt_bid_traded.text = "Purchased"
        recycler_view_tradeHistory.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(baseActivity!!.applicationContext)
        recycler_view_tradeHistory.layoutManager = layoutManager
        recycler_view_tradeHistory.itemAnimator = DefaultItemAnimator()
        adapter = TradeHistoryAdapter(baseActivity, recycler_view_tradeHistory, this)
        recycler_view_tradeHistory?.adapter = adapter

        // The tab chosen in newInstance decides both the adapter's tabSwitch and the last request
        // parameter.
        tradeTabSwitch =
            arguments?.getSerializable("argTradeTab") as TradesViewModel.TradeTabSwitch
        adapter?.tabSwitch = tradeTabSwitch

    }

    /**
     * The tab name is lowercased for the request, and Post is used when no tab is set. For
     * example, the Post tab sends "post".
     */
    private fun fetchHistory() {
        val disposable =
            ApiUtils.getTradeService().getBidHistory(
                statusFilter,
                periodFilter,
                page,
                (tradeTabSwitch?.name?.toLowerCase() ?: TradesViewModel.TradeTabSwitch.Post.name.toLowerCase()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgressBar() }
                .doAfterNext { hideProgressBar() }
                .doOnError { hideProgressBar() }
                .subscribeWithResponse {
                    handleHistoryResponse(it)
                }
        // Stored so reset() can dispose it, and also handed to addDisposable.
        this.disposable = disposable
        this.registerDisposable(disposable)
    }

    private var tradeTabSwitch: TradesViewModel.TradeTabSwitch? = null
    private fun registerDisposable(disposable: Disposable) {
        addDisposable(disposable)
    }

    private fun hideProgressBar() {
        adapter?.hideLoading()
        if (swipe_history.isRefreshing) {
            swipe_history.setRefreshing(false)
        }
    }

    private fun showProgressBar() {
        txt_nodata?.visibility = View.GONE
        // A first-page load shows the swipe spinner, unless a pull already shows it. Later pages
        // show the adapter's loading row instead; for example, page 3 uses the row.
        if (page == 1 && !swipe_history.isRefreshing) {
            swipe_history.setRefreshing(true)
        } else {
            adapter?.showLoading()

        }
    }

    private fun handleHistoryResponse(response: BaseResponse<BidHistoryModel>) {

        // A page counts as valid only when errCode is -1 or 200 and posts is non-empty. Any other
        // result marks the adapter finished and leaves page as it is.
        if ((response.errCode == -1 || response.errCode == 200) && !response.data?.posts.isNullOrEmpty()) {
            // An offset of "1" means a first page, so the items are replaced. Any other offset
            // appends to the list already shown.
            if (response.data?.offset == "1") {
                adapter?.clearItems()
                (response.data?.posts ?: emptyList()).toMutableList<BidHistoryModel.Post?>().let {
                    adapter?.items = it
                }
            } else {
                (response.data?.posts ?: emptyList()).toMutableList()?.let {
                    adapter?.appendItems(
                        it
                    )
                }
            }
            page++
            adapter?.finished = false
            // The message is set either way, but showEmptyMessage shows it only while the adapter
            // holds no items.
            showEmptyMessage(response.errMsg)
        } else {
            adapter?.finished = true
            showEmptyMessage(response.errMsg)
        }
    }

    private fun showEmptyMessage(message: String) {
        txt_nodata?.let {
            // The empty text stays hidden once any item is loaded, even when a later page fails.
            it.visibility =
                if ((adapter?.items ?: emptyList<BidHistoryModel.Post?>()).isEmpty()) View.VISIBLE else View.GONE
        }
        txt_nodata?.let {
            it.text = message
        }
    }

    override fun onDestroyView() {
        // Stops a delayed period change from calling reset() after the views are gone.
        periodJob?.cancel()
        super.onDestroyView()
    }

    /**
     * Fills the purchased and sold counts and totals. Each total is formatted with
     * formatNumberTwoToFourDecimals and followed by the R.string.itd text.
     */
    private fun bindSummary(summary: BidReceivedModel.Summary?) {

        txt_trade_count?.let {
            it.text = "${summary?.purchased_traded_count}"
        }
        txt_trade_amount?.let {
            it.text =
                "Value  ${formatNumberTwoToFourDecimals(summary?.purchased_traded_total)} ${baseActivity.getString(
                    R.string.itd
                )}"
        }

        txt_sent_count?.let {
            it.text = "${summary?.sold_traded_count}"
        }
        txt_sent_amount?.let {
            it.text =
                "Value  ${formatNumberTwoToFourDecimals(summary?.sold_traded_total)} ${baseActivity.getString(
                    R.string.itd
                )}"
        }
    }

    fun setSummary(summary: BidReceivedModel.Summary?) {
        bindSummary(summary!!)
    }

}
