/*
 * Shows the hashtag price slabs as table rows with start limit, end limit and price. Rows
 * alternate between two background colours, and the row whose start_limit equals selectedLimit is
 * drawn in the primary colour with white, raised text. Every bind sets both colours and elevation
 * on each branch, so recycled rows carry no styling over from an earlier position.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.Id
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.selvotec.android.Model.HashTagAnalysisModel
import com.selvotec.android.R
import com.selvotec.android.utils.formatNumberTwoDecimals

/**
 * selectedLimit picks the one highlighted row; slabs may be null in the type, but counting rows
 * dereferences it with !!, so a null list throws when the adapter is counted.
 */
class SlabAdapter2(
    private val context: Context,
    private val selectedLimit: Int,
    private val slabs: List<HashTagAnalysisModel.HashtagSlab>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * There is one view type, so every row uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =LayoutInflater.from(parent.context).inflate(R.layout.row_hash_analytics, parent, false)
        return SlabViewHolder(view)
    }

    override fun getItemCount(): Int {

        return slabs!!.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {


        // If the entry at a position is null, each of these texts is set to null.
        holder.itemView.findViewById<TextView>(Id.txt_start_limit).text = slabs?.get(position)?.let { formatNumberTwoDecimals(it.start_limit) }
        holder.itemView.findViewById<TextView>(Id.txt_end_limit).text   = slabs?.get(position)?.let { formatNumberTwoDecimals(it.end_limit) }
        holder.itemView.findViewById<TextView>(Id.txt_itd_price).text   = slabs?.get(position)?.let { formatNumberTwoDecimals(it.price) }

        // Odd positions get windowBackground and even ones white, so positions 0, 1, 2 and 3 show
        // white, windowBackground, white and windowBackground.
        if (position % 2 != 0)
            holder.itemView.findViewById<CardView>(Id.cv_row_data).setBackgroundColor(ContextCompat.getColor(context,
                R.color.windowBackground))
        else
            holder.itemView.findViewById<CardView>(Id.cv_row_data).setBackgroundColor(ContextCompat.getColor(context,
                R.color.white))

        // Highlight the slab that starts at the selected limit
        if (selectedLimit == slabs?.get(position)?.start_limit){
            // This runs after the striping above, so the primary colour replaces the stripe
            // colour. Elevation 5 lifts the selected card, and the else branch sets 0 so a
            // recycled holder loses that lift.
            holder.itemView.findViewById<CardView>(Id.cv_row_data).setBackgroundColor(ContextCompat.getColor(context,
                R.color.colorPrimary))
            // Text turns white only for the highlighted row; other rows get the plain text colour
            // back, since holders are recycled.
            holder.itemView.findViewById<TextView>(Id.txt_start_limit).setTextColor(ContextCompat.getColor(context,
                R.color.white))
            holder.itemView.findViewById<TextView>(Id.txt_end_limit).setTextColor(ContextCompat.getColor(context,
                R.color.white))
            holder.itemView.findViewById<TextView>(Id.txt_itd_price).setTextColor(ContextCompat.getColor(context,
                R.color.white))
            (holder.itemView.findViewById(Id.cv_row_data) as CardView).cardElevation = 5f
        } else {
            holder.itemView.findViewById<TextView>(R.id.txt_start_limit).setTextColor(ContextCompat.getColor(context,
                R.color.colorDarkGrayText))
            holder.itemView.findViewById<TextView>(R.id.txt_end_limit).setTextColor(ContextCompat.getColor(context,
                R.color.colorDarkGrayText))
            holder.itemView.findViewById<TextView>(R.id.txt_itd_price).setTextColor(ContextCompat.getColor(context,
                R.color.colorDarkGrayText))
            (holder.itemView.findViewById(R.id.cv_row_data) as CardView).cardElevation = 0f
        }

    }



    class SlabViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
