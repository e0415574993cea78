/*
 * Shows one paged list of exchange orders for a fixed pair, picking the list kind from the boolean
 * arguments ORDERS, MARKET_TRADE and HISTORY, checked in that order. It builds an
 * ExchangeTradesViewModel for that kind and wires its success and error callbacks to switch
 * between the list and the no-records text and to stop the refresh spinner. It then feeds the view
 * model's paged LiveData into TradeHistoryAdapter2. Swipe-to-refresh and the adapter's
 * resultCallback both invalidate the factory's current data so paging reloads.
 */
package com.selvotec.android.Fragment.exchange

import com.selvotec.android.ViewIds.Id
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Adapter.TradeHistoryAdapter2
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.createViewModelFactory

class ExchangeTradesFragment : BaseFragment() {
    private lateinit var viewModel: ExchangeTradesViewModel
    private lateinit var exchangeAdapter: TradeHistoryAdapter2
    /**
     * Every list kind is requested for this one pair.
     */
    private val exchangePair = "ITD_USDC"
    /**
     * The three flags are nullable because arguments?.getBoolean yields null when the fragment has
     * no arguments, and the later !! reads need arguments to be set.
     */
    private var ordersOnly : Boolean? = false
    private var marketTrade : Boolean? = false
    private var historyOnly : Boolean? = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_exchange_trades, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no TITLE, the null-safe chain gives null, and toString() turns it into the text
        // "null".
        requireView().findViewById<TextView>(Id.tvTitle).text =
            arguments?.getString("TITLE").toString()
        ordersOnly = arguments?.getBoolean("ORDERS", false)
        marketTrade = arguments?.getBoolean("MARKET_TRADE", false)
        historyOnly = arguments?.getBoolean("HISTORY", false)

        var factory: ViewModelProvider.Factory? = null

        // The first true flag wins: with ORDERS and HISTORY both set, the "orders" list is loaded,
        // and only that kind shows tvSpace.
        if (ordersOnly!!) {
            requireView().findViewById<TextView>(Id.tvSpace).visibility = View.VISIBLE
            factory = createViewModelFactory(ExchangeTradesViewModel("orders",exchangePair))
        } else if (marketTrade!!){
            factory = createViewModelFactory(ExchangeTradesViewModel("tradeorders", exchangePair))
        } else if (historyOnly!!) {
            factory = createViewModelFactory(ExchangeTradesViewModel("history", exchangePair))
        }
        // ViewModelProviders hands back an existing view model for this fragment if there is one,
        // so the factory only matters the first time.
        viewModel = ViewModelProviders.of(this, factory).get(ExchangeTradesViewModel::class.java)
        // Wrapped in runOnUiThread so the view changes run on the main thread whichever thread the
        // view model invokes it from.
        viewModel.successCallback = {
            baseActivity.runOnUiThread {
                view?.findViewById<SwipeRefreshLayout>(Id.swipe_exchange_list)?.isRefreshing = false
                view?.findViewById<TextView>(Id.txt_no_records)?.visibility = View.GONE
                view?.findViewById<RecyclerView>(Id.rv_exchange_trade_history)?.visibility = View.VISIBLE
            }
        }
        // Invoked when the first page fails or the page error handler gets status 1, so the empty
        // state replaces the list.
        viewModel.errorCallback = {
            view?.findViewById<SwipeRefreshLayout>(Id.swipe_exchange_list)?.isRefreshing = false
            view?.findViewById<TextView>(Id.txt_no_records)?.visibility = View.VISIBLE
            view?.findViewById<RecyclerView>(Id.rv_exchange_trade_history)?.visibility = View.GONE
        }
        // The view lifecycle is not started yet, so the observer gets its first list only after
        // exchangeAdapter is assigned below.
        observeData()
        // The adapter set here replaces the one observeData installed, and it is the instance that
        // receives submitted lists.
        view?.findViewById<RecyclerView>(Id.rv_exchange_trade_history)?.layoutManager = LinearLayoutManager(baseActivity, RecyclerView.VERTICAL, false)
        exchangeAdapter = TradeHistoryAdapter2(ordersOnly!!, historyOnly!!, baseActivity)
        view?.findViewById<RecyclerView>(Id.rv_exchange_trade_history)
            ?.adapter = exchangeAdapter


        requireView().findViewById<SwipeRefreshLayout>(Id.swipe_exchange_list)
            .setOnRefreshListener {
                // The spinner is not cleared here; it stops only when a reload answers through
                // successCallback or errorCallback.
                viewModel.pagedList?.pagingData?.value?.invalidate()

            }
        // The adapter can ask for a reload itself, so the spinner is switched on by hand, since no
        // swipe started it.
        exchangeAdapter.resultCallback = {
            view?.findViewById<SwipeRefreshLayout>(Id.swipe_exchange_list)?.isRefreshing = true
            viewModel.pagedList?.pagingData?.value?.invalidate()
        }
    }

    private fun observeData() {
        // The observer is tied to the view's lifecycle, so it stops delivering lists to the
        // adapter field once this view is destroyed.
        viewModel.getOrdersLiveData().observe(viewLifecycleOwner, Observer {
            exchangeAdapter.submitList(it)
        })

        // This adapter never receives lists, because the observer above submits to the
        // exchangeAdapter field, and onActivityCreated replaces this one right away.
        view?.findViewById<RecyclerView>(Id.rv_exchange_trade_history)
            ?.adapter = TradeHistoryAdapter2(ordersOnly!!, historyOnly!!, baseActivity)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

    }
}
