/*
 * Shows the details of one wallet transaction. onCreate builds the screen and reads the
 * transaction id and currency code from the launching Intent. loadTransaction then fetches the
 * record off the main thread, shows a progress indicator while it waits, and passes the wrapped
 * response to handleResponse on the main thread. On a 200 code, showTransaction fills the screen
 * in four passes: the type text with its counterparty label, the counterparty handle with its
 * click action, which rows are visible and how they are labelled, and finally the amounts. The
 * pin-prompt flag on BottomNavigationActivity is switched off while this screen is resumed, and
 * switched back on when it is destroyed or before it opens a public profile.
 */
package com.selvotec.android.Activity.Wallet

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Constants.DimensionUtils
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.TransactionSubType
import com.selvotec.android.Model.TransactionType
import com.selvotec.android.Model.WalletTransactionAuthModel
import com.selvotec.android.R
import com.selvotec.android.ViewIds.Id
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.formatTimestamp
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class TransactionDetailsActivity : BaseActivity() {
    /**
     * Filled from the Intent in loadIntentExtras. loadTransaction dereferences it with !!, so it
     * must be present before the request is built. It is also appended as the unit after most
     * amounts shown in showTransaction.
     */
    private var currencyCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_details)
        setupToolbar()
        // Set after setupToolbar, so the toolbar set up by BaseActivity shows this text.
        title = "Transaction Details"
        ViewCompat.setElevation(
            this.findViewById<CardView>(Id.cardDetails),
            DimensionUtils.dimenResToPixels(R.dimen._3sdp, this)
        )
        // Runs only after setContentView, because a successful response writes into views looked
        // up by id from this layout.
        loadIntentExtras()
    }

    private fun loadIntentExtras() {
        // Yields null if the extra is missing, and the !! in loadTransaction then throws before
        // any request is sent.
        val transactionID = this.intent.getStringExtra("transactionID")
        this.currencyCode = intent?.getStringExtra("currency_code")
        loadTransaction(transactionID)
    }


    private fun loadTransaction(transactionID: String?) {
        // Both ids are unwrapped with !! here, so a missing extra throws at this point.
        // singleOrError turns the service stream into a Single, which fails if the stream
        // completes with no item. The success and error hooks both hide the progress indicator, so
        // it is cleared on either outcome, and both run on the main thread because they sit after
        // observeOn.
        val observable = ApiUtils.getWalletService().getTransactionDetails(transactionID!!, currencyCode!!).singleOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer<Disposable> { showProgress() })
            .doOnSuccess(Consumer<Response<WalletTransactionAuthModel.Transaction>> { hideProgress() })
            .doOnError(Consumer<Throwable> { hideProgress() })
        // The subscription is handed to BaseActivity's addDisposable. The callback receives the
        // BaseResponse form produced by subscribeWithResponse.
        addDisposable(observable.subscribeWithResponse { this@TransactionDetailsActivity.handleResponse(it) })

    }

    private fun handleResponse(response: BaseResponse<WalletTransactionAuthModel.Transaction>) {
        // Only codes 200 and 428 are handled. Any other code leaves the screen exactly as the
        // layout left it.
        when (response.errCode) {
            200 -> showTransaction(response.data)
            // For 428 the message is shown, the session is cleared through
            // BottomNavigationActivity, and this screen is finished.
            428 -> {
                showSnackbar(response.errMsg, 0)
                BottomNavigationActivity.clearSession()
                finish()
            }
        }
    }

    /**
     * Suppresses the lint warning about the concatenated strings passed to setText below.
     */
    @SuppressLint("SetTextI18n")
    private fun showTransaction(transaction: WalletTransactionAuthModel.Transaction?) {
        // The parent is only made visible here, after a 200 response has arrived. The !! throws if
        // the layout lacks this id.
        val constraintParent = findViewById<ConstraintLayout>(Id.constraintParent)!!
        constraintParent.visibility = View.VISIBLE
        findViewById<TextView>(Id.txtTransacId).text = transaction?.transaction_id
        findViewById<TextView>(Id.txtDateTime).text = transaction?.time?.formatTimestamp()

        // Counterparty label for types without a dedicated one
        val directionTitle = when (transaction?.transaction_type) {
            TransactionSubType.D -> "Sent To:"
            TransactionSubType.C -> "Received From:"
            else -> ""
        }

        // Each branch does two things: it writes the type description into txtTransacType as a
        // side effect, and it returns the counterparty label that is placed on lblBuyerHandle. For
        // example, a bid with transaction_type D and referenceType "post" gives "Post Purchased"
        // with the label "Purchased From:". With the same type but any other referenceType,
        // including null, it gives "Hashtag Purchased".
        val title = when (transaction?.type) {
            // postCharge, earnings and ftueEarnings have no label of their own, so they reuse
            // directionTitle. That is empty unless transaction_type is D or C.
            TransactionType.postCharge -> {
                findViewById<TextView>(Id.txtTransacType).setText("Additional Post Charges")
                directionTitle
            }
            TransactionType.bid -> {
                if (transaction?.transaction_type == TransactionSubType.D) {
                    findViewById<TextView>(Id.txtTransacType).setText(if ((transaction?.referenceType == "post")) "Post Purchased" else "Hashtag Purchased")
                    "Purchased From:"
                } else {
                    findViewById<TextView>(Id.txtTransacType).setText(if ((transaction?.referenceType == "post")) "Post Sold" else "Hashtag Sold")
                    "Sold To:"
                }
            }
            TransactionType.referral -> {
                findViewById<TextView>(Id.txtTransacType).setText("Invitation Bonus")
                "User Reffered"
            }
            TransactionType.earnings -> {
                findViewById<TextView>(Id.txtTransacType).setText("ITD Earnings")
                directionTitle
            }
            TransactionType.ftueEarnings -> {
                findViewById<TextView>(Id.txtTransacType).setText("Task Bonus")
                directionTitle
            }
            TransactionType.deposit -> {
                findViewById<TextView>(Id.txtTransacType).setText("USDC Purchased")
                "Payment method:"
            }
            TransactionType.withdraw -> {
                findViewById<TextView>(Id.txtTransacType).setText("USDC Redeemed")
                "Payment method:"
            }
            TransactionType.send -> {
                if (transaction?.transaction_type == TransactionSubType.D) {
                    // Only the exact string "0" counts as off chain. Any other value, null
                    // included, shows "(On Chain)".
                    val suffix = if (transaction?.onChain == "0") "(Off Chain)" else "(On Chain)"
                    findViewById<TextView>(Id.txtTransacType).setText("Sent $suffix")
                    "Sent To:"
                } else {
                    val suffix = if (transaction?.onChain == "0") "(Off Chain)" else "(On Chain)"
                    findViewById<TextView>(Id.txtTransacType).setText("Received $suffix")
                    "Received From:"
                }
            }
            TransactionType.transfer -> {
                if (transaction?.transaction_type == TransactionSubType.D) {
                    findViewById<TextView>(Id.txtTransacType).setText("Sent to Exchange")
                    "Sent To:"
                } else {
                    findViewById<TextView>(Id.txtTransacType).setText("Received from Exchange")
                    "Received From:"
                }
            }
            else -> {
                // An unknown or null type clears the type text, and the label falls back to
                // directionTitle.
                findViewById<TextView>(Id.txtTransacType).setText("")
                directionTitle
            }
        }

        findViewById<TextView>(Id.lblBuyerHandle).text = title

        // Deposits and withdrawals show the payment method in the handle slot. Every other type
        // shows the receiver username prefixed with "@".
        val receiverTitle = when (transaction?.type) {
            TransactionType.withdraw, TransactionType.deposit -> {
                transaction?.paymentMethod
            }
            else -> {
                "@" + transaction?.receiverUsername
            }
        }
        findViewById<TextView>(Id.txtBuyerHandle).text = receiverTitle
        // The click acts only for send and bid, and only when referenceType is not "hashtag". Any
        // other type returns at once, so for those types the handle is display only.
        findViewById<TextView>(Id.txtBuyerHandle).setOnClickListener {
            when (transaction?.type) {
                TransactionType.send, TransactionType.bid -> {

                    if (transaction?.referenceType != "hashtag") {
                        // onResume switched the pin prompt off for this screen, so it is switched
                        // back on before handing over to the profile screen.
                        BottomNavigationActivity.setPinPromptEnabled(true)
                        val intent = Intent(this, PublicProfileActivity::class.java)
                        // The profile screen receives the same "@"-prefixed username shown in the
                        // handle, not a numeric id.
                        intent.putExtra("target_user_id", "@" + transaction?.receiverUsername)
                        startActivity(intent)
                    }

                }
                else -> return@setOnClickListener
            }

        }

        // This pass decides which rows exist and what their labels say. The amounts pass below
        // fills the value views. Rows set to GONE here are never made visible again by this
        // method. Only deposit and withdraw set status and quantity to VISIBLE explicitly.
        when (transaction?.type) {
            TransactionType.bid -> {
                findViewById<TextView>(Id.lblPrice).text = "Price:"
                findViewById<TextView>(Id.lblTradingFees).text = "Trading Fees:"
                findViewById<TextView>(Id.lblStatus).visibility = View.GONE
                findViewById<TextView>(Id.txtStatus).visibility = View.GONE
                findViewById<TextView>(Id.lblQuantity).visibility = View.GONE
                findViewById<TextView>(Id.txtQuantity).visibility = View.GONE
            }
            // postCharge keeps only the price row, which receives the gross amount below.
            TransactionType.postCharge -> {
                findViewById<TextView>(Id.lblBuyerHandle).visibility = View.GONE
                findViewById<TextView>(Id.txtBuyerHandle).visibility = View.GONE
                findViewById<TextView>(Id.lblTradingFees).visibility = View.GONE
                findViewById<TextView>(Id.txtTradingFees).visibility = View.GONE
                findViewById<TextView>(Id.lblNetPrice).visibility = View.GONE
                findViewById<TextView>(Id.txtNetPrice).visibility = View.GONE
                findViewById<TextView>(Id.lblStatus).visibility = View.GONE
                findViewById<TextView>(Id.txtStatus).visibility = View.GONE
                findViewById<TextView>(Id.lblQuantity).visibility = View.GONE
                findViewById<TextView>(Id.txtQuantity).visibility = View.GONE
            }
            // For earnings the price, fee and net rows are relabelled as likes collected,
            // conversion rate and ITD earned.
            TransactionType.earnings -> {
                findViewById<TextView>(Id.lblBuyerHandle).visibility = View.GONE
                findViewById<TextView>(Id.txtBuyerHandle).visibility = View.GONE
                findViewById<TextView>(Id.lblPrice).text = "Likes Collected:"
                findViewById<TextView>(Id.lblTradingFees).text = "Conversion Rate:"
                findViewById<TextView>(Id.lblNetPrice).text = "ITD Earned:"
                findViewById<TextView>(Id.lblStatus).visibility = View.GONE
                findViewById<TextView>(Id.txtStatus).visibility = View.GONE
                findViewById<TextView>(Id.lblQuantity).visibility = View.GONE
                findViewById<TextView>(Id.txtQuantity).visibility = View.GONE
            }
            TransactionType.ftueEarnings -> {
                findViewById<TextView>(Id.lblBuyerHandle).visibility = View.GONE
                findViewById<TextView>(Id.txtBuyerHandle).visibility = View.GONE
                findViewById<TextView>(Id.lblTradingFees).visibility = View.GONE
                findViewById<TextView>(Id.txtTradingFees).visibility = View.GONE
                findViewById<TextView>(Id.lblStatus).visibility = View.GONE
                findViewById<TextView>(Id.txtStatus).visibility = View.GONE
                findViewById<TextView>(Id.lblQuantity).visibility = View.GONE
                findViewById<TextView>(Id.txtQuantity).visibility = View.GONE
                findViewById<TextView>(Id.lblPrice).text = "Task:"
                findViewById<TextView>(Id.lblNetPrice).text = "Bonus Credited:"
            }
            TransactionType.referral -> {
                findViewById<TextView>(Id.lblTradingFees).visibility = View.GONE
                findViewById<TextView>(Id.txtTradingFees).visibility = View.GONE
                findViewById<TextView>(Id.lblStatus).visibility = View.GONE
                findViewById<TextView>(Id.txtStatus).visibility = View.GONE
                findViewById<TextView>(Id.lblQuantity).visibility = View.GONE
                findViewById<TextView>(Id.txtQuantity).visibility = View.GONE
                findViewById<TextView>(Id.lblPrice).text = "Referral Level:"
                findViewById<TextView>(Id.lblNetPrice).text = "Bonus Credited:"
            }
            // For deposits and withdrawals, the value under the "Amount:" label is the fee in USD,
            // and the value under "Transaction Charges:" is the charge percentage. The gross
            // amount goes into the quantity row.
            TransactionType.deposit, TransactionType.withdraw -> {
                findViewById<TextView>(Id.lblStatus).visibility = View.VISIBLE
                findViewById<TextView>(Id.txtStatus).visibility = View.VISIBLE
                findViewById<TextView>(Id.lblQuantity).visibility = View.VISIBLE
                findViewById<TextView>(Id.txtQuantity).visibility = View.VISIBLE
                findViewById<TextView>(Id.lblTradingFees).text = "Amount:"
                findViewById<TextView>(Id.lblPrice).text = "Transaction Charges:"
            }
            else -> {
                findViewById<TextView>(Id.lblStatus).visibility = View.GONE
                findViewById<TextView>(Id.txtStatus).visibility = View.GONE
                findViewById<TextView>(Id.lblQuantity).visibility = View.GONE
                findViewById<TextView>(Id.txtQuantity).visibility = View.GONE
                findViewById<TextView>(Id.lblPrice).text = "Amount:"
                findViewById<TextView>(Id.lblTradingFees).text = "Fees:"
            }
        }

        // Fills the values. For bid, send, postCharge and transfer, the net figure depends on
        // direction: credits subtract the receiver fee and all other cases add the sender fee.
        when (transaction?.type) {
            TransactionType.bid, TransactionType.send, TransactionType.postCharge, TransactionType.transfer -> {
                // Credit side. With amount 10.0 and receiverFees 0.5, net is 10.0 - 0.5 = 9.5 and
                // fees are 0.5, both before formatting, and each is followed by the currency code.
                // The !! calls throw if amount or receiverFees is null.
                if (transaction?.transaction_type == TransactionSubType.C) {

                    findViewById<TextView>(Id.txtNetPrice).text =
                        (transaction?.amount!! - transaction?.receiverFees!!.toDouble()).formatNumberTwoToFourDecimals() +
                                " ${currencyCode}"
                    findViewById<TextView>(Id.txtTradingFees).text =
                        transaction?.receiverFees?.toDouble()?.formatNumberTwoToFourDecimals() +
                                " ${currencyCode}"
                    findViewById<TextView>(Id.txtprice).text =
                        transaction?.amount?.formatNumberTwoToFourDecimals() +
                                " ${currencyCode}"

                } else {
                    // Debit side, which also covers a null transaction_type. With amount 10.0 and
                    // senderFees 0.5, net is 10.0 + 0.5 = 10.5. The !! calls throw if amount or
                    // senderFees is null.
                    findViewById<TextView>(Id.txtNetPrice).text =
                        (transaction?.amount!! + transaction?.senderFees!!.toDouble()).formatNumberTwoToFourDecimals() + " ${currencyCode}"
                    findViewById<TextView>(Id.txtTradingFees).text =
                        (transaction?.senderFees?.toDouble()?.formatNumberTwoToFourDecimals()) + " ${currencyCode}"
                    findViewById<TextView>(Id.txtprice).text =
                        (transaction?.amount?.formatNumberTwoToFourDecimals()) + " ${currencyCode}"

                }


            }
            TransactionType.earnings -> {
                // Earnings show the compact like count in the price row. The fee row shows the
                // credit per like as a rate, for example "1 Like = " followed by the formatted
                // credit and the currency code.
                findViewById<TextView>(Id.txtprice).text =
                    transaction?.activityCount?.formatCompactCount()
                findViewById<TextView>(Id.txtTradingFees).text =
                    "1 Like = ${transaction?.credit?.toDouble()?.formatNumberTwoToFourDecimals()} ${currencyCode}"
                findViewById<TextView>(Id.txtNetPrice).text =
                    "${transaction?.amount?.formatNumberTwoToFourDecimals()} ${currencyCode}"
            }
            TransactionType.ftueEarnings -> {
                // For ftueEarnings the price row holds the task text as given, with no formatting.
                findViewById<TextView>(Id.txtprice).text = transaction?.task
                findViewById<TextView>(Id.txtNetPrice).text =
                    "${transaction?.amount?.formatNumberTwoToFourDecimals()} ${currencyCode}"
            }
            TransactionType.referral -> {
                // The referral level uses compact formatting. If the level is null, the template
                // produces the text "null".
                findViewById<TextView>(Id.txtprice).text =
                    "${transaction?.referalLevel?.formatCompactCount()}"
                findViewById<TextView>(Id.txtNetPrice).text =
                    "${transaction?.amount?.formatNumberTwoToFourDecimals()} ${currencyCode}"
            }
            // For a deposit the fee is receiverFees and the fee and net amounts are labelled USD.
            // The gross amount uses the currency code, and transaction_charge is shown with a "%"
            // suffix.
            TransactionType.deposit -> {
                findViewById<TextView>(Id.txtQuantity).text =
                    "${transaction?.amount?.formatNumberTwoToFourDecimals()} ${currencyCode}"
                findViewById<TextView>(Id.txtTradingFees).text =
                    "${transaction?.receiverFees?.toDouble()?.formatNumberTwoToFourDecimals()} USD"
                findViewById<TextView>(Id.txtprice).text =
                    "${transaction?.transaction_charge?.formatNumberTwoToFourDecimals()}%"
                findViewById<TextView>(Id.txtNetPrice).text =
                    "${transaction?.netAmount?.formatNumberTwoToFourDecimals()} USD"
                // The status row shows the transaction's name field.
                findViewById<TextView>(Id.txtStatus).text = transaction?.name
            }
            // Same layout as a deposit, except the fee comes from senderFees.
            TransactionType.withdraw -> {
                findViewById<TextView>(Id.txtQuantity).text =
                    "${transaction?.amount?.formatNumberTwoToFourDecimals()} ${currencyCode}"
                findViewById<TextView>(Id.txtprice).text =
                    "${transaction?.transaction_charge?.formatNumberTwoToFourDecimals()}%"
                findViewById<TextView>(Id.txtTradingFees).text =
                    "${transaction?.senderFees?.toDouble()?.formatNumberTwoToFourDecimals()} USD"
                findViewById<TextView>(Id.txtNetPrice).text =
                    "${transaction?.netAmount?.formatNumberTwoToFourDecimals()} USD"
                findViewById<TextView>(Id.txtStatus).text = transaction?.name
            }
            else -> {
            }
        }
    }

    /**
     * The pin prompt stays off while this screen is in the foreground. It is re-enabled when the
     * screen is destroyed, or before the profile screen opens.
     */
    override fun onResume() {
        super.onResume()
        BottomNavigationActivity.setPinPromptEnabled(false)
    }

    /**
     * Restores the pin prompt turned off in onResume, so that leaving this screen does not leave
     * it disabled.
     */
    override fun onDestroy() {
        super.onDestroy()
        BottomNavigationActivity.setPinPromptEnabled(true)
    }

}
