/*
 * Shows a paged list of activity-log entries. Each row has an icon chosen by entry type, a heading
 * rendered from HTML and a date. Row taps go to the lambda given at construction. PagedListAdapter
 * hands out items through getItem, which can return null for placeholders, so binding and click
 * handling both skip null items.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.IdResources.ViewIds
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Model.ActivityLog
import com.selvotec.android.Model.ActivityLogFilterType
import com.selvotec.android.R
import com.selvotec.android.utils.parseHtml

class ActivityLogAdapter(val itemClickListener: (ActivityLog) -> Unit) :
    PagedListAdapter<ActivityLog, ActivityLogAdapter.ActivityLogViewHolder>(
        DIFF_CALLBACK
    ) {

    companion object {

        /**
         * Both callbacks use full equality. An entry whose fields change is therefore treated as a
         * removal plus an insertion, not an in-place update. DiffUtil only calls
         * areContentsTheSame after areItemsTheSame returned true, so here it always returns true.
         */
        private val DIFF_CALLBACK =
            object : DiffUtil.ItemCallback<ActivityLog>() {
                override fun areItemsTheSame(oldItem: ActivityLog, newItem: ActivityLog): Boolean {
                    return oldItem == newItem
                }
                override fun areContentsTheSame(
                    oldItem: ActivityLog,
                    newItem: ActivityLog
                ): Boolean {
                    return oldItem == newItem
                }
            }
    }

    inner class ActivityLogViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener {
                // Taps on a placeholder or on a row with no current position are ignored.
                if (adapterPosition != RecyclerView.NO_POSITION) getItem(adapterPosition)?.let { itemClickListener.invoke(it) }
            }
        }
    }

    override fun onBindViewHolder(holder: ActivityLogViewHolder, position: Int) {
        // When getItem returns null, the holder is left untouched and keeps whatever it last
        // showed.
        getItem(position)?.also {
            holder.itemView.findViewById<ImageView>(ViewIds.imgNotification).setImageResource(
                when (it.type) {
                    ActivityLogFilterType.trade -> R.drawable.ic_trade_footer
                    ActivityLogFilterType.like -> R.drawable.ic_like_unfilled
                    ActivityLogFilterType.comment -> R.drawable.ic_comment
                    // Passing 0 to setImageResource leaves the view with no drawable, so a
                    // recycled row does not keep the previous entry's icon.
                    ActivityLogFilterType.all -> 0
                }
            )

            holder.itemView.findViewById<TextView>(ViewIds.txtNotificationHeading).text =
                it.activity.parseHtml()

            holder.itemView.findViewById<TextView>(ViewIds.txtNotificationTime).text = it.date
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityLogViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.news_feed_log_row, parent, false)

        return ActivityLogViewHolder(view)
    }
}
