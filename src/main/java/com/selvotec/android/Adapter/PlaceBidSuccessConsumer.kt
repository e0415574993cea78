/*
 * Restores the row after a Retrofit PlaceBidModel response arrives: btn_placebid is enabled and
 * the progress_bid_action spinner hidden. The response's status and body are not read, so any
 * delivered response, successful or not, has the same effect.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import com.selvotec.android.R
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Model.PlaceBidModel
import io.reactivex.functions.Consumer
import retrofit2.Response

class PlaceBidSuccessConsumer(private val holder: RecyclerView.ViewHolder):Consumer<Response<PlaceBidModel>>{
    override fun accept(t: Response<PlaceBidModel>) {
        holder.itemView.findViewById<TextView>(ViewIds.Id.btn_placebid).isEnabled = true
        holder.itemView.findViewById<ProgressBar>(ViewIds.Id.progress_bid_action).visibility = View.GONE
    }
}
