/*
 * Fills a detail card for one transaction from string extras in the launching Intent. The card
 * shows the currency, a Bought or Sold label, the date, the payment method, the quantity, the
 * charge as a percent, and the amount and net, each followed by the currency code.
 */
package com.selvotec.android.Activity

import android.os.Bundle

import androidx.core.view.ViewCompat

import com.selvotec.android.Constants.DimensionUtils
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity

import kotlinx.android.synthetic.main.activity_pptransaction_detail.*

class PPTransactionDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pptransaction_detail)
        setupToolbar()
        setTitle("Details")
        ViewCompat.setElevation(cardDetails, DimensionUtils.dimenResToPixels(R.dimen._3sdp, this))
        try {
            val type = intent?.extras?.getString("type")
            val currency_code = intent?.extras?.getString("currency_code")
            // Kotlin's equals on a nullable String returns false for null, so a missing or
            // non-DEPOSIT type shows "Sold".
            if (type.equals("DEPOSIT")) {
                txt_transaction_type.text = currency_code + " Bought"
            } else {
                txt_transaction_type.text = currency_code + " Sold"
            }

            txt_date_time.text = intent?.extras?.getString("date_and_time")
            txt_payment_method.text = intent?.extras?.getString("payment_method")
            txt_quantity.text = intent?.extras?.getString("quantity")

            val charge = intent?.extras?.getString("charge")
            // A missing extra is rendered by the string template as the text "null", here "null%".
            txt_transaction_charge.text = "$charge%"

            val amount = intent?.extras?.getString("amount")
            txt_amount.text = "$amount $currency_code"

            val net = intent?.extras?.getString("net")
            txt_net.text = "$net $currency_code"
        } catch (e: Exception) {
            // The error is only printed, and any fields already set keep their values.
            println(e.toString())
        }
    }
}
