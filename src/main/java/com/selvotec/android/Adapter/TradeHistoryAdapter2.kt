/*
 * Shows a paged list of exchange orders in a RecyclerView, in one of two modes chosen at
 * construction. In cancel mode, a row's cancel button asks for confirmation and then calls the
 * exchange service's cancel endpoint. In detail mode, tapping a row opens
 * TradeHistoryDetailActivity with the order's formatted fields. If both flags are true, cancel
 * mode wins. The activity supplies progress display, snackbars, the fragment manager and disposal
 * of the cancel request. resultCallback lets the owner react once a cancel response arrives.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.Id
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Activity.Exchange.TradeHistoryDetailActivity
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Model.Exchange.Orders
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.formatNumberFourDecimals
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TradeHistoryAdapter2(
    private val showCancelButton: Boolean,
    private val openDetailsOnClick: Boolean,
    val activity: BaseActivity
    ) :
    PagedListAdapter<Orders, RecyclerView.ViewHolder>(diffCallback) {

    /**
     * Called with true from the cancel request's response handler, whether or not errCode is 200.
     */
    var resultCallback: ((Boolean) -> Unit)? = null

    companion object {
        /**
         * Rows count as the same order when ids match, and as unchanged when the two objects are
         * equal by ==.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<Orders>() {
            override fun areItemsTheSame(oldItem: Orders, newItem: Orders): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Orders, newItem: Orders): Boolean {
                return oldItem == newItem
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return inflateViewHolder(parent, viewType)
    }

    /**
     * There is only one row layout, so viewType is ignored.
     */
    fun inflateViewHolder(parent: ViewGroup, viewType: Int): TradeHistoryViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val tradeHistoryViewHolder = TradeHistoryViewHolder(
            inflater.inflate(R.layout.item_trades_histrory, parent, false)
        )
        return tradeHistoryViewHolder
    }


    /**
     * getItem can return null for a placeholder. Most paths below use !! on it, so this binding
     * expects loaded items.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val order = getItem(position)
        // Click listeners are set only in these two branches. With neither flag set, rows have no
        // click action.
        if (showCancelButton){
            holder.itemView.findViewById<TextView>(Id.tvCancle)?.visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(Id.tvCancle)?.setOnClickListener {
                showCancelConfirm(order!!.model, order.id.toString())
            }
        }else if (openDetailsOnClick){
            // The gross is computed at bind time and captured by the click handler. For example,
            // quantity 2 and price 3 give a gross of 6.
            val total = order!!.price!!.toDouble() * order.quantity!!.toDouble()
            holder.itemView.findViewById<ConstraintLayout>(Id.cl_trades_history)?.setOnClickListener {

                // All numeric extras are passed as formatted strings. fees must be non-null when
                // the row is tapped.
                activity.startActivity(Intent(activity, TradeHistoryDetailActivity::class.java)
                    .putExtra("type", order.exchange_type)
                    .putExtra("status", order.status)
                    .putExtra("date_and_time", order.created_at)
                    .putExtra("quantity", formatNumberFourDecimals(order.quantity!!.toDouble()))
                    .putExtra("price", formatNumberFourDecimals(order.price!!.toDouble()))
                    .putExtra("gross", formatNumberFourDecimals(total))
                    .putExtra("lessFee", formatNumberFourDecimals(order.fees!!.toDouble()))
                )

            }
        }
        // Backgrounds alternate by adapter position: even rows are grey and odd rows are light
        // grey.
        if (position % 2 == 0) {
            holder.itemView.findViewById<ConstraintLayout>(Id.cl_trades_history)?.background = ContextCompat.getDrawable(activity, R.color.background_grey)
        } else {
            holder.itemView.findViewById<ConstraintLayout>(Id.cl_trades_history)?.background = ContextCompat.getDrawable(activity, R.color.background_lite_grey)
        }
        holder.itemView.findViewById<TextView>(Id.tvQuantity)?.text = formatNumberFourDecimals(order?.quantity?.toDouble())
        holder.itemView.findViewById<TextView>(Id.tvPrice)?.text = formatNumberFourDecimals(order?.price?.toDouble())
        // This line needs both quantity and price to be non-null, unlike the two lines above it.
        holder.itemView.findViewById<TextView>(Id.tvTotal)?.text = formatNumberFourDecimals(order?.quantity?.toDouble()!! * order!!.price!!.toDouble())
        holder.itemView.findViewById<TextView>(Id.tvExchangeType)?.text = order?.exchange_type
        // Colour priority: CANCELED is grey whatever the side, then SELL or SOLD is red, and any
        // other type, such as BUY, is green.
        if (order!!.status == "CANCELED"){
            holder.itemView.findViewById<TextView>(Id.tvExchangeType)?.setTextColor(ContextCompat.getColor(activity,R.color.colorDarkGrayText))
        }else if (order.exchange_type == "SELL" || order.exchange_type == "SOLD"){
            holder.itemView.findViewById<TextView>(Id.tvExchangeType)?.setTextColor(ContextCompat.getColor(activity,R.color.exchangeRed))
        }else {
            holder.itemView.findViewById<TextView>(Id.tvExchangeType)?.setTextColor(ContextCompat.getColor(activity,R.color.exchangeGreen))
        }
    }


    /**
     * YES dismisses the dialog and then sends the cancel request, and NO only dismisses it.
     */
    private fun showCancelConfirm(model: String, id: String) {
        val confirmationDialog = CommonDialogFragment.newInstance(
            positive = "YES",
            negative = "NO",
            description = "Are you sure you want to CANCEL this Order?")
        confirmationDialog.setPositiveCallback {
            confirmationDialog.dismiss()
            cancelOrder(model,id)
        }
        confirmationDialog.setNegativeCallback {
            confirmationDialog.dismiss()
        }
        confirmationDialog.show(activity.supportFragmentManager, "CANCEL ORDER")
    }

    /**
     * The holder stores no view references, so every bind looks its views up with findViewById.
     */
    class TradeHistoryViewHolder(view: View) :
        RecyclerView.ViewHolder(view)




    // Cancel Order
    private fun cancelOrder(model: String, id: String) {
        /**
         * The progress indicator is hidden on the response or on an error, and the
         * subscription is handed to the activity so it is disposed with it.
         */
        val disposable = ApiUtils.getExchangeService().cancelOrder(model,id)
        .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { activity.showProgress() }
            .doAfterSuccess { activity.hideProgress2() }
            .doOnError { activity.hideProgress2() }
            .subscribeWithResponse({
                // On errCode 200 the message from the response data is shown. Otherwise errMsg is
                // shown. Either way, the snackbar stays until dismissed.
                if (it.errCode==200){
                    activity.showIndefiniteSnackbar(it.data?.message)
                }else{
                    activity.showIndefiniteSnackbar(it.errMsg)
                }
                resultCallback?.invoke(true)
            })

        activity.addDisposable(disposable)
    }

}
