/*
 * Shows the details of a single trade using only values passed in the launching intent's extras.
 * The type and status extras choose one of three layouts. A canceled trade gets a grey label and
 * hidden fee and net rows. A buy gets green text with the fee and net given in the ITD unit. A
 * sell gets red text with the fee and net given in the USDC unit. Views are reached through
 * findViewCached, which looks each id up once and reuses the result.
 */
package com.selvotec.android.Activity.Exchange

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.selvotec.android.Constants.DimensionUtils
import com.selvotec.android.SelvotecApplication
import com.selvotec.android.R
import com.selvotec.android.ViewIds
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.formatNumberFourDecimals
import com.selvotec.android.utils.formatTimestamp

class TradeHistoryDetailActivity : BaseActivity() {

    /**
     * Created on the first findViewCached call.
     */
    private var viewCache: HashMap<Int, View?>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trade_history_detail)

        // The card's elevation comes from the _3sdp dimension converted to pixels for this
        // context.
        ViewCompat.setElevation((findViewCached<CardView>(ViewIds.Id.cardDetails))!!, DimensionUtils.dimenResToPixels(R.dimen._3sdp, this))

        setupToolbar()
        setTitle("Trade History")
        // The type sets the initial label text and also picks the branch below; the canceled
        // branch replaces this text.
        val itemType = intent.getStringExtra("type")

        (findViewCached<TextView>(ViewIds.Id.txtType))?.text = itemType

        val gross = intent.getStringExtra("gross")
        val lessFee = intent.getStringExtra("lessFee")
        val quantity = intent.getStringExtra("quantity")
        val status = intent.getStringExtra("status")
        // Status is checked before type, so a canceled trade of any type takes this branch. SOLD
        // and SELL both read as a sale, and every other type reads as a purchase.
        if (status == "CANCELED") {
            (findViewCached<TextView>(ViewIds.Id.txtType))?.setTextColor(ContextCompat.getColor(SelvotecApplication.getAppContext(), R.color.colorDarkGrayText))
            (findViewCached<TextView>(ViewIds.Id.txtType))?.text =
                if (itemType == "SOLD" || itemType == "SELL") "SOLD - CANCELLED" else "BOUGHT - CANCELLED"

            (findViewCached<TextView>(ViewIds.Id.txtQuantity))?.text = "$quantity ${getString(R.string.itd)}"
            (findViewCached<TextView>(ViewIds.Id.txtprice))?.text = "${intent.getStringExtra("price")} ${getString(R.string.usdc)}"
            (findViewCached<TextView>(ViewIds.Id.txtGrossFees))?.text = "$gross ${getString(R.string.usdc)}"
            (findViewCached<TextView>(ViewIds.Id.lblLessFee))?.visibility = View.INVISIBLE
            (findViewCached<TextView>(ViewIds.Id.txtLessFee))?.visibility = View.INVISIBLE
            (findViewCached<TextView>(ViewIds.Id.lblNetPrice))?.visibility = View.INVISIBLE
            (findViewCached<TextView>(ViewIds.Id.txtNetPrice))?.visibility = View.INVISIBLE
        } else if (!(itemType == "SELL" || itemType == "SOLD")) {
            (findViewCached<TextView>(ViewIds.Id.txtType))?.setTextColor(ContextCompat.getColor(SelvotecApplication.getAppContext(), R.color.exchangeGreen))
            (findViewCached<TextView>(ViewIds.Id.txtQuantity))?.text = "$quantity ${getString(R.string.itd)}"
            (findViewCached<TextView>(ViewIds.Id.txtprice))?.text = "${intent.getStringExtra("price")} ${getString(R.string.usdc)}"
            (findViewCached<TextView>(ViewIds.Id.txtGrossFees))?.text = "$gross ${getString(R.string.usdc)}"
            (findViewCached<TextView>(ViewIds.Id.txtLessFee))?.text = "$lessFee ${getString(R.string.itd)}"
            // For a buy, the net is the quantity minus the fee, both in ITD; for example quantity
            // "10.5" and lessFee "0.5" give 10.0. Both extras must hold numeric text, and lessFee
            // must be present.
            val total = quantity?.toDouble()?.minus(lessFee!!.toDouble())
            (findViewCached<TextView>(ViewIds.Id.txtNetPrice))?.text = "${formatNumberFourDecimals(total)} ${getString(R.string.itd)}"
        } else {
            (findViewCached<TextView>(ViewIds.Id.txtType))?.setTextColor(ContextCompat.getColor(SelvotecApplication.getAppContext(), R.color.exchangeRed))
            (findViewCached<TextView>(ViewIds.Id.txtQuantity))?.text = "$quantity ${getString(R.string.itd)}"
            (findViewCached<TextView>(ViewIds.Id.txtprice))?.text = "${intent.getStringExtra("price")} ${getString(R.string.usdc)}"
            (findViewCached<TextView>(ViewIds.Id.txtGrossFees))?.text = "$gross ${getString(R.string.usdc)}"
            (findViewCached<TextView>(ViewIds.Id.txtLessFee))?.text = "$lessFee ${getString(R.string.usdc)}"
            // For a sell, the net is the gross minus the fee, both in USDC; for example gross
            // "100" and lessFee "2" give 98.0. Both extras must hold numeric text, and lessFee
            // must be present.
            val total = gross?.toDouble()?.minus(lessFee!!.toDouble())
            (findViewCached<TextView>(ViewIds.Id.txtNetPrice))?.text = total?.let { formatNumberFourDecimals(it) } + " ${getString(R.string.usdc)}"
        }

        (findViewCached<TextView>(ViewIds.Id.txtDateTime))?.text = formatTimestamp(intent.getLongExtra("date_and_time", 0))
    }

    // Looks up a view by id once and caches the result.
    fun <T : View> findViewCached(id: Int): T? {
        // A view that is not found is stored as null, which getOrPut treats as absent, so that id
        // is looked up again on the next call.
        var cache = viewCache
        if (cache == null) {
            cache = HashMap()
            viewCache = cache
        }
        return cache.getOrPut(id) { findViewById(id) } as T?
    }
}
