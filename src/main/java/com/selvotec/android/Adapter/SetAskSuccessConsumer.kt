/*
 * When a Retrofit EditAskModel response arrives, re-enables btn_Set_Ask and hides
 * progress_bid_action. The response is not examined, so an error HTTP status restores the row
 * exactly as a success does.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import com.selvotec.android.R
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Model.EditAskModel
import io.reactivex.functions.Consumer
import retrofit2.Response

class SetAskSuccessConsumer(private val holder: RecyclerView.ViewHolder):Consumer<Response<EditAskModel>>{
    override fun accept(t: Response<EditAskModel>) {
        holder.itemView.findViewById<TextView>(ViewIds.Id.btn_Set_Ask).isEnabled = true
        holder.itemView.findViewById<ProgressBar>(ViewIds.Id.progress_bid_action).visibility = View.GONE
    }
}
