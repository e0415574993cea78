/*
 * Shows paged transfer history, with DiffUtil matching rows by id and comparing contents with
 * equals. Each loaded row is labelled as bought or sold with currentCurrency, depending on whether
 * its transfer type is "DEPOSIT". The amount gets a plus or minus sign and the card turns green or
 * red to match. Tapping a row opens PPTransactionDetailActivity, passing the row's fields as
 * string extras. Holders carry no state; all view access goes through itemView.
 */
package com.selvotec.android.Adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.selvotec.android.Activity.PPTransactionDetailActivity
import com.selvotec.android.Model.PPTransferHistoryModel
import com.selvotec.android.R
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.formatTimestamp

import kotlinx.android.synthetic.main.row_credits_history.view.*

class PagedHistoryAdapter(val context: Context, private val currentCurrency: String) :
    PagedListAdapter<PPTransferHistoryModel, RecyclerView.ViewHolder>(
        diffCallback
    ) {
    companion object {
        /**
         * Matching by id lets an updated record at the same id be redrawn in place instead of
         * removed and reinserted. areContentsTheSame then decides whether that redraw is needed.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<PPTransferHistoryModel>() {
            override fun areItemsTheSame(
                oldItem: PPTransferHistoryModel,
                newItem: PPTransferHistoryModel
            ): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(
                oldItem: PPTransferHistoryModel,
                newItem: PPTransferHistoryModel
            ): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder = createHolder(
        parent,
        viewType
    )

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // getItem returns null for a position whose page has not loaded when placeholders are in
        // use. In that case the let block writes nothing to the row's views.
        val item = getItem(position)
        item?.let {
            val transferType = it.transfer_type
            // Only the exact string "DEPOSIT" counts as a purchase; any other value takes the sold
            // branch. For example, with currentCurrency "USD", a deposit row reads "USD Bought"
            // and a "+" is placed before the formatted net amount.
            if (transferType == "DEPOSIT") {
                holder.itemView.txt_curr.text = "$currentCurrency Bought"
                // The sign is added as text in front of the formatted number, so the number's own
                // format is left unchanged.
                holder.itemView.txt_amt.text = "+" + it.net_amount.formatNumberTwoToFourDecimals()
                holder.itemView.cv_pp_history.setCardBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorGreen
                    )
                )
            } else {
                holder.itemView.txt_curr.text = "$currentCurrency Sold"
                holder.itemView.txt_amt.text = "-" + it.net_amount.formatNumberTwoToFourDecimals()
                holder.itemView.cv_pp_history.setCardBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorRed
                    )
                )
            }
            holder.itemView.txt_curr_type.text = currentCurrency
            holder.itemView.txt_pay_type.text = it.payment_mode
            holder.itemView.txt_time.text = it.created_at.formatTimestamp()
        }
        // The listener is replaced on every bind and captures this position's item, so a recycled
        // row always opens the details of the item it currently shows.
        holder.itemView.con_ppd_history.setOnClickListener {
            context.startActivity(
                Intent(
                    context,
                    PPTransactionDetailActivity::class.java
                )
                    .putExtra("type", item?.transfer_type.toString())
                    .putExtra("date_and_time", item?.created_at?.formatTimestamp().toString())
                    .putExtra("payment_method", item?.payment_mode.toString())
                    .putExtra("quantity", item?.quantity.toString())
                    .putExtra("charge", item?.transaction_charge.toString())
                    .putExtra("amount", item?.fee_amt.toString())
                    .putExtra("net", item?.net_amount.toString())
                    .putExtra("currency_code", item?.exchange_currency_code.toString())
            )
        }
    }

    // The returned TransferHolder holds no view references; onBindViewHolder finds the row's views
    // through itemView.
    fun createHolder(parent: ViewGroup, viewType: Int): TransferHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_credits_history, parent, false)
        return TransferHolder(view)
    }

    inner class TransferHolder(view: View) : RecyclerView.ViewHolder(view) {

    }
}
