/*
 * When a Retrofit PostDetailsModel response arrives, re-enables btn_buy_bid and hides the
 * progress_bid_action spinner. The response is not inspected, so a non-2xx HTTP response restores
 * the row the same way a successful one does.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import com.selvotec.android.R
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Model.PostDetailsModel
import io.reactivex.functions.Consumer
import retrofit2.Response

class BuyBidSuccessConsumer(private val holder: RecyclerView.ViewHolder):Consumer<Response<PostDetailsModel>>{
    override fun accept(t: Response<PostDetailsModel>) {
        holder.itemView.findViewById<TextView>(ViewIds.Id.btn_buy_bid).isEnabled = true
        holder.itemView.findViewById<ProgressBar>(ViewIds.Id.progress_bid_action).visibility = View.GONE
    }
}
