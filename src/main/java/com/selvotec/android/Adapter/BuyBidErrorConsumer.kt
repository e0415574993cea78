/*
 * On an RxJava error, re-enables the row's btn_buy_bid button and hides the progress_bid_action
 * spinner, undoing what BuyBidLoadingConsumer does at subscribe time so the button can be pressed
 * again.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import com.selvotec.android.R
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.functions.Consumer

class BuyBidErrorConsumer(private val holder: RecyclerView.ViewHolder):Consumer<Throwable>{
    override fun accept(t: Throwable) {
        holder.itemView.findViewById<TextView>(ViewIds.Id.btn_buy_bid).isEnabled = true
        holder.itemView.findViewById<ProgressBar>(ViewIds.Id.progress_bid_action).visibility = View.GONE
    }
}
