/*
 * Runs the sell flow for USDC credits paid out to a PayPal id. loadExchangeRate fetches the rate
 * and fee, and the quantity watcher uses them to preview the charge and payable amount. Pay Now
 * submits the sell. On success, the inputs are locked, the OTP card is revealed and the
 * transaction id is stored. Submit and resend then both send that stored id with their OTP
 * requests. Every request shows progress on subscribe and hides it on success or error.
 */
package com.selvotec.android.Activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast

import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.EmailRespModel
import com.selvotec.android.Model.MyPPSellModel
import com.selvotec.android.Model.SellUSDCreditModel
import com.selvotec.android.SelvotecApplication
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.formatNumberFourDecimals
import com.selvotec.android.utils.subscribeWithResponse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_sell_credit.*

import java.math.BigDecimal

class SellCreditActivity : BaseActivity() {

    /**
     * Stays 0.0 until loadExchangeRate succeeds, so previews computed before then come out as
     * zero.
     */
    var exchangeRate = 0.0
    /**
     * A percent taken from the first payment method's withdraw_fee. If the server omits it, it
     * becomes null and the watcher's !! throws on the next edit.
     */
    var depositFee: Double? = 0.0
    /**
     * Assigned only by a successful sell response. Resend checks isInitialized before using it.
     */
    private lateinit var trxnId: String
    private val paymentMethods = arrayOf("Paypal")

    override fun onDestroy() {
        super.onDestroy()
        // Turns BottomNavigationActivity's pin prompt back on when this screen is destroyed.
        BottomNavigationActivity.setPinPromptEnabled(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sell_credit)
        setupToolbar()
        setTitle("Redeem USD Credits(USDC)")

        val aa = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item, paymentMethods
        )
        spn_type.adapter = aa

        loadExchangeRate()

        btn_pay_now.setOnClickListener {
            val quantity = et_quantity.text.toString()
            if (quantity.toDoubleOrNull() != null) {
                val paypal = et_paypal_id.text.toString()
                if (paypal.isNotEmpty()) {
                    // The currency and method sent are fixed to "USDC" and "PAYPAL", whatever the
                    // spinner shows.
                    val mps = MyPPSellModel("USDC", "PAYPAL", paypal, quantity.toDouble())
                    submitSell(mps)
                } else {
                    showIndefiniteSnackbar("Please enter Paypal Id")
                }
            } else {
                showIndefiniteSnackbar("Please enter Quantity")
            }
        }

        btn_submit.setOnClickListener {
            val token = et_token.text.toString()
            if (token.isNotEmpty()) {
                verifyOtp(token)
            } else {
                showIndefiniteSnackbar("Please enter OTP")
            }
        }

        et_quantity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(msg: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(msg: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // Clearing the field leaves the previous preview values on screen.
                if (s.isNotEmpty()) {
                    var amt = if (s.toString() == ".") {
                        0.0
                    } else {
                        s.toString().toDouble()
                    }
                    // For example, quantity 10, rate 0.95 and fee 2 give amt 9.5, fee 0.02, a
                    // charge of about 0.19 and a payable amount of about 9.69.
                    amt *= exchangeRate
                    val fee = depositFee!! / 100
                    val charge = amt * fee
                    txt_transaction_amount.text = formatNumberFourDecimals(charge)
                    amt += charge
                    // Going through toString gives BigDecimal the short decimal text of the
                    // double, not its full binary expansion.
                    val digits = amt.toString()
                    val payable = BigDecimal(digits)
                    txt_transaction_payable_amt.text = formatNumberFourDecimals(payable)
                }
            }

        })

        txt_resend_token.setOnClickListener {
            if (::trxnId.isInitialized && trxnId.isNotEmpty()) {
                resendOtp()
            } else {
                Toast.makeText(this, "Something went wrong. Please try again", Toast.LENGTH_SHORT)
                    .show()
            }
        }

    }

    fun loadExchangeRate() {
        addDisposable(ApiUtils.getExchangeService().getDepositMethods()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doOnSuccess { hideProgress2() }
            .doOnError { hideProgress2() }
            .subscribeWithResponse { response ->
                if (response.errCode == 200) {
                    // Throws if a 200 response carries no data or rate.
                    exchangeRate = response.data?.rate!!
                    // Only the first payment method's fee is used; the spinner offers just Paypal.
                    depositFee = response.data?.payment_methods?.get(0)?.withdraw_fee
                    lbl_rate_per_credit.text = "Sell Price: 1 USDC = $exchangeRate USD"
                    txt_transaction_percent.text = depositFee.toString()
                } else if (response.errCode == 400) {
                    hideProgress2()
                    showIndefiniteSnackbar(response.errMsg)
                }
            })
    }

    private fun submitSell(mps: MyPPSellModel) {
        addDisposable(ApiUtils.getExchangeService().submitWithdraw(mps)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doOnError { hideProgress2() }
            .doOnSuccess { hideProgress2() }
            .subscribeWithResponse { response -> handleSellResult(response) })
    }

    private fun handleSellResult(response: BaseResponse<SellUSDCreditModel>) {
        if (response.errCode == 200) {
            // Locking the inputs and hiding Pay Now stops the same sell from being resubmitted
            // while the OTP step is pending.
            et_quantity.isEnabled = false
            et_paypal_id.isEnabled = false
            btn_pay_now.visibility = View.INVISIBLE
            txt_otp_msg.text = response.data?.message
            cv_otp.visibility = View.VISIBLE
            // This id ties the later verify and resend calls to this sell.
            trxnId = response.data?.trxn_id!!
        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }

    private fun verifyOtp(token: String) {
        addDisposable(ApiUtils.getExchangeService().verifyToken(token, trxnId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doOnError { hideProgress2() }
            .doOnSuccess { hideProgress2() }
            .subscribeWithResponse { response -> handleVerifyResult(response) })
    }

    private fun handleVerifyResult(response: BaseResponse<EmailRespModel>) {
        if (response.errCode == 200) {
            Toast.makeText(this, response.data?.message, Toast.LENGTH_SHORT).show()
            (application as SelvotecApplication).getCreditViewModel(this)?.ITDWallet?.setValue(1)
            finish()
        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }

    private fun resendOtp() {
        addDisposable(ApiUtils.getExchangeService().resendToken(trxnId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doOnError { hideProgress2() }
            .doOnSuccess { hideProgress2() }
            .subscribeWithResponse { response -> handleResendResult(response) })
    }

    private fun handleResendResult(response: BaseResponse<EmailRespModel>) {
        if (response.errCode == 200) {
            // Replaces the OTP message with the one returned for the new token.
            txt_otp_msg.text = response.data?.message
            Toast.makeText(this, "Token Sent", Toast.LENGTH_SHORT).show()
        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }
}
