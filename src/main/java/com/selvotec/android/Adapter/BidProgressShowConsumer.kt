/*
 * Shows the row's progress_bid_action spinner when used as an RxJava subscribe callback, ignoring
 * the Disposable it gets; BidProgressErrorConsumer and BidProgressSuccessConsumer hide the same
 * spinner.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import com.selvotec.android.R
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class BidProgressShowConsumer(private val holder: RecyclerView.ViewHolder):Consumer<Disposable>{
    override fun accept(disposable: Disposable) {
        holder.itemView.findViewById<ProgressBar>(ViewIds.Id.progress_bid_action).visibility = View.VISIBLE
    }
}
