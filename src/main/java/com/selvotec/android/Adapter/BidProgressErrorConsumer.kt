/*
 * Hides the row's progress_bid_action spinner when used as an RxJava error callback; the Throwable
 * itself is not read.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import com.selvotec.android.R
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.functions.Consumer

class BidProgressErrorConsumer(private val holder: RecyclerView.ViewHolder):Consumer<Throwable>{
    override fun accept(t: Throwable) {
        holder.itemView.findViewById<ProgressBar>(ViewIds.Id.progress_bid_action).visibility = View.GONE
    }
}
