/*
 * Sells USD credits through PayPal. On create, the screen loads the exchange rate and deposit fee.
 * As the quantity is typed, it recomputes the fee and the total to pay. Pay Now then chains the
 * server calls: the PayPal settings are fetched, the server validates the amount, and PayPal's
 * service and payment screen are started. The confirmation that comes back in onActivityResult is
 * turned into a MyPPModel and posted to the server. rate and depositFee are written by
 * loadExchangeRate and read by the quantity watcher, and the amount charged is read back from the
 * payable label, so the label's last computed text is what gets paid.
 */
package com.selvotec.android.Activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Toast
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PayPalService
import com.paypal.android.sdk.payments.PaymentActivity
import com.paypal.android.sdk.payments.PaymentConfirmation
import com.selvotec.android.SelvotecApplication
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.Model.EmailRespModel
import com.selvotec.android.Model.MyPPModel
import com.selvotec.android.Model.PPServerResModel
import com.selvotec.android.Model.PaypalConfigModel
import com.selvotec.android.Model.TransactionModel
import com.selvotec.android.utils.formatNumberFourDecimals
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_buy_credits.*
import java.math.BigDecimal
import org.json.JSONException
import retrofit2.Response

@Suppress("DEPRECATION")
class BuyCreditsActivity : BaseActivity() {
    /**
     * USD per credit; stays 0.0 until loadExchangeRate succeeds, so any quantity typed before then
     * computes a payable of 0.
     */
    var rate = 0.0
    /**
     * Deposit fee as a percentage, copied from the first payment method returned by the server;
     * the quantity watcher reads it with !!, so it must be non-null by the time text changes.
     */
    var depositFee: Double? = 0.0
    /**
     * Sole entry offered in the payment type spinner.
     */
    private val paymentMethods = arrayOf("Paypal")
    /**
     * Tags the PaymentActivity launch so onActivityResult only handles results that carry this
     * code.
     */
    private val requestCode = 123
    /**
     * Turns the PIN prompt in BottomNavigationActivity back on when this screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        BottomNavigationActivity.setPinPromptEnabled(true)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_credits)
        setupToolbar()
        title = "Purchase USD Credits"
        val arrayAdapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, paymentMethods)
        spn_type.adapter = arrayAdapter
        loadExchangeRate()

        // Only checks that the quantity is non-empty; the rest of the payment flow starts from
        // requestPaypalConfig.
        btn_pay_now.setOnClickListener {
            val qty = et_quantity.text.toString()
            if (qty.isNotEmpty()) {
                requestPaypalConfig(qty)
            } else {
                showIndefiniteSnackbar("Please enter Quantity")
            }
        }

        et_quantity.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Empty text is skipped, so the labels keep their last values. Worked example:
                // quantity "10", rate 1.5, fee 2 gives amount 15.0, commission 0.3 and payable
                // 15.3.
                if (editable.isNotEmpty()) {
                    val str = editable.toString()
                    val d = if ((str == ".")) {
                        0.0
                    } else {
                        editable.toString().toDouble()
                    }
                    val amount = d * rate
                    // depositFee is a percentage of the amount
                    val totalCommission = (depositFee!! / 100) * amount
                    txt_transaction_amount.text = totalCommission.formatNumberFourDecimals()
                    // The Double is converted through its string form before BigDecimal
                    // formatting; this label's text is later the amount charged.
                    txt_transaction_payable_amt.text =  BigDecimal(amount.plus(totalCommission).toString()).formatNumberFourDecimals()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
            }
        })
    }

    /**
     * str is the payable amount text and qty is the raw quantity; the server checks both for
     * "PAYPAL" before PayPal is opened.
     */
    private fun submitPayment(str: String, qty: String, config: PayPalConfiguration){
        // Every request in this class follows the same pattern: work runs on the io scheduler and
        // results come back on the main thread, the progress indicator shows on subscribe and
        // hides on success or error, and addDisposable hands the subscription to the base
        // activity.
        addDisposable(ApiUtils.getExchangeService().validatePayment(str,qty,"PAYPAL")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(object : Consumer<Disposable> {
                override fun accept(it: Disposable) {
                    showProgress()
                }

            })
            .doOnSuccess(object : Consumer<Response<EmailRespModel>> {
                override fun accept(it: Response<EmailRespModel>) {
                    hideProgress2()
                }

            })
            .doOnError { hideProgress2() }
            .subscribeWithResponse {
                // Only 200 and 400 are handled; any other code leaves the screen as is without a
                // message.
                if (it.errCode == 200) {
                    // The PayPal service is started with the same configuration before the payment
                    // screen is launched.
                    val serviceIntent = Intent(this, PayPalService::class.java)
                    serviceIntent.putExtra("com.paypal.android.sdk.paypalConfiguration", config)
                    startService(serviceIntent)
                    launchPayment(str,config)
                } else if (it.errCode == 400) {
                    hideProgress2()
                    showIndefiniteSnackbar(it.errMsg)
                }
            })

    }

    /**
     * Opens PayPal's payment screen for str as a "sale"; its result returns to onActivityResult
     * under requestCode.
     */
    private fun launchPayment(str: String, config: PayPalConfiguration) {
        val thingToBuy = buildPayment(str, "sale")
        val intent = Intent(this, PaymentActivity::class.java)
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", config)
        intent.putExtra("com.paypal.android.sdk.payment", thingToBuy)
        startActivityForResult(intent, requestCode)
    }

    /**
     * str must parse as a plain decimal, otherwise the BigDecimal constructor throws
     * NumberFormatException; the currency is fixed to USD.
     */
    private fun buildPayment(str : String, paymentIntent: String): PayPalPayment {
        val payment = PayPalPayment(
            BigDecimal(str), "USD",
            "USDC Credit", paymentIntent
        )
        return payment
    }
    /**
     * On RESULT_OK, fields are pulled from the confirmation JSON and sent to savePayment; cancel
     * and invalid-extras results are only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK, data is assumed non-null.
                val confirm = data!!.getParcelableExtra<PaymentConfirmation>("com.paypal.android.sdk.paymentConfirmation")
                if (confirm != null) {
                    try {
                        val response = confirm.toJSONObject()
                        val jsonRes = confirm.payment.toJSONObject()
                        val amount = jsonRes.getString("amount")
                        var paymentMethod = "PAYPAL"
                        // create_time, id and state use getString, so a missing key throws
                        // JSONException and is caught below; order_id uses optString and becomes
                        // "" when absent.
                        val create_time = response.getJSONObject("response").getString("create_time")
                        val currency_code = jsonRes.getString("currency_code")
                        val id = response.getJSONObject("response").getString("id")
                        val paymentIntent = jsonRes.getString("intent")
                        val letter = "USDC"
                        val orderId = response.getJSONObject("response").optString("order_id")
                        val proofOfPayment = response.getString("response_type")
                        val responseState = response.getJSONObject("response").getString("state")
                        val tranType = "Exchange ITD"
                        // funds and transactionPayable are read from the screen when the result
                        // arrives; transactionPayable is the commission label's text, not the
                        // total paid.
                        val funds = et_quantity.text.toString()
                        val transactionPayable = txt_transaction_amount.text.toString()
                        val pp = MyPPModel(amount,create_time,currency_code,letter,
                            id,paymentIntent,orderId,paymentMethod,
                            proofOfPayment,tranType,responseState, funds, transactionPayable)
                        savePayment(pp)
                    } catch (e: JSONException) {
                        Log.e("paymentExample", "an extremely unlikely failure occurred: ", e)
                    }

                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("paymentExample", "The user canceled.")
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.")
            }
        }
    }

    /**
     * Fetches the deposit methods to fill rate and depositFee and the rate and percent labels; the
     * quantity watcher depends on these values.
     */
    private fun loadExchangeRate(){
        addDisposable(ApiUtils.getExchangeService().getDepositMethods()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(object : Consumer<Disposable> {
                override fun accept(it: Disposable) {
                    showProgress()
                }

            })
            .doOnSuccess(object : Consumer<Response<TransactionModel>> {
                override fun accept(it: Response<TransactionModel>) {
                    hideProgress2()
                }

            })
            .doOnError { hideProgress2() }
            .subscribeWithResponse {
                if (it.errCode == 200) {
                    // Throws if the response has no data or no rate.
                    rate = it.data!!.rate!!
                    // The result is null when the data or its payment_methods list is null; a
                    // non-null empty list makes get(0) throw.
                    depositFee = it.data?.payment_methods?.get(0)?.deposit_fee
                    lbl_rate_per_credit.text = "Buy Price: 1 USDC = $rate USD"
                    txt_transaction_percent.text = depositFee.toString()
                } else if (it.errCode == 400) {
                    hideProgress2()
                    showIndefiniteSnackbar(it.errMsg)
                }
            })

    }

    /**
     * Builds a PayPalConfiguration from server-supplied mode, client id and merchant name, then
     * continues to submitPayment with the displayed payable amount.
     */
    private fun  requestPaypalConfig(qty: String){
        addDisposable(ApiUtils.getExchangeService().getPaypalConfig()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(object : Consumer<Disposable> {
                override fun accept(it: Disposable) {
                    showProgress()
                }
            })
            .doOnSuccess(object : Consumer<Response<PaypalConfigModel>> {
                override fun accept(it: Response<PaypalConfigModel>) {
                    hideProgress2()
                }

            })
            .doOnError { hideProgress2() }
            .subscribeWithResponse {
                if (it.errCode == 200) {
                    val mode = it.data?.paypal_mode
                    val client_id = it.data?.client_id
                    // Both the mode and the client id must be non-empty; otherwise only a generic
                    // snackbar is shown and no payment starts.
                    if (mode != null && mode.isNotEmpty() && client_id != null && client_id.isNotEmpty()){
                            val config = PayPalConfiguration()
                                .environment(it.data?.paypal_mode)
                                .clientId(it.data?.client_id)
                                .acceptCreditCards(true)
                                .merchantName(it.data?.merchant_name)
                                .merchantPrivacyPolicyUri(Uri.parse("https://www.company.example/privacy_policy"))
                                .merchantUserAgreementUri(Uri.parse("https://www.company.example/privacy_policy"))
                        // Passes the payable label's text, so the amount is whatever the watcher
                        // last computed.
                        submitPayment(txt_transaction_payable_amt.text.toString(), qty ,config)
                   } else {
                        showIndefiniteSnackbar("Something went wrong.Please try again later.")
                   }
                } else if (it.errCode == 400) {
                    hideProgress2()
                    showIndefiniteSnackbar(it.errMsg)
                }

            })

    }

    /**
     * Posts the completed PayPal payment to the server; success ends the purchase flow.
     */
    private fun savePayment(model: MyPPModel){
        addDisposable(ApiUtils.getExchangeService().submitDeposit(model)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(object : Consumer<Disposable> {
                override fun accept(it: Disposable) {
                    showProgress()
                }

            })
            .doOnSuccess(object : Consumer<Response<PPServerResModel>> {
                override fun accept(it: Response<PPServerResModel>) {
                    hideProgress2()
                }

            })
            .doOnError { hideProgress2() }
            .subscribeWithResponse {
                if (it.errCode == 200) {
                    // Shows the server's message text, which may be null.
                    Toast.makeText(this,it.data?.message,Toast.LENGTH_SHORT).show()
                    (this.application as SelvotecApplication).getCreditViewModel(this)?.ITDWallet?.setValue(1)
                    // Closes the screen after the wallet value in the application's credit view
                    // model has been set to 1.
                    finish()
                } else if (it.errCode == 400) {
                    hideProgress2()
                    showIndefiniteSnackbar(it.errMsg)
                }
            })
    }

}
