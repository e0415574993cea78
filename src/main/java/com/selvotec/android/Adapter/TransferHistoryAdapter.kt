/*
 * Feeds a paged RecyclerView with transfer-history rows, each inflated from the exchange-trade row
 * layout. The paging library hands items over by position, and onBindViewHolder sets the direction
 * labels from transfer_type and formats created_at as a day-month-year date. It shows the amount
 * with a "$ " prefix when the currency passed at construction is "USDC". DIFF_CALLBACK lets the
 * paged list match rows by id and rebind only those whose contents changed.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.id.txt_date
import com.selvotec.android.ViewIds.id.txt_first_cur
import com.selvotec.android.ViewIds.id.txt_itd_amt
import com.selvotec.android.ViewIds.id.txt_second_cur
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Model.TransferHistoryModel
import com.selvotec.android.R
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.formatTimestamp

/**
 * currentCurrency is read on every bind but set only here, so one adapter instance formats amounts
 * for a single currency.
 */
class TransferHistoryAdapter(private val context: Context ,private val currentCurrency:String) : PagedListAdapter<TransferHistoryModel, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    inner class ExchangeViewHolder(view: View) : RecyclerView.ViewHolder(view)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createExchangeViewHolder(parent,viewType)
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
       // getItem can return null for a row whose page is not loaded yet, so every use of model
       // below is null-safe.
       val model = getItem(position)
        // A null item (placeholder while a page loads) falls into the else branch, so it shows the
        // withdrawal labels "Exchange" then the app name.
        if (model?.transfer_type == "DEPOSIT") {
            holder.itemView.findViewById<TextView>(txt_first_cur).text = context.getString(R.string.app_name)
            holder.itemView.findViewById<TextView>(txt_second_cur).text = "Exchange"
        } else {
            holder.itemView.findViewById<TextView>(txt_first_cur).text = "Exchange"
            holder.itemView.findViewById<TextView>(txt_second_cur).text = context.getString(R.string.app_name)
        }
        // For a null model the let yields null, which clears the date text.
        holder.itemView.findViewById<TextView>(txt_date).text = model?.let {
            formatTimestamp(it.created_at,"dd MMM yyyy")
        }
        Log.e("currentCurrency",currentCurrency)
        if (currentCurrency == "USDC"){
            // formatNumberTwoToFourDecimals is called on a nullable Double, so a null model still
            // reaches it and its result follows the "$ " prefix.
            holder.itemView.findViewById<TextView>(txt_itd_amt).text = "$ "+model?.amount?.toDouble().formatNumberTwoToFourDecimals()
        }else{
            holder.itemView.findViewById<TextView>(txt_itd_amt).text = model?.amount?.toDouble().formatNumberTwoToFourDecimals()
        }

    }

    /**
     * viewType is ignored, so every row uses one layout; attachToRoot is false because the
     * RecyclerView attaches the view itself.
     */
    fun createExchangeViewHolder(parent: ViewGroup, viewType: Int): ExchangeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_exchange_trade, parent, false)
        return ExchangeViewHolder(view)
    }


    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<TransferHistoryModel>() {
            // if listing does not change then id is same else data changed in that position.
            override fun areItemsTheSame(
                oldItem: TransferHistoryModel,
                newItem: TransferHistoryModel
            ) = oldItem.id == newItem.id

            // Asked only for pairs whose ids already matched; == uses TransferHistoryModel's
            // equals, and a false result rebinds that row.
            override fun areContentsTheSame(
                oldItem: TransferHistoryModel,
                newItem: TransferHistoryModel
            ) = oldItem == newItem
        }
    }
}
