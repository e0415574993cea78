/*
 * Shows a list of distribution slabs as RecyclerView rows, one per slab. Each row shows the slab
 * number one-based, plus the start, end and itd values, all passed through
 * formatNumberTwoToFourDecimals. Row backgrounds alternate between two colours. The row at
 * selectedPosition is drawn highlighted instead. Nothing in this class reassigns selectedPosition
 * or slabs after construction.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.AppResources.ViewIds
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Model.WalletSummaryResponse
import com.selvotec.android.R
import com.selvotec.android.utils.formatNumberTwoToFourDecimals

/**
 * slabs may itself be null and may hold null entries. A null entry binds empty text into its row,
 * but a null list makes getItemCount throw.
 */
class SlabAdapter(
    private var context: Context,
    private var selectedPosition: Int,
    private var slabs: List<WalletSummaryResponse.DistributionSlab?>?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class SlabViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view =
            inflater.inflate(R.layout.row_credit_summary_slab, parent, false)
        return SlabViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The !! throws a NullPointerException when the adapter was built with a null slab list.
        return slabs!!.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // slab_no is zero-based, so 1 is added before formatting. For example, slab_no 0 is shown
        // as the formatted value of 1.0. A null slab or slab_no leaves the text null.
        view.findViewById<TextView>(ViewIds.txt_slab).text =
            slabs?.get(position)?.slab_no?.plus(1)?.toDouble()?.let {
                (it).formatNumberTwoToFourDecimals()
            }
        view.findViewById<TextView>(ViewIds.txt_start).text =
            slabs?.get(position)?.start?.formatNumberTwoToFourDecimals()
        view.findViewById<TextView>(ViewIds.txt_end).text =
            slabs?.get(position)?.end?.formatNumberTwoToFourDecimals()
        view.findViewById<TextView>(ViewIds.txt_itd_per_day).text =
            slabs?.get(position)?.itd?.formatNumberTwoToFourDecimals()

        // Odd positions get windowBackground and even ones get white. For example, position 3 is
        // tinted and position 4 is white.
        if (position % 2 != 0) {
            view.findViewById<CardView>(ViewIds.cv_row)
                .setBackgroundColor(ContextCompat.getColor(context, R.color.windowBackground))
        } else {
            view.findViewById<CardView>(ViewIds.cv_row).setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
        }
        // The highlight overrides the stripe colour; other rows get the plain text colour and no
        // elevation back, since holders are recycled.
        if (selectedPosition == position) {
            view.findViewById<CardView>(ViewIds.cv_row)
                .setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
            // Selected rows switch all four labels to white so they stay readable on colorPrimary,
            // and get an elevation of 5.
            view.findViewById<TextView>(ViewIds.txt_slab).setTextColor(ContextCompat.getColor(context, R.color.white))
            view.findViewById<TextView>(ViewIds.txt_start).setTextColor(ContextCompat.getColor(context, R.color.white))
            view.findViewById<TextView>(ViewIds.txt_end).setTextColor(ContextCompat.getColor(context, R.color.white))
            view.findViewById<TextView>(ViewIds.txt_itd_per_day)
                .setTextColor(ContextCompat.getColor(context, R.color.white))
            view.findViewById<CardView>(ViewIds.cv_row).cardElevation = 5f
        } else {
            view.findViewById<TextView>(R.id.txt_slab).setTextColor(ContextCompat.getColor(context, R.color.colorDarkGrayText))
            view.findViewById<TextView>(R.id.txt_start).setTextColor(ContextCompat.getColor(context, R.color.colorDarkGrayText))
            view.findViewById<TextView>(R.id.txt_end).setTextColor(ContextCompat.getColor(context, R.color.colorDarkGrayText))
            view.findViewById<TextView>(R.id.txt_itd_per_day)
                .setTextColor(ContextCompat.getColor(context, R.color.colorDarkGrayText))
            view.findViewById<CardView>(R.id.cv_row).cardElevation = 0f
        }
    }
}
