/*
 * Shows the buy-order book for one pair and lets the user sell into it or post a buy order.
 * fetchOrders pages the book into ExchangeBuyerAdapter as the list scrolls, with page and loading
 * acting as the shared cursor. resetList restarts from page 1 after a pull-to-refresh or after any
 * order result. Selling goes from an adapter tap to a fee lookup, a confirm dialog, placeSellOrder
 * and sendOrder, and detours through fetchChildOrders when a price group's child orders are not
 * loaded yet. Network calls run on the io scheduler and deliver on the main thread.
 */
package com.selvotec.android.Fragment.exchange

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.selvotec.android.Activity.Exchange.ExchangeActivity
import com.selvotec.android.Activity.TradeITDActivity
import com.selvotec.android.Adapter.ExchangeBuyerAdapter
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.BuyOrdersParentList
import com.selvotec.android.Model.ExchangeLandingModel
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.createViewModelFactory
import com.selvotec.android.utils.decimalFilterFour
import com.selvotec.android.utils.formatNumberDefault
import com.selvotec.android.utils.roundNumber
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_exchange_orders.*
import kotlinx.android.synthetic.main.itd_buy_sell.view.*
import kotlinx.android.synthetic.main.template_fees_calculate.view.*

/**
 * Buyers tab of the exchange: the buy-order book grouped by price. A price group or a single
 * order can be sold into, and a new buy order can be placed. Mirrors ExchangeOrdersFragment, which
 * shows the sell orders.
 */
class BuyersFragment : BaseFragment() {

    private lateinit var exchangeBuyerAdapter: ExchangeBuyerAdapter
    // Number of the next page to request. It is bumped only when a 200 response carries data, and
    // resetList puts it back to 1.
    private var page = 1
    // Quantity times price from the place-order dialog. bindAmountWatcher keeps it current and
    // validateOrderForm reads it.
    private var totalAmount: Double = 0.0
    // True while a page requested from onScroll is in flight. fetchOrders clears it on success or
    // error, so onScroll asks for at most one page at a time.
    private var loading = false

    companion object Factory {
        fun create() = BuyersFragment()
    }

    private lateinit var viewModel: ExchangeTradesViewModel
    // Trading pair sent with every book, child-order and place-order call.
    private val symbol = "ITD_USDC"
    private val orderType = "buyorders"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_exchange_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        lblExchange2.append(":")

        setupBuyOrderList()

        // A fragment whose view is recreated keeps its fields, so page is reset here too before
        // fetchOrders loads page 1.
        page = 1
        fetchOrders()

        (baseActivity as ExchangeActivity).getDecorRoot()
        swpOrderList.setOnRefreshListener {
            (baseActivity as ExchangeActivity).getDecorRoot()
            resetList()
        }

        // It is enough to create the view model after the list is wired, because the sell lambda
        // reads viewModel only when a row is tapped.
        viewModel = ViewModelProviders.of(this, createViewModelFactory(ExchangeTradesViewModel(null, symbol))).get(ExchangeTradesViewModel::class.java)

        txtExchange1Transfer.setOnClickListener {
            // The flag extra passed to TradeITDActivity is true for the first exchange label's
            // transfer button and false for the second.
            startActivity(Intent(baseActivity, TradeITDActivity::class.java).putExtra("flag", true))
        }

        txtExchange2Transfer.setOnClickListener {
            startActivity(Intent(baseActivity, TradeITDActivity::class.java).putExtra("flag", false))
        }
    }

    private fun setupBuyOrderList() {
        // The lambda receives the tapped group or order as SellOrderData and starts the sell path.
        exchangeBuyerAdapter = ExchangeBuyerAdapter(baseActivity, expandSellOrder) {
            showProgress()
            // Each tap fetches the fee into a fresh live data, so its single observer opens one
            // confirm dialog.
            viewModel.getPriceLiveData()?.observe(viewLifecycleOwner, Observer<String> { commissionPrice ->
                if (commissionPrice!!.isNotBlank())
                    showSellConfirmDialog(it, commissionPrice)
                else
                    baseActivity.showIndefiniteSnackbar("Something went wrong while getting fee")
                // Progress is hidden whichever branch ran, since showProgress was called before
                // the fee was requested.
                hideProgress()
            })
        }

        expandSellOrder.run {
            setAdapter(exchangeBuyerAdapter)

            val headerView = layoutInflater.inflate(R.layout.template_seller_exchange_header, null)
            // The header counts as a list item, so totalItemCount in onScroll is one more than the
            // shown groups and expanded children.
            addHeaderView(headerView)

            setOnScrollListener(object : AbsListView.OnScrollListener {

                override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                    // Paging waits for the first page and for the page in flight.
                    if (exchangeBuyerAdapter.orderList.size > 0 && !loading) {
                        // Loads ahead when the last visible row is within five of the end; with 40
                        // items and row 35 the last one shown, 40 <= 40 asks for the next page.
                        // Setting loading after the call still happens before the response is
                        // handled, because that response is posted to the main thread and cannot
                        // run until this handler returns.
                        if (totalItemCount <= expandSellOrder.lastVisiblePosition + 5) {
                            fetchOrders()
                            loading = true
                        }
                    }
                }

                override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {

                }
            })
            setOnGroupExpandListener { groupPosition -> onGroupExpanded(groupPosition) }
        }

        lblPlaceOrder.setOnClickListener { showPlaceOrderDialog() }
    }

    private fun onGroupExpanded(groupPosition: Int) {
        val group = exchangeBuyerAdapter.getParentOrder(groupPosition)
        // A group with a single order has no child list to show.
        if (group.order_count > 1) {
            // An empty action and childPosition -1 mean the child list is only stored and no sale
            // follows.
            fetchChildOrders(group.price, groupPosition, "", -1)
        }
    }

    private fun showPlaceOrderDialog() {
        val orderDialog = CommonDialogFragment.newInstance("PLACE A BUY ORDER", resView = R.layout.itd_buy_sell)
        orderDialog.setCustomViewInitializer { view ->
            view?.run {
                // These two lines restyle the dialog's positive button to white text on the green
                // inset background, found through the dialog's parent view.
                orderDialog.parentView.findViewById<TextView>(R.id.txtPositive).setTextColor(ContextCompat.getColor(baseActivity, R.color.white))
                orderDialog.parentView.findViewById<TextView>(R.id.txtPositive).background = ContextCompat.getDrawable(baseActivity, R.drawable.dialog_bottom_green_inset)

                edtOrderAmt.filters = arrayOf<InputFilter>(decimalFilterFour)
                edtOrderQty.filters = arrayOf<InputFilter>(decimalFilterFour)

                // Both fields get the same watcher, and it reads both fields each time, so editing
                // either one updates the total.
                bindAmountWatcher(edtOrderAmt, this)
                bindAmountWatcher(edtOrderQty, this)

                // The total follows from quantity and price only.
                edtOrderTotal.isEnabled = false

                txtOrderTitle.text = "BUY"
                orderDialog.setPositiveCallback {
                    if (validateOrderForm(this)) {
                        orderDialog.dismiss()
                        // A new buy order fills no existing orders, so order_id is an empty array.
                        val orderIds = JsonArray()
                        // Price goes before quantity, matching sendOrder's parameter order. Both
                        // are the trimmed field texts, sent as strings.
                        sendOrder(orderIds, edtOrderAmt.text.toString().trim(), edtOrderQty.text.toString().trim(), "BUY")
                    }
                }
            }
        }
        orderDialog.show(baseActivity.supportFragmentManager, "BuyOrder")
    }

    private fun validateOrderForm(view: View): Boolean {
        view.edtOrderQty.error = null
        view.edtOrderAmt.error = null
        view.edtOrderTotal.error = null

        // Checks run in the order quantity, price, total and stop at the first failure, so only
        // one field shows an error at a time. Errors from an earlier attempt were cleared just
        // above.
        when {
            view.edtOrderQty.text.isEmpty() -> {
                view.edtOrderQty.error = getString(R.string.error_field_mandatory)
                return false
            }
            view.edtOrderAmt.text.isEmpty() -> {
                view.edtOrderAmt.error = getString(R.string.error_field_mandatory)
                return false
            }
            // Catches input that passes the emptiness checks yet multiplies to zero, such as a
            // quantity of 0 or a lone "." that the watcher reads as 0.0.
            totalAmount == .0 -> {
                view.edtOrderTotal.error = getString(R.string.err_invalid_amount)
                return false
            }
        }

        return true
    }

    // Recomputes the order total whenever quantity or price changes
    private fun bindAmountWatcher(editText: EditText, view: View) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val qty = if (view.edtOrderQty.text.isNotEmpty() && view.edtOrderQty.text.toString() != ".")
                    view.edtOrderQty.text.toString().toDouble()
                else
                    0.0
                val amt = if (view.edtOrderAmt.text.isNotEmpty() && view.edtOrderAmt.text.toString() != ".")
                    view.edtOrderAmt.text.toString().toDouble()
                else
                    0.0

                // For example, quantity 2.5 and price 0.4 give 1.0. The field shows roundNumber of
                // the product, while totalAmount keeps the unrounded value.
                totalAmount = qty * amt
                view.edtOrderTotal.setText(roundNumber(totalAmount).toString())
            }
        })
    }

    private fun showSellConfirmDialog(data: ExchangeBuyerAdapter.SellOrderData, fee: String) {
        val sellDialog = CommonDialogFragment.newInstance("OK", "Cancel", R.layout.template_fees_calculate)
        sellDialog.setCustomViewInitializer { view ->
            view?.run {

                // With fee "0.25" the label reads "*0.25% Fees will be Charged for this Trade".
                lbl_conversion.text = "*" + fee + "% Fees will be Charged for this Trade"

                tvDescription.text = "Are you sure you want to Sell to this Order."

                sellDialog.setPositiveCallback {
                    sellDialog.dismiss()
                    // The dialog closes first and then the sale proceeds. placeSellOrder may still
                    // need a child-order fetch before anything is sent.
                    placeSellOrder(data)
                }
                sellDialog.setNegativeCallback {
                    sellDialog.dismiss()
                }
            }
        }
        sellDialog.show(baseActivity.supportFragmentManager, "sellDialog")
    }

    private fun placeSellOrder(data: ExchangeBuyerAdapter.SellOrderData) {
        val orderIds = JsonArray()
        val group = exchangeBuyerAdapter.getParentOrder(data.groupPosition)
        group.childOrderList?.run {
            // A childPosition of -1 sells into the whole price group with every child id; any
            // other value sells into that one child order.
            when (data.childPosition) {
                -1 -> {
                    for (item in group.childOrderList)
                        orderIds.add(item.id)
                    // The whole group is sold at the group's price and total quantity, with every
                    // child id listed in order_id.
                    sendOrder(orderIds, group.price, group.quantity, "SELL")
                }
                else -> {
                    val item = group.childOrderList[data.childPosition]
                    orderIds.add(item.id)
                    sendOrder(orderIds, item.price, item.quantity, "SELL")
                }
            }
        }
            // Without the child orders the ids are not known yet: they are fetched first and the
            // sale resumes once they arrive.
            ?: fetchChildOrders(group.price, data.groupPosition, "silent", data.childPosition)
    }

    private fun sendOrder(orderIds: JsonArray, price: String, quantity: String, side: String) {
        // The request body has the form {symbol, side, price, order_id: [ids], quantity}. Price
        // and quantity are sent as the strings received.
        val params = JsonObject()
        params.addProperty("symbol", symbol)
        params.addProperty("side", side)
        params.addProperty("price", price)
        params.add("order_id", orderIds)
        params.addProperty("quantity", quantity)

        // Progress shows for the duration of the request, and handleOrderResult handles the result
        // for both sides.
        ApiUtils.getExchangeService().placeOrder(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doOnSuccess { hideProgress() }
            .doOnError { hideProgress() }
            .subscribeWithResponse { handleOrderResult(it) }
    }

    private fun handleOrderResult(response: BaseResponse<InfoResponse>) {
        if (response.errCode == 200) {
            (baseActivity as ExchangeActivity).getDecorRoot()
            baseActivity.showSnackbar(response.data?.message, 0)
        } else {
            baseActivity.showSnackbar(response.errMsg, 0)
        }
        // Reloaded from page 1 either way, so the shown buy orders match the server.
        resetList()
    }

    private fun resetList() {
        // page must be 1 before fetchOrders so the request asks for the first page. Clearing the
        // list first means appendOrders merges into an empty list.
        page = 1
        exchangeBuyerAdapter.orderList.clear()
        exchangeBuyerAdapter.notifyDataSetChanged()
        fetchOrders()
    }

    private fun fetchOrders() {
        // Requests the page held in page; handleOrdersResponse advances it when data arrives.
        val disposable = ApiUtils.getExchangeService().getOrderBook(orderType, symbol, page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showSwipeProgress() }
            .doOnSuccess { hideSwipeProgress(); loading = false }
            .doOnError { hideSwipeProgress(); loading = false }
            .subscribeWithResponse { handleOrdersResponse(it) }

        addDisposable(disposable)
    }

    private fun handleOrdersResponse(response: BaseResponse<List<BuyOrdersParentList>>) {
        // Codes other than 200 and 404 change nothing on screen. A 404 on a later page leaves both
        // the list and page as they are, so the next scroll asks for the same page again.
        when (response.errCode) {
            200 -> {
                // Only the first page decides between the list and the empty-state text.
                if (page == 1) {
                    txt_no_records.visibility = View.GONE
                    expandSellOrder.visibility = View.VISIBLE
                }
                response.data?.run {
                    // Incremented only when data is present, so a 200 without data leads to the
                    // same page being requested again.
                    page++
                    appendOrders(this)
                }
            }
            404 -> {
                if (page == 1) {
                    // No records Found
                    txt_no_records.visibility = View.VISIBLE
                    expandSellOrder.visibility = View.GONE
                }
            }
        }
    }

    private fun appendOrders(orders: List<BuyOrdersParentList>) {
        // Ids repeated across pages are kept once.
        val merged = (exchangeBuyerAdapter.orderList + orders).distinctBy { it.id }
        exchangeBuyerAdapter.orderList.clear()
        exchangeBuyerAdapter.orderList.addAll(merged)
        exchangeBuyerAdapter.notifyDataSetChanged()
    }

    private fun setChildOrders(orders: List<BuyOrdersParentList>, groupPosition: Int, action: String, childPosition: Int) {
        // Replaces any child list the group had with the fetched one, deduplicated by id and
        // keeping the first copy.
        exchangeBuyerAdapter.getParentOrder(groupPosition).childOrderList = orders.distinctBy { it.id }
        exchangeBuyerAdapter.notifyDataSetChanged()
        if (action.isNotEmpty())
            // The children were fetched for a pending sale, which resumes now.
            placeSellOrder(ExchangeBuyerAdapter.SellOrderData(groupPosition, childPosition))
    }

    private fun handleChildOrdersResponse(response: BaseResponse<List<BuyOrdersParentList>>, groupPosition: Int, action: String, childPosition: Int) {
        // A 200 without data does nothing, even when a sale is pending. On failure, only a fetch
        // made for a sale reports errMsg; a fetch made by expanding a group fails silently.
        if (response.errCode == 200) response.data?.run { setChildOrders(this, groupPosition, action, childPosition) }
        else if (action.isNotEmpty()) baseActivity.showSnackbar(response.errMsg, 0)
    }

    private fun fetchChildOrders(price: String, groupPosition: Int, action: String, childPosition: Int) {
        // Loads every buy order at one price. The extra arguments only ride along to the response
        // handler, to tell an expand apart from a pending sale.
        val disposable = ApiUtils.getExchangeService().getOrdersByPrice(symbol, price, "buy")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showSwipeProgress() }
            .doOnSuccess { hideSwipeProgress() }
            .doOnError { hideSwipeProgress() }
            .subscribeWithResponse { handleChildOrdersResponse(it, groupPosition, action, childPosition) }

        addDisposable(disposable)
    }

    private fun showSwipeProgress() {
        // The ?. skips the update once the view is gone, because the synthetic view is null then
        // and responses can still arrive after that point.
        swpOrderList?.isRefreshing = true
    }

    private fun hideSwipeProgress() {
        swpOrderList?.isRefreshing = false
    }

    // Runs before the view exists too, when nothing is updated.
    fun updateLandingInfo(model: ExchangeLandingModel?) {
        lblExchange1value?.text = formatNumberDefault(model?.balance?.ITD?.exchange)
        lblExchange2value?.text = formatNumberDefault(model?.balance?.USDC?.exchange)
        // In an assignment through ?. the right side is evaluated only when the receiver is
        // non-null, so resources is read only while the view exists.
        txtOrderPrice?.text = "Price: " + formatNumberDefault(model?.buy_price) + " " + resources.getString(R.string.usdc)
        txtOrderVolume?.text = "Volume: " + formatNumberDefault(model?.volume) + " " + resources.getString(R.string.itd)
        txtOrderHigh?.text = "High: " + formatNumberDefault(model?.high) + " " + resources.getString(R.string.usdc)
        txtOrderLow?.text = "Low: " + formatNumberDefault(model?.low) + " " + resources.getString(R.string.usdc)
    }
}
