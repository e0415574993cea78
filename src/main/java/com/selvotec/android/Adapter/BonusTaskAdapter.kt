/*
 * Shows a fixed list of bonus tasks, one row per task. A done task gets a check mark and grey
 * text; an open task shows its reward amount in the primary colour. The list and the context used
 * to resolve colours are set at construction and never replaced, so getItemCount always reflects
 * that list.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.IdResources.ViewIds
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Model.FTUETaskModel
import com.selvotec.android.R

class BonusTaskAdapter(
    private var context: Context,
    private var alTaskData: List<FTUETaskModel.Banner>
) : RecyclerView.Adapter<BonusTaskAdapter.BonusTaskViewHolder>() {

    class BonusTaskViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BonusTaskViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_bonus_task, parent, false)

        return BonusTaskViewHolder(view)
    }

    override fun getItemCount(): Int = alTaskData.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: BonusTaskViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(ViewIds.txt_task_name).text =
            alTaskData[position].header_text
        // Both branches set the visibility and text colour of the same views. Holders are
        // recycled, so a row must not keep the state of a task it showed earlier.
        if (alTaskData[position].done) {
            holder.itemView.findViewById<ImageView>(ViewIds.img_done).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(ViewIds.txt_task_itd).visibility = View.GONE
            holder.itemView.findViewById<TextView>(ViewIds.txt_task_name)
                .setTextColor(ContextCompat.getColor(context, R.color.dark_grey))
        } else {
            holder.itemView.findViewById<ImageView>(ViewIds.img_done).visibility = View.GONE
            holder.itemView.findViewById<TextView>(ViewIds.txt_task_itd).visibility = View.VISIBLE
            // The amount gets an ITD suffix, so an amount of 50 shows "50 ITD". It is only written
            // for tasks not yet done; done rows hide this view instead.
            holder.itemView.findViewById<TextView>(ViewIds.txt_task_itd).text =
                "${alTaskData[position].amount} ITD"
            holder.itemView.findViewById<TextView>(ViewIds.txt_task_name)
                .setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        }
    }
}
