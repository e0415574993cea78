/*
 * Shows the ITD_USDC sell-order book as an expandable list grouped by price, loads it page by
 * page, and lets the user buy a listed group or single order or place a new sell order.
 * fetchOrders requests the current `page`, handleOrdersResponse advances the counter, and
 * appendOrders merges the groups into the adapter; scrolling near the end asks for the next page
 * while `loading` blocks repeat requests. Expanding a group that holds several orders calls
 * fetchChildOrders, and so does buying from a group whose children are not loaded yet; in the buy
 * case setChildOrders re-enters placeBuyOrder once the children arrive. A tap in the adapter first
 * waits for the fee from the view model, then a confirm dialog leads through placeBuyOrder to
 * sendOrder. handleOrderResult always ends in resetList, which clears the adapter and reloads from
 * page 1.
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
import com.selvotec.android.Adapter.BuyOrdersExpandableAdapter
import com.selvotec.android.Adapter.ExchangeBuyerAdapter
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.BuyOrdersParentList
import com.selvotec.android.Model.ExchangeLandingModel
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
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
 * A simple [Fragment] subclass.
 */
class ExchangeOrdersFragment : BaseFragment() {

    // Holds the price groups shown in the list; the groups list is replaced as a whole on every
    // load or reset, never edited in place.
    private lateinit var exchangeSellerAdapter: BuyOrdersExpandableAdapter
    // The next order-book page to request; it starts at 1 and rises by one only when a page comes
    // back with errCode 200 and non-null data.
    private var page = 1
    // Product of quantity and amount in the open sell dialog, written by the text watchers and
    // read by validateOrderForm.
    private var totalAmount: Double = 0.0
    // Blocks scroll-triggered page requests while one is in flight.
    private var loading = false

    companion object {
        fun create() = ExchangeOrdersFragment()
    }

    private lateinit var viewModel: ExchangeTradesViewModel
    // Sent as the symbol in every request this fragment makes.
    private val symbol = "ITD_USDC"
    // Used only as the book type for getOrderBook.
    private val orderType = "sellorders"


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exchange_orders, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout is inflated again for each view, so the colon is added once per fresh label
        // rather than piling up.
        lblExchange2.append(":")

        // The list and adapter must exist before fetchOrders, because the response handlers write
        // into exchangeSellerAdapter.
        setupSellOrderList()

        page = 1
        fetchOrders()

        (baseActivity as ExchangeActivity).getDecorRoot()
        // Pull-to-refresh throws away all loaded pages and starts again from page 1.
        swpOrderList.setOnRefreshListener {
            (baseActivity as ExchangeActivity).getDecorRoot()
            resetList()
        }

        // ViewModelProviders reuses the view model already stored for this fragment, so the
        // factory is only used when none exists yet.
        viewModel = ViewModelProviders.of(this, createViewModelFactory(ExchangeTradesViewModel(null, symbol))).get(ExchangeTradesViewModel::class.java)

        // Both transfer links open TradeITDActivity, differing only in the boolean "flag" extra.
        txtExchange1Transfer.setOnClickListener {
            startActivity(Intent(baseActivity, TradeITDActivity::class.java).putExtra("flag", true))
        }

        txtExchange2Transfer.setOnClickListener {
            startActivity(Intent(baseActivity, TradeITDActivity::class.java).putExtra("flag", false))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Observers added in the adapter callback are bound to viewLifecycleOwner and are removed
        // along with the view.
    }



    private fun setupSellOrderList() {
        // The adapter calls this lambda with the tapped SellOrderData; viewModel is read only at
        // tap time, so its assignment later in onViewCreated has already run by then.
        exchangeSellerAdapter = BuyOrdersExpandableAdapter(baseActivity, expandSellOrder) {
            showProgress()
            // Each tap fetches the fee into a fresh live data, so its single observer opens one
            // confirm dialog.
            viewModel.getPriceLiveData()?.observe(viewLifecycleOwner, Observer<String> { commissionPrice ->
                if (commissionPrice!!.isNotBlank())
                    showBuyConfirmDialog(it, commissionPrice)
                else
                    baseActivity.showIndefiniteSnackbar("Something went wrong while getting fee")
                hideProgress()
            })

        }

        expandSellOrder.run {
            setAdapter(exchangeSellerAdapter)

            // The header row counts as a list item, so totalItemCount and lastVisiblePosition in
            // onScroll include it.
            val headerView = layoutInflater.inflate(R.layout.template_seller_exchange_header, null)
            addHeaderView(headerView)

            setOnScrollListener(object : AbsListView.OnScrollListener {

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (exchangeSellerAdapter.groups.size > 0 && !loading) {
                    // Fetches when the last visible row is within five of the end; for example,
                    // with 20 items and lastVisiblePosition 15 the check is 20 <= 20, so the next
                    // page loads. The groups.size check stops this from firing before the first
                    // page has arrived.
                    if (totalItemCount <= expandSellOrder.lastVisiblePosition + 5) {
                        fetchOrders()
                        // The flag is cleared when that page's response or error arrives.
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
        val price = exchangeSellerAdapter.groups[groupPosition].price
        // Single-order groups need no child list; their children are fetched only when a buy asks
        // for them, through placeBuyOrder.
        if (exchangeSellerAdapter.groups[groupPosition].order_count > 1) {
            // The empty action marks a display-only fetch, so a failure shows no snackbar and no
            // buy follows.
            fetchChildOrders(price, groupPosition, "", -1)
        }
    }

    private fun showPlaceOrderDialog() {
        val orderDialog = CommonDialogFragment.newInstance("PLACE A SELL ORDER", resView = R.layout.itd_buy_sell)
        orderDialog.setCustomViewInitializer { view ->
            view?.run {
                // Restyles the dialog's positive button with white text on the
                // dialog_bottom_red_inset background.
                orderDialog.parentView.findViewById<TextView>(R.id.txtPositive).setTextColor(ContextCompat.getColor(baseActivity, R.color.white))
                orderDialog.parentView.findViewById<TextView>(R.id.txtPositive).background = ContextCompat.getDrawable(baseActivity, R.drawable.dialog_bottom_red_inset)

                edtOrderAmt.filters = arrayOf<InputFilter>(decimalFilterFour)
                edtOrderQty.filters = arrayOf<InputFilter>(decimalFilterFour)

                // Each field gets a watcher that reads both fields, so editing either one
                // recomputes the total.
                bindAmountWatcher(edtOrderAmt, this)
                bindAmountWatcher(edtOrderQty, this)

                // The total is read-only and is filled in by the watchers.
                edtOrderTotal.isEnabled = false

                txtOrderTitle.text = "SELL"
                // The dialog is dismissed only when the form is valid, so the field errors stay
                // visible otherwise.
                orderDialog.setPositiveCallback {
                    if (validateOrderForm(this)) {
                        orderDialog.dismiss()
                        // A sell order names no existing orders, so order_id goes out as an empty
                        // array.
                        val orderIds = JsonArray()
                        // The amount field is sent as the price and the quantity field as the
                        // quantity.
                        sendOrder(orderIds, edtOrderAmt.text.toString().trim(), edtOrderQty.text.toString().trim(), "SELL")
                    }
                }
            }
        }
        orderDialog.show(baseActivity.supportFragmentManager, "SellOrder")
    }

    private fun validateOrderForm(view: View): Boolean {
        view.edtOrderQty.error = null
        view.edtOrderAmt.error = null
        view.edtOrderTotal.error = null

        // Checks run in order and stop at the first failure, so only one field shows an error at a
        // time.
        when {
            view.edtOrderQty.text.isEmpty() -> {
                view.edtOrderQty.error = getString(R.string.error_field_mandatory)
                return false
            }
            view.edtOrderAmt.text.isEmpty() -> {
                view.edtOrderAmt.error = getString(R.string.error_field_mandatory)
                return false
            }
            // Catches input such as "0" or "." in either field, since the watcher turns those into
            // a total of 0.0.
            totalAmount == .0 -> {
                view.edtOrderTotal.error = getString(R.string.err_invalid_amount)

                return false
            }
        }

        return true
    }

    // Recomputes the order total whenever quantity or amount changes
    fun bindAmountWatcher(editText: EditText, view: View) {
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

                totalAmount = qty * amt
                view.edtOrderTotal.setText(roundNumber(totalAmount).toString())
            }
        })
    }

    private fun showBuyConfirmDialog(data: ExchangeBuyerAdapter.SellOrderData, fee: String) {
        val buyDialog = CommonDialogFragment.newInstance("OK", "Cancel", R.layout.template_fees_calculate)
        buyDialog.setCustomViewInitializer { view ->
            view?.run {

                lbl_conversion.text = ("*" + fee + "% Fees will be Charged for this Trade").trimMargin()

                tvDescription.text = "Are you sure you want to Buy this Order."

                buyDialog.setPositiveCallback {
                    buyDialog.dismiss()
                    placeBuyOrder(data)
                }
                buyDialog.setNegativeCallback {
                    buyDialog.dismiss()
                }
            }
        }
        buyDialog.show(baseActivity.supportFragmentManager, "buyDialog")
    }

    private fun placeBuyOrder(data: ExchangeBuyerAdapter.SellOrderData) {
        val orderIds = JsonArray()
        // groupPosition and childPosition come from the adapter's SellOrderData; childPosition -1
        // means the whole group.
        val group = exchangeSellerAdapter.groups[data.groupPosition]
        group.childOrderList?.run {
            when (data.childPosition) {
                -1 -> {
                    // Buying the whole group sends every child id with the group's own price and
                    // quantity.
                    for (item in group.childOrderList)
                        orderIds.add(item.id)
                    sendOrder(orderIds, group.price, group.quantity, "BUY")
                }
                else -> {
                    // Buying one row sends that child's id, price and quantity.
                    val item = group.childOrderList[data.childPosition]
                    orderIds.add(item.id)
                    sendOrder(orderIds, item.price, item.quantity, "BUY")
                }
            }
        }
                ?: fetchChildOrders(group.price, data.groupPosition, "silent", data.childPosition)
    }

    private fun sendOrder(orderIds: JsonArray, price: String, quantity: String, side: String) {
        val params = JsonObject()
        params.addProperty("symbol", symbol)
        params.addProperty("side", side)
        params.addProperty("price", price)
        params.add("order_id", orderIds)
        params.addProperty("quantity", quantity)

        // The progress indicator is shown on subscribe and hidden on both success and error.
        ApiUtils.getExchangeService().placeOrder(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnSuccess { hideProgress() }
                .doOnError { hideProgress() }
                .subscribeWithResponse { handleOrderResult(it) }
    }

    private fun handleOrderResult(response: BaseResponse<InfoResponse>) {
        // Success shows the server's message from data and failure shows errMsg; either way the
        // list is reloaded.
        if (response.errCode == 200) {
            (baseActivity as ExchangeActivity).getDecorRoot()
            baseActivity.showSnackbar(response.data?.message, 0)
        } else {
            baseActivity.showSnackbar(response.errMsg, 0)
        }
        resetList()
    }

    private fun resetList() {
        page = 1
        // Clearing the groups first makes the old rows disappear while page 1 reloads.
        exchangeSellerAdapter.groups = arrayListOf()
        exchangeSellerAdapter.notifyDataSetChanged()
        fetchOrders()
    }

    private fun fetchOrders() {
        val disposable = ApiUtils.getExchangeService().getOrderBook(orderType, symbol, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showSwipeProgress() }
                .doOnSuccess { hideSwipeButton(); loading = false }
                .doOnError { hideSwipeButton(); loading = false }
                .subscribeWithResponse { handleOrdersResponse(it) }

        addDisposable(disposable)
    }

    private fun handleOrdersResponse(response: BaseResponse<List<BuyOrdersParentList>>) {
        when (response.errCode) {
            200 -> {
                // Only the first page decides whether the list or the empty text is visible.
                if (page == 1) {
                    txt_no_records.visibility = View.GONE
                    expandSellOrder.visibility = View.VISIBLE
                }
                response.data?.run {
                    // page is advanced before the groups are appended, so the next scroll asks for
                    // the following page.
                    page++
                    appendOrders(this)
                }
            }
            // A 404 on page 1 means the book is empty; on later pages it is ignored and page stays
            // unchanged, so a later scroll asks for the same page again.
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
        exchangeSellerAdapter.groups = (exchangeSellerAdapter.groups + orders).distinctBy { it.id }
        exchangeSellerAdapter.notifyDataSetChanged()
    }



    private fun setChildOrders(orders: List<BuyOrdersParentList>, groupPosition: Int, action: String, childPosition: Int) {
        // Children are deduplicated by id before being stored on the group.
        exchangeSellerAdapter.groups[groupPosition].childOrderList = orders.distinctBy { it.id }
        exchangeSellerAdapter.notifyDataSetChanged()
        if (action.isNotEmpty())
            // A non-empty action means the children were fetched for a pending buy, so the buy
            // resumes with the tapped position now that childOrderList is filled.
            placeBuyOrder(ExchangeBuyerAdapter.SellOrderData(groupPosition, childPosition))
    }

    private fun handleChildOrdersResponse(response: BaseResponse<List<BuyOrdersParentList>>, groupPosition: Int, action: String, childPosition: Int) {
        // When action is empty, as from onGroupExpanded, a failed child fetch is silent; a
        // buy-triggered fetch reports errMsg.
        if (response.errCode == 200) response.data?.run { setChildOrders(this, groupPosition, action, childPosition) }
        else if (action.isNotEmpty()) baseActivity.showSnackbar(response.errMsg, 0)
    }

    private fun fetchChildOrders(price: String, groupPosition: Int, action: String, childPosition: Int) {
        // Children are looked up by the group's price on the "sell" side of the same symbol.
        val disposable = ApiUtils.getExchangeService().getOrdersByPrice(symbol, price, "sell")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showSwipeProgress() }
                .doOnSuccess { hideSwipeButton() }
                .doOnError { hideSwipeButton() }
                .subscribeWithResponse { handleChildOrdersResponse(it, groupPosition, action, childPosition) }

        addDisposable(disposable)
    }

    private fun hideSwipeButton() {
        // The safe call skips the update when the synthetic view lookup gives null.
        swpOrderList?.isRefreshing = false
    }

    private fun showSwipeProgress() {
        swpOrderList?.isRefreshing = true
    }

    fun updateLandingInfo(model: ExchangeLandingModel?) {
        lblExchange1value?.text = formatNumberDefault(model?.balance?.ITD?.exchange)
        lblExchange2value?.text = formatNumberDefault(model?.balance?.USDC?.exchange)
        // Each label is built from the model field passed through formatNumberDefault plus a unit
        // string, with price, high and low in USDC and volume in ITD.
        txtOrderPrice?.text = "Price: " + formatNumberDefault(model?.sell_price) + " " + resources.getString(R.string.usdc)
        txtOrderVolume?.text = "Volume: " + formatNumberDefault(model?.volume) + " " + resources.getString(R.string.itd)
        txtOrderHigh?.text = "High: " + formatNumberDefault(model?.high) + " " + resources.getString(R.string.usdc)
        txtOrderLow?.text = "Low: " + formatNumberDefault(model?.low) + " " + resources.getString(R.string.usdc)
    }
}
