/*
 * At subscribe time, disables btn_Set_Ask and shows the progress_bid_action spinner so the button
 * cannot be pressed again while the request runs; SetAskErrorConsumer and SetAskSuccessConsumer
 * undo both changes.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import com.selvotec.android.R
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class SetAskLoadingConsumer(private val holder: RecyclerView.ViewHolder):Consumer<Disposable>{
    override fun accept(disposable: Disposable) {
        holder.itemView.findViewById<TextView>(ViewIds.Id.btn_Set_Ask).isEnabled = false
        holder.itemView.findViewById<ProgressBar>(ViewIds.Id.progress_bid_action).visibility = View.VISIBLE
    }
}
