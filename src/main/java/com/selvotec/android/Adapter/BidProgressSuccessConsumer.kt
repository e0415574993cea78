/*
 * Hides the row's progress_bid_action spinner when an RxJava stream emits a Retrofit response for
 * a PostDetailsModel request; the response, including its HTTP status and body, is not read.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import com.selvotec.android.R
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Model.PostDetailsModel
import io.reactivex.functions.Consumer
import retrofit2.Response

class BidProgressSuccessConsumer(private val holder: RecyclerView.ViewHolder):Consumer<Response<PostDetailsModel>>{
    override fun accept(t: Response<PostDetailsModel>) {
        holder.itemView.findViewById<ProgressBar>(ViewIds.Id.progress_bid_action).visibility = View.GONE
    }
}
