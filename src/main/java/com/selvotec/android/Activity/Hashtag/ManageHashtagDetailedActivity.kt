/*
 * Shows the trade state of one hashtag, looked up by the keyword in the "hastagName" intent extra,
 * and lets the user bid, set an ask, accept a bid or buy. onCreate starts loadTradeHashtag. A 200
 * response with data goes to bindTradeActions, which wires the buttons, and then to
 * bindTradeDetails, which fills the labels and picks one of three layouts: owner, sold, or
 * neither. Each button opens a confirmation dialog or sends a request directly. Bid and ask
 * results are written into the same captured response.data object and rebound, while accept and
 * buy results reload the whole hashtag by name.
 */
package com.selvotec.android.Activity.Hashtag

import com.selvotec.android.ViewIds.Id
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selvotec.android.Activity.General.BuyNowAnalyticsActivity
import com.selvotec.android.Adapter.FeedTimeLineAdapter.TradeAction
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.Trade.Fragment_BidSent
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.BidEditAskRequest
import com.selvotec.android.Model.BidReceivedModel
import com.selvotec.android.Model.EditAskModel
import com.selvotec.android.Model.PlaceBidRequest
import com.selvotec.android.Model.TradeSearchHastag
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.PriceConversion
import com.selvotec.android.utils.ExpandableLayout.ExpandableLinearLayout
import com.selvotec.android.utils.ExpandableLayout.ExpandableListenerAdapter
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.formatNumberTwoDecimals
import com.selvotec.android.utils.linkifyMentions
import com.selvotec.android.utils.subscribeWithResponse
import com.selvotec.android.utils.validateNumericInput
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ManageHashtagDetailedActivity : BaseActivity() {
    /**
     * Set once in onCreate and read again after a successful accept or buy, so the reload queries
     * the same keyword. The setter is private, so other classes can only read it.
     */
    var hashtagName = ""
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_manage_hashtag_detailed)
        setupToolbar()
        title = "Manage Hashtag"
        // A missing extra falls back to "", and the load below is still sent with that keyword.
        hashtagName = intent.getStringExtra("hastagName") ?: ""
        // The request runs on the io scheduler and its result is delivered through the main-thread
        // scheduler. The callback therefore runs after onCreate has finished, and the listener set
        // below is already installed when bindTradeDetails replaces it.
        loadTradeHashtag(hashtagName)
        findViewById<ExpandableLinearLayout>(Id.expandLayoutTrade).setInRecyclerView(true)
        findViewById<ExpandableLinearLayout>(Id.expandLayoutTrade)
            .setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
        // The trade panel starts collapsed; tapping the header below toggles it.
        findViewById<ExpandableLinearLayout>(Id.expandLayoutTrade).setExpanded(false)
        findViewById<ConstraintLayout>(Id.constraint_open_trade).setOnClickListener(View.OnClickListener {
            findViewById<ExpandableLinearLayout>(Id.expandLayoutTrade).toggle()
        })
        // This first listener only swaps the plus/minus icon. bindTradeDetails calls setListener
        // again with a listener that also rewrites the price labels.
        findViewById<ExpandableLinearLayout>(Id.expandLayoutTrade)
            .setListener(object : ExpandableListenerAdapter() {
                override fun onExpanded() {
                    findViewById<TextView>(Id.text_trade_now)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_minus, 0)
                }

                override fun onCollapsed() {
                    findViewById<TextView>(Id.text_trade_now)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.new_add, 0)
                }
            })
    }

    /**
     * Used for the first load and again after a successful accept or buy. The spinner is shown on
     * subscribe and hidden on both the item and the error path, so it never stays up after a
     * failure. The disposable is handed to addDisposable.
     */
    private fun loadTradeHashtag(hashtag: String) {
        val request =
            ApiUtils.getTradeService().getKeywordDetails(hashtag).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnNext { hideProgress2() }
                .doOnError { hideProgress2() }
        addDisposable(subscribeWithResponse(request) { this.onTradeLoaded(it) })
    }

    /**
     * Anything other than errCode 200 with non-null data is ignored here. The buttons then stay
     * unwired and bindTradeDetails is not called.
     */
    private fun onTradeLoaded(response: BaseResponse<TradeSearchHastag>) {
        if (response.errCode == 200 && response.data != null) {
            bindTradeActions(response)
        }
    }

    /**
     * Every listener captures this same response object. Later bid and ask results mutate
     * response.data in place, so these listeners read the updated values without being rebound.
     */
    private fun bindTradeActions(response: BaseResponse<TradeSearchHastag>) {
        findViewById<TextView>(Id.btn_placebid).setOnClickListener(View.OnClickListener {
            // The text is trimmed and must pass validateNumericInput before the fee dialog opens.
            // Rejected input does nothing further here.
            val trimmed = findViewById<EditText>(Id.edt_place_bid).text.toString().trim()
            if (validateNumericInput(trimmed, this@ManageHashtagDetailedActivity)) {
                showBidFeesDialog(response, trimmed)
            }
        })
        // Set Ask reads the same input field as Place Bid but skips the fee dialog and sends the
        // request at once.
        findViewById<TextView>(Id.btn_Set_Ask).setOnClickListener(View.OnClickListener {
            val trimmed = findViewById<EditText>(Id.edt_place_bid).text.toString().trim()
            if (validateNumericInput(trimmed, this@ManageHashtagDetailedActivity)) {
                requestEditAsk(response, trimmed)
            }
        })
        // Buy and Accept share one dialog; only the TradeAction and the message differ.
        findViewById<TextView>(Id.btn_buy_bid).setOnClickListener(View.OnClickListener {
            val message = getString(R.string.buyConfirm)
            showTradeConfirmDialog(response, TradeAction.BuyBid, message)
        })
        findViewById<TextView>(Id.btn_accept_bid).setOnClickListener(View.OnClickListener {
            val message = getString(R.string.acceptconfirm)
            showTradeConfirmDialog(response, TradeAction.AcceptBid, message)
        })
        // The keyword is passed with every "#" removed, so "#sun" becomes "sun". With null data,
        // both extras are null.
        findViewById<TextView>(Id.btnBuyNowNew).setOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    this@ManageHashtagDetailedActivity,
                    BuyNowAnalyticsActivity::class.java
                )
                    .putExtra(
                        "keyword",
                        response.data?.keyword?.replace("#", "")
                    )
                    .putExtra("post_id", response.data?.post_id)
            )
        })
        // Runs after the listeners are attached, so the views are populated with the same response
        // the listeners use.
        bindTradeDetails(response.data)
    }

    /**
     * Called on the first load and again after a bid or ask succeeds, with the mutated data. It
     * fills the four price labels, replaces the expand listener, fills the header, and then
     * chooses a layout. It only sets visibilities, so each branch must set every view it relies
     * on.
     */
    private fun bindTradeDetails(trade: TradeSearchHastag?) {
        findViewById<ConstraintLayout>(Id.constSearchResult).setVisibility(View.VISIBLE)
        findViewById<TextView>(Id.text_ask_price).setText(
            "Ask Price:\n" + formatNumberTwoDecimals(trade?.post_data_ask_price) + " " + getString(
                R.string.itd
            )
        )
        findViewById<TextView>(Id.text_current_bid).setText(
            "Current Bid:\n" + formatNumberTwoDecimals(trade?.highest_bid) + " " + getString(R.string.itd)
        )
        findViewById<TextView>(Id.text_trade_earning).setText("Interactions: " + trade?.interaction)
        findViewById<TextView>(Id.text_my_bid).setText(
            "My Bid:\n" + formatNumberTwoDecimals(trade?.place_bid) + " " + getString(
                R.string.itd
            )
        )
        // On expand, the four labels are refilled from the captured trade. On collapse,
        // text_trade_earning, the same label that shows "Interactions:" when expanded, is reused
        // as a one-line summary.
        findViewById<ExpandableLinearLayout>(Id.expandLayoutTrade)
            .setListener(object : ExpandableListenerAdapter() {
                override fun onExpanded() {
                    findViewById<TextView>(Id.text_ask_price).setText(
                        "Ask Price:\n" + formatNumberTwoDecimals(trade?.post_data_ask_price) + " " + getString(
                            R.string.itd
                        )
                    )
                    findViewById<TextView>(Id.text_current_bid).setText(
                        "Current Bid:\n" + formatNumberTwoDecimals(trade?.highest_bid) + " " + getString(
                            R.string.itd
                        )
                    )
                    findViewById<TextView>(Id.text_trade_earning).setText("Interactions: " + trade?.interaction)
                    findViewById<TextView>(Id.text_my_bid).setText(
                        "My Bid:\n" + formatNumberTwoDecimals(trade?.place_bid) + " " + getString(
                            R.string.itd
                        )
                    )
                    findViewById<TextView>(Id.text_trade_now)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_minus, 0)
                }

                override fun onCollapsed() {
                    // The summary takes the first positive value in this order: ask price, then
                    // highest bid, then interactions. For example, with an ask of 0 and a
                    // highest_bid of 12.5, it shows "Current Bid: " followed by the formatted 12.5
                    // and the currency string.
                    val earningsText = if (trade?.post_data_ask_price!! > 0) {
                        "Ask Price: ${formatNumberTwoDecimals(trade?.post_data_ask_price)} ${getString(R.string.itd)}"
                    } else {
                        if (trade?.highest_bid!! > 0) {
                            "Current Bid: ${formatNumberTwoDecimals(trade?.highest_bid)} ${getString(R.string.itd)}"
                        }else{
                            "Interactions: ${trade?.interaction!!}"
                        }

                    }

                    findViewById<TextView>(Id.text_trade_earning).setText(earningsText)
                    findViewById<TextView>(Id.text_trade_now)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.new_add, 0)
                }
            })

        // Header fields; with a null trade, the follower and last-payout labels get null text.
        findViewById<TextView>(Id.lblHashtagName).setText(trade?.keyword)
        findViewById<TextView>(Id.lblFollowersValue)
            .setText(if (trade != null) formatCompactCount(trade.followers) else null)
        findViewById<TextView>(Id.lblLastPayValue)
            .setText(if (trade != null) formatNumberTwoDecimals(trade.last_payout) else null)
        // The owner is detected by plain string equality between owner_id and the stored "user_id"
        // preference.
        val isCurrentUserOwner =
            trade?.owner_id.equals(AppPreferences.getEncryptedString(this, "user_id"))
        // Owner layout: the buy panel and the buying and bidding buttons are hidden, and Set Ask
        // is shown so the owner can price the post.
        if (isCurrentUserOwner) {
            findViewById<ConstraintLayout>(Id.constraintNewBuy).setVisibility(View.GONE)
            findViewById<LinearLayout>(Id.constraint_trade_close).setVisibility(View.VISIBLE)
            findViewById<TextView>(Id.btn_buy_bid).setVisibility(View.GONE)
            findViewById<TextView>(Id.btn_placebid).setVisibility(View.GONE)
            findViewById<TextView>(Id.btn_accept_bid).setVisibility(View.GONE)
            findViewById<View>(Id.viewsepe).setVisibility(View.GONE)
            findViewById<TextView>(Id.text_my_bid).setVisibility(View.GONE)
            findViewById<TextView>(Id.btn_Set_Ask).setVisibility(View.VISIBLE)
            findViewById<TextView>(Id.lblLifeEarningValue)
                .setText(formatNumberTwoDecimals(trade!!.lifetime_earning))
            // Accept is only offered once someone has bid (highest_bid > 0); otherwise it stays
            // hidden from the line above.
            if (trade.highest_bid > 0) {
                findViewById<TextView>(Id.btn_accept_bid).setVisibility(View.VISIBLE)
                findViewById<TextView>(Id.btn_Set_Ask).setVisibility(View.VISIBLE)
            }
            // An existing ask (post_data_ask_price > 0) switches the button and prompt to edit
            // wording. With no ask, they invite a first offer.
            if (trade.post_data_ask_price > 0) {
                findViewById<TextView>(Id.btn_Set_Ask).setText("Edit Ask")
                findViewById<TextView>(Id.lbl_enter_bid_amt)
                    .setText("Edit your Ask price in " + getString(R.string.itd))
            } else {
                findViewById<TextView>(Id.btn_Set_Ask).setText("Set Ask")
                findViewById<TextView>(Id.lbl_enter_bid_amt)
                    .setText("Make an offer in " + getString(R.string.itd))
            }
        } else if (trade!!.is_sold == 1) {
            findViewById<ConstraintLayout>(Id.constraintNewBuy).setVisibility(View.GONE)
            findViewById<LinearLayout>(Id.constraint_trade_close).setVisibility(View.VISIBLE)
            findViewById<TextView>(Id.btn_accept_bid).setVisibility(View.GONE)
            findViewById<TextView>(Id.btn_Set_Ask).setVisibility(View.GONE)
            findViewById<TextView>(Id.btn_buy_bid).setVisibility(View.GONE)
            findViewById<View>(Id.viewsepe).setVisibility(View.GONE)
            findViewById<TextView>(Id.text_my_bid).setVisibility(View.GONE)
            findViewById<TextView>(Id.btn_placebid).setVisibility(View.VISIBLE)
            findViewById<TextView>(Id.lblLifeEarningValue)
                .setText(formatNumberTwoDecimals(trade.lifetime_earning))
            // A positive place_bid means this user already has a bid. The My Bid line and its
            // separator are shown, and the button becomes "Edit Bid".
            if (trade.place_bid > 0) {
                findViewById<TextView>(Id.btn_placebid).setVisibility(View.VISIBLE)
                findViewById<View>(Id.viewsepe).setVisibility(View.VISIBLE)
                findViewById<TextView>(Id.text_my_bid).setVisibility(View.VISIBLE)
                findViewById<TextView>(Id.text_my_bid).setText(
                    "My Bid:\n" + formatNumberTwoDecimals(
                        trade.place_bid
                    ) + " " + getString(R.string.itd)
                )
                findViewById<TextView>(Id.btn_placebid).setText("Edit Bid")
                findViewById<TextView>(Id.lbl_enter_bid_amt)
                    .setText("Edit your Bid amount in " + getString(R.string.itd))
            } else {
                findViewById<View>(Id.viewsepe).setVisibility(View.GONE)
                findViewById<TextView>(Id.text_my_bid).setVisibility(View.GONE)
                findViewById<TextView>(Id.lbl_enter_bid_amt)
                    .setText("Enter your Bid amount in " + getString(R.string.itd))
                findViewById<TextView>(Id.btn_placebid).setText("Place Bid")
            }
            // Buy is only offered when the owner has set an ask price.
            if (trade.post_data_ask_price > 0) {
                findViewById<TextView>(Id.btn_buy_bid).setVisibility(View.VISIBLE)
            } else {
                findViewById<TextView>(Id.btn_buy_bid).setVisibility(View.GONE)
            }
        } else {
            // Neither owned nor sold: the new-buy panel replaces the trade panel. The earning
            // label shows the interaction count, and the price comes from bid_amount. This branch
            // leaves the button visibilities as the layout or earlier calls set them.
            findViewById<ConstraintLayout>(Id.constraintNewBuy).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(Id.constraint_trade_close).setVisibility(View.GONE)
            findViewById<TextView>(Id.lblLifeEarningValue)
                .setText(formatCompactCount(trade.interaction))
            findViewById<TextView>(Id.txtPrice).setText(
                "Price: " + formatNumberTwoDecimals(trade.bid_amount) + " " + getString(
                    R.string.itd
                )
            )
        }
    }

    private fun showBidFeesDialog(response: BaseResponse<TradeSearchHastag>, bidText: String) {
        // Bid amount plus the fee percentage stored in preferences
        PriceConversion.convert(
            this,
            (bidText.toDouble() + (bidText.toDouble() * AppPreferences.getEncryptedString(
                this,
                "fee"
            ).toDouble()) / 100).toString()
        )
        // The fee template gives the CONFIRM/CANCEL dialog its fee line and description.
        val dialog = CommonDialogFragment.newInstance(
            "CONFIRM",
            "CANCEL",
            R.layout.template_fees_calculate
        )

        // Content and the confirm action are only set when the initializer receives a view. With a
        // null view, the dialog opens with neither.
        dialog.setCustomViewInitializer { view ->
            if (view != null) {
                (view!!.findViewById(Id.lbl_conversion) as TextView).setText("*1% Fees will be Charged for this Trade".trimMargin())
                // A positive bid_amount selects "change your bid" wording. Otherwise, the text
                // names the owner's handle, and linkifyMentions turns the @ mention into a link.
                if (response.data!!.bid_amount > 0) {
                    (view.findViewById(Id.tvDescription) as TextView).setText(
                        "Are you sure you want to change your bid to " + formatNumberTwoDecimals(
                            bidText.toDouble()
                        ) + " " + getString(
                            R.string.itd
                        )
                    )
                } else {
                    (view.findViewById(Id.tvDescription) as TextView).setText(
                        linkifyMentions(
                            "Are you sure you want to bid " + formatNumberTwoDecimals(
                                bidText.toDouble()
                            ) + " " + getString(
                                R.string.itd
                            ) + " on @" + response.data?.owner_account_handle + "'s Post", this
                        )
                    )
                }
                // The dialog is dismissed before the request goes out. The request sends the bid
                // text as typed, not the fee-inclusive total computed above.
                dialog.setPositiveCallback {
                    dialog.dismiss()
                    requestPlaceBid(response, bidText)
                }
            }
        }
        dialog.show(supportFragmentManager, "confirm")
    }

    /**
     * Only a positive button is supplied, so the dialog has just an OK action that dismisses it.
     */
    private fun showBidSuccessDialog(amount: Double) {
        val dialog =
            CommonDialogFragment.newInstance("OK", null, R.layout.dialog_success)
        dialog.setPositiveCallback { dialog.dismiss() }
        dialog.setCustomViewInitializer { view ->
            if (view != null) {
                (view!!.findViewById(Id.txt_success_message) as TextView).setText("You have successfully placed bid for " + formatNumberTwoDecimals(
                    amount
                ) + " " + getString(
                    R.string.itd
                ))
                dialog.setPositiveCallback { dialog.dismiss() }
            }
        }
        dialog.show(supportFragmentManager, "success")
    }

    /**
     * The post id is turned into a string, so a null id is sent as "null". During the request the
     * Place Bid button is disabled and the shared progress bar is shown; both are restored on a
     * result or an error.
     */
    private fun requestPlaceBid(response: BaseResponse<TradeSearchHastag>, bidText: String) {
        val request =
            ApiUtils.getTradeService().placeBid(PlaceBidRequest(response.data?.post_id.toString(), bidText))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    findViewById<TextView>(Id.btn_placebid).setEnabled(false)
                    findViewById<ProgressBar>(Id.progress_bid_action)
                        .setVisibility(View.VISIBLE)
                }
                .doOnNext {
                    findViewById<TextView>(Id.btn_placebid).setEnabled(true)
                    findViewById<ProgressBar>(Id.progress_bid_action)
                        .setVisibility(View.GONE)
                }
                .doOnError {
                    findViewById<TextView>(Id.btn_placebid).setEnabled(true)
                    findViewById<ProgressBar>(Id.progress_bid_action)
                        .setVisibility(View.GONE)
                }
        addDisposable(subscribeWithResponse(request) {
            // Only 201 counts as success; any other code shows errMsg in an indefinite snackbar.
            when (it.errCode) {
                201 -> {
                    // On success, the input is cleared and the server's highest and placed bids
                    // are copied into the shared response.data. bindTradeDetails then redraws from
                    // that data without a new request. The success dialog shows the server's
                    // placed_bid, not the typed text.
                    findViewById<EditText>(Id.edt_place_bid).setText("")
                    if (response.data != null) {
                        response.data!!.highest_bid = it.data!!.highest_bid.toDouble()
                    }
                    if (response.data != null) {
                        response.data!!.place_bid = it.data!!.placed_bid
                    }
                    bindTradeDetails(response.data)
                    showBidSuccessDialog(it.data!!.placed_bid)
                }

                else -> showIndefiniteSnackbar(it.errMsg)
            }
        })
    }

    /**
     * Same pattern as requestPlaceBid but for the ask price, disabling Set Ask while the request
     * is in flight.
     */
    private fun requestEditAsk(response: BaseResponse<TradeSearchHastag>, bidText: String) {
        val request =
            ApiUtils.getTradeService().updateAskPrice(BidEditAskRequest(response.data?.post_id.toString(), bidText))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    findViewById<TextView>(Id.btn_Set_Ask).setEnabled(false)
                    findViewById<ProgressBar>(Id.progress_bid_action)
                        .setVisibility(View.VISIBLE)
                }
                .doOnNext {
                    findViewById<TextView>(Id.btn_Set_Ask).setEnabled(true)
                    findViewById<ProgressBar>(Id.progress_bid_action)
                        .setVisibility(View.GONE)
                }
                .doOnError {
                    findViewById<TextView>(Id.btn_Set_Ask).setEnabled(true)
                    findViewById<ProgressBar>(Id.progress_bid_action)
                        .setVisibility(View.GONE)
                }
        addDisposable(subscribeWithResponse(request) {
            // The input is cleared for every response, including failures, unlike a bid, which
            // clears it only on 201.
            findViewById<EditText>(Id.edt_place_bid).text.clear()
            applyAskEditResult(it, response)
        })
    }

    /**
     * response is the result of the ask edit and response1 is the loaded trade. On 201, the new
     * ask is written into the trade and rebound. For example, a first ask of 50 flips the button
     * text from "Set Ask" to "Edit Ask".
     */
    private fun applyAskEditResult(
        response: BaseResponse<EditAskModel>,
        response1: BaseResponse<TradeSearchHastag>
    ) {
        if (response.errCode == 201) {
            if (response1.data != null) {
                response1.data!!.post_data_ask_price = response.data!!.ask_price.toDouble()
            }
            bindTradeDetails(response1.data)
        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }

    /**
     * The fee template is reused for both actions. The action picks both the description and the
     * request sent on confirm.
     */
    private fun showTradeConfirmDialog(
        response: BaseResponse<TradeSearchHastag>,
        action: TradeAction,
        message: String
    ) {
        val dialog = CommonDialogFragment.newInstance(
            "OK",
            "Cancel",
            R.layout.template_fees_calculate
        )

        dialog.setCustomViewInitializer { view ->
            if (view != null) {
                (view!!.findViewById(Id.lbl_conversion) as TextView).setText("*1% Fees will be Charged for this Trade".trimMargin())
                (view.findViewById(Id.tvDescription) as TextView).setText(
                    when (action) {
                        // The buy wording names the owner's handle and the current ask price; the
                        // @ mention is linkified.
                        TradeAction.BuyBid -> linkifyMentions(
                            "Are you sure you want to buy @" + response.data?.owner_account_handle + "'s Post for " + formatNumberTwoDecimals(
                                response.data?.post_data_ask_price
                            ) + " " + getString(R.string.itd) + ".", this
                        )

                        // The accept wording quotes the current highest_bid from the captured
                        // response.
                        TradeAction.AcceptBid -> "Are you sure you want to Accept bid of " + formatNumberTwoDecimals(
                            response.data?.highest_bid
                        ) + " " + getString(R.string.itd)
                    }
                )
                // Accept passes highestbid_userid to the request, and reading it requires
                // response.data to be non-null.
                dialog.setPositiveCallback {
                    dialog.dismiss()
                    when (action) {
                        TradeAction.BuyBid -> requestBuyNow(response)
                        TradeAction.AcceptBid -> requestAcceptBid(
                            response,
                            response.data!!.highestbid_userid
                        )
                    }
                }
                dialog.setNegativeCallback { dialog.dismiss() }
            }
        }
        // Both actions show their dialog under the same tag.
        dialog.show(supportFragmentManager, "acceptbid")
    }

    /**
     * Only the progress bar signals activity here; no button is disabled while the request runs.
     */
    private fun requestAcceptBid(response: BaseResponse<TradeSearchHastag>, userId: String) {
        val request =
            ApiUtils.getTradeService()
                .acceptBid(BidReceivedModel.BidAcceptRequest(response.data?.post_id.toString(), userId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { findViewById<ProgressBar>(Id.progress_bid_action).setVisibility(View.VISIBLE) }
                .doOnNext { findViewById<ProgressBar>(R.id.progress_bid_action).setVisibility(View.GONE) }
                .doOnError { findViewById<ProgressBar>(Id.progress_bid_action).setVisibility(View.GONE) }
        addDisposable(subscribeWithResponse(
            request
        ) {
            // On 200 or 201, the whole hashtag is reloaded by name instead of patched locally,
            // since ownership and sale state may have changed. A 404 is silently ignored, and
            // other codes show errMsg for 1000 ms.
            if (it.errCode == 201 || it.errCode == 200) {
                loadTradeHashtag(hashtagName)
                showSnackbar(it.errMsg, 1000)
            } else if (it.errCode == 404) {

            } else {
                showSnackbar(it.errMsg, 1000)
            }
        })
    }

    /**
     * Fragment_BidSent.buyNowRequest builds the request body from the post id as a string. The Buy
     * button is disabled and the progress bar shown until a result or an error arrives.
     */
    private fun requestBuyNow(response: BaseResponse<TradeSearchHastag>) {
        val request = Fragment_BidSent.buyNowRequest(response.data?.post_id.toString())
        val request2 =
            ApiUtils.getTradeService().buyNow(request).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    findViewById<TextView>(Id.btn_buy_bid).setEnabled(false)
                    findViewById<ProgressBar>(Id.progress_bid_action)
                        .setVisibility(View.VISIBLE)
                }
                .doOnNext {
                    findViewById<TextView>(Id.btn_buy_bid).setEnabled(true)
                    findViewById<ProgressBar>(Id.progress_bid_action)
                        .setVisibility(View.GONE)
                }
                .doOnError {
                    findViewById<TextView>(Id.btn_buy_bid).setEnabled(true)
                    findViewById<ProgressBar>(Id.progress_bid_action)
                        .setVisibility(View.GONE)
                }
        addDisposable(subscribeWithResponse(request2) {
            // Only 200 triggers a reload, but errMsg is shown for 3000 ms on every response,
            // success included.
            if (it.errCode == 200) {
                loadTradeHashtag(hashtagName)
            }
            showSnackbar(it.errMsg, 3000)
        })
    }
}
