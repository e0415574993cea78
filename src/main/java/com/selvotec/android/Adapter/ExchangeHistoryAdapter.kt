/*
 * Shows a list of exchange transfers, taken from one of the two lists in a single history object;
 * which list is fixed by the showItd flag given to the constructor. Each row shows direction, date
 * and amount, with the amount formatted to two to four decimals. The history object is set from
 * outside through the history property, and row count and binding both read it.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Model.ExchangeBalanceModel
import com.selvotec.android.R
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.formatTimestamp

class ExchangeHistoryAdapter(private val context: Context, private val showItd: Boolean): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ExchangeViewHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ExchangeViewHolder(LayoutInflater.from(context).inflate(R.layout.row_exchange_trade, parent, false))
    }

    /**
     * Each row's direction comes from transfer_type. "DEPOSIT" puts the app name first and
     * "Exchange" second; any other value, including a different case, puts them the other way
     * round. The date is then formatted as day, short month and year from created_at.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = (holder as ExchangeViewHolder)
        history?.let {
            if (showItd) {
                if (it.ITD[position].transfer_type == "DEPOSIT") {
                    h.itemView.findViewById<TextView>(R.id.txt_first_cur).text = context.getString(R.string.app_name)
                    h.itemView.findViewById<TextView>(ViewIds.Id.txt_second_cur).text = "Exchange"
                }else {
                    h.itemView.findViewById<TextView>(ViewIds.Id.txt_first_cur).text = "Exchange"
                    h.itemView.findViewById<TextView>(R.id.txt_second_cur).text = context.getString(R.string.app_name)
                }
                h.itemView.findViewById<TextView>(ViewIds.Id.txt_date).text = it.ITD[position].created_at.formatTimestamp("dd MMM yyyy")
                h.itemView.findViewById<TextView>(ViewIds.Id.txt_itd_amt).text = it.ITD[position].amount.toDouble().formatNumberTwoToFourDecimals()
            } else {
                if (it.USDC[position].transfer_type == "DEPOSIT") {
                    h.itemView.findViewById<TextView>(R.id.txt_first_cur).text = context.getString(R.string.app_name)
                    h.itemView.findViewById<TextView>(ViewIds.Id.txt_second_cur).text = "Exchange"
                }else {
                    h.itemView.findViewById<TextView>(ViewIds.Id.txt_first_cur).text = "Exchange"
                    h.itemView.findViewById<TextView>(R.id.txt_second_cur).text = context.getString(R.string.app_name)
                }
                h.itemView.findViewById<TextView>(ViewIds.Id.txt_date).text = it.USDC[position].created_at.formatTimestamp("dd MMM yyyy")
                // Only USDC amounts get the "$ " prefix; ITD amounts are shown as a bare number.
                h.itemView.findViewById<TextView>(ViewIds.Id.txt_itd_amt).text = "$ ${it.USDC[position].amount.toDouble().formatNumberTwoToFourDecimals()}"
            }
        }
    }

    /**
     * Returns 0 while history is null, so an adapter created before data arrives shows an empty
     * list instead of failing.
     */
    override fun getItemCount(): Int {
        return  if (showItd) history?.ITD?.size ?: 0
        else return  history?.USDC?.size ?: 0
    }

    /**
     * The property has no custom setter, so assigning it does not refresh the list; the caller has
     * to notify the adapter after setting it.
     */
    var history: ExchangeBalanceModel.History? = null

}
