/*
 * Runs a hashtag trading screen: on open it fetches keyword analytics to show the current slab
 * price, and a submitted query fetches one hashtag's trade data. That response goes from
 * handleSearchResult to setupTradeButtons, which binds every trade button to it, and then to
 * populateTradeDetails, which renders the panel according to owner_status. Bid, ask, accept and
 * buy actions pass through a confirmation dialog where one is used, then a trade service call. On
 * success, bid and ask calls change the shared response in place and re-render it, while accept
 * and buy re-run the search with searchQuery. Every Rx subscription is handed to addDisposable.
 */
package com.selvotec.android.Fragment.Trade

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import com.selvotec.android.Activity.General.BuyNowAnalyticsActivity
import com.selvotec.android.Activity.Hashtag.HashtagAnalytics
import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Activity.NewsFeed.HashtagNonTradeActivity
import com.selvotec.android.Adapter.FeedTimeLineAdapter.TradeAction
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.BidEditAskRequest
import com.selvotec.android.Model.BidReceivedModel
import com.selvotec.android.Model.EditAskModel
import com.selvotec.android.Model.HashTagAnalysisModel
import com.selvotec.android.Model.PlaceBidRequest
import com.selvotec.android.Model.TradeSearchHastag
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.PriceConversion
import com.selvotec.android.utils.ExpandableLayout.ExpandableListenerAdapter
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.linkifyMentions
import com.selvotec.android.utils.subscribeWithResponse
import com.selvotec.android.utils.validateNumericInput
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.dialog_success.view.*
import kotlinx.android.synthetic.main.fragment_fragment_search_hashtag.*
import kotlinx.android.synthetic.main.template_fees_calculate.view.*

class SearchHashtagFragment : BaseFragment() {

    // Last non-empty submitted query. acceptBid and buyNow re-run searchHashtag with it to refresh
    // after a trade, and trade buttons are only wired after a search has set it.
    private var searchQuery = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fragment_search_hashtag, container, false)
    }

    // Listeners are wired before the analytics call starts, so the search box works while the
    // price is still loading.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
        loadHashtagAnalysis()
    }

    // The request runs on the IO scheduler and results arrive on the main thread. The progress
    // indicator is shown on subscribe and hidden on either the first item or an error.
    private fun loadHashtagAnalysis() {
        val observable = ApiUtils.getTradeService().getKeywordAnalytics()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doOnError { hideProgress() }
            .doOnNext { hideProgress() }
        // showCurrentPrice receives the whole BaseResponse, so status-code checks happen there
        // rather than in the stream.
        val disposable = subscribeWithResponse(observable) { showCurrentPrice(it) }
        addDisposable(disposable)
    }


    // Only errCode 200 fills the label; any other code blanks it instead of keeping an older
    // value.
    private fun showCurrentPrice(selvoTecResponse: BaseResponse<HashTagAnalysisModel>) {
        when (selvoTecResponse.errCode) {
            200 -> {
                // data is read through a safe call, so a 200 with no data still formats a null
                // current_slab_price rather than failing here.
                lblCurrentPrice.text = "Current Price: ${
                    selvoTecResponse.data?.current_slab_price.formatNumberTwoToFourDecimals()
                } ${getString(R.string.itd)}"
            }
            else -> {
                lblCurrentPrice.text = ""
            }
        }
    }

    // Sets up the expandable trade panel, the search box, the close button and the two navigation
    // labels; none of these depend on search results.
    private fun setupClickListeners() {
        constraint_open_trade.setOnClickListener {
            expandLayoutTrade.toggle()
        }
        // The panel starts collapsed, which matches the new_add icon that onQueryTextSubmit and
        // onCollapsed put on text_trade_now.
        expandLayoutTrade.setInRecyclerView(true)
        expandLayoutTrade.setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
        expandLayoutTrade.setExpanded(false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // An empty query skips the search, but the panel is still collapsed and its icon
            // reset, so every submit leaves the panel in its closed state.
            override fun onQueryTextSubmit(query: String): Boolean {

                if (query.isNotEmpty()) {
                    searchQuery = query
                    searchHashtag(query)
                    AppUtils.hideKeyboard(baseActivity)
                }
                expandLayoutTrade.setExpanded(false)
                text_trade_now.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.new_add,
                    0
                )
                // Returning true tells SearchView the submit was handled, so it takes no default
                // action of its own.
                return true
            }

            // Clearing the text hides the result block without a new request; returning false
            // leaves SearchView's own handling in place.
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isEmpty()) {
                    constSearchResult.visibility = View.GONE
                }
                return false
            }
        })
        (searchView.findViewById<View>(R.id.search_close_btn) as ImageView).setOnClickListener {
            // The close button clears both the inner text field and the query, and setQuery with
            // false does not fire a submit, so no empty search is sent.
            val editText =
                searchView.findViewById<View>(R.id.search_src_text) as EditText
            editText.setText("")
            searchView.setQuery("", false)
            constSearchResult.visibility = View.GONE
        }
        // Opens the analytics screen with flag 0 as its only extra.
        priceSlabs.setOnClickListener {
            startActivity(Intent(baseActivity, HashtagAnalytics::class.java).apply {
                putExtra("flag", 0)
            })
        }
        // The shown keyword is sent without a leading "#", so "#music" is passed as "music". The
        // boolean preference "isHashTag" picks which of the two activities opens.
        lblHashtagName.setOnClickListener {
            val hashtagName = lblHashtagName.text.toString().trim()
            val intent = if (AppPreferences.getBoolean2(baseActivity, "isHashTag")) {
                Intent(baseActivity, HashtagActivity::class.java)
            } else {
                Intent(baseActivity, HashtagNonTradeActivity::class.java)
            }
            intent.putExtra("hastagName", hashtagName.removePrefix("#"))

            baseActivity.startActivity(intent)
        }
    }

    // Same progress pattern as loadHashtagAnalysis; the result goes to handleSearchResult.
    private fun searchHashtag(query: String) {

        val observable = ApiUtils.getTradeService()
            .getBuyHashtag(query)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doOnNext { hideProgress() }
            .doOnError { hideProgress() }

        val disposable = subscribeWithResponse(observable) { handleSearchResult(it) }
        addDisposable(disposable)

    }

    // Only errCode 200 is handled. Any other code, or a 200 without data, changes nothing, so
    // earlier results and listeners stay on screen.
    private fun handleSearchResult(tradeResult: BaseResponse<TradeSearchHastag>) {
        when (tradeResult.errCode) {

            200 -> {
                // Focus moves to constSearch when results arrive.
                constSearch.requestFocus()
                tradeResult.data?.let { setupTradeButtons(tradeResult) }
            }
        }
    }




    // Every handler captures this tradeResult instance. placeBid and updateAfterEdit later change
    // its data in place, so later clicks see the updated values. Each new search sets new
    // listeners that replace the old ones.
    private fun setupTradeButtons(
        tradeResult: BaseResponse<TradeSearchHastag>) {
        btn_placebid.setOnClickListener {
            // The bid and ask buttons both read edt_place_bid; only the button label and the hint
            // in lbl_enter_bid_amt differ by owner_status.
            val value = edt_place_bid.text.toString().trim()
            if (value.validateNumericInput(baseActivity)) {
                showFeeConfirmation(tradeResult, value)
            }
        }

        btn_Set_Ask.setOnClickListener {
            val value = edt_place_bid.text.toString().trim()
            if (value.validateNumericInput(baseActivity)) {
                submitEditAsk(tradeResult, value)
            }
        }

        // Buying and accepting share one confirmation dialog; TradeAction decides its text and
        // which call runs after OK.
        btn_buy_bid.setOnClickListener {
            confirmAcceptOrBuy(
                tradeResult,
                TradeAction.BuyBid,
                baseActivity.getString(R.string.buyConfirm)
            )
        }

        btn_accept_bid.setOnClickListener {
            confirmAcceptOrBuy(
                tradeResult,
                TradeAction.AcceptBid,
                baseActivity.getString(R.string.acceptconfirm)
            )
        }

        // Both the new-buy button and the analytics link open the same screen with the same
        // extras.
        btnBuyNowNew.setOnClickListener {
            openBuyNowAnalytics(tradeResult)
        }

        txtViewAnalytics.setOnClickListener {
            openBuyNowAnalytics(tradeResult)
        }

        populateTradeDetails(tradeResult.data)
    }
    // hide_status is true only when owner_status is 1; a missing status defaults to 0 and gives
    // false. The keyword has every "#" removed.
    private fun openBuyNowAnalytics(tradeResult: BaseResponse<TradeSearchHastag>) {
        startActivity(
            Intent(baseActivity, BuyNowAnalyticsActivity::class.java)
                .putExtra("keyword", tradeResult.data?.keyword?.replace("#",""))
                .putExtra("hide_status", (tradeResult.data?.owner_status ?: 0) == 1)
                .putExtra("post_id", tradeResult.data?.post_id)
        )
    }
    // Re-run after each successful bid or ask edit so the labels show the changed response, and it
    // always makes the result block visible.
    private fun populateTradeDetails(trade: TradeSearchHastag?) {
        constSearchResult.visibility = View.VISIBLE
        // Ask, current bid and my bid are written in their long two-line form here; the expand
        // listener writes the same text again on each expand.
        text_ask_price?.text =
            "Ask Price:\n${trade?.post_data_ask_price.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"
        text_current_bid?.text =
            "Current Bid:\n${trade?.highest_bid.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"
        text_trade_earning?.text =
            "Interactions: ${trade?.interaction}"
        text_my_bid?.text =
            "My Bid:\n${trade?.place_bid.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"

        // A new listener is set on every populate, so expand and collapse text always uses the
        // latest trade object.
        expandLayoutTrade.setListener(object : ExpandableListenerAdapter() {

            // Expanded state restores all four detailed labels, because onCollapsed overwrites
            // text_trade_earning with a one-line summary.
            override fun onExpanded() {
                text_ask_price?.text =
                    "Ask Price:\n${trade?.post_data_ask_price.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"
                text_current_bid?.text =
                    "Current Bid:\n${trade?.highest_bid.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"
                text_trade_earning?.text =
                    "Interactions: ${trade?.interaction}"
                text_my_bid?.text =
                    "My Bid:\n${trade?.place_bid.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"
                text_trade_now?.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_minus,
                    0
                )
            }

            override fun onCollapsed() {
                // Collapsed summary shows the ask price, else the current bid, else the interactions
                text_trade_earning.text = when {
                    // For example, ask 0.0 and highest bid 12.5 give "Current Bid:" with 12.5
                    // formatted. trade is dereferenced with !!, so this branch expects a non-null
                    // trade.
                    trade!!.post_data_ask_price > 0.0 -> "Ask Price: ${
                        trade.post_data_ask_price.formatNumberTwoToFourDecimals()
                    } ${baseActivity.getString(R.string.itd)}"
                    trade.highest_bid > 0.0 -> "Current Bid: ${
                        trade.highest_bid.formatNumberTwoToFourDecimals()
                    } ${baseActivity.getString(R.string.itd)}"
                    else -> "Interactions: ${trade.interaction}"
                }

                text_trade_now.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.new_add,
                    0
                )
            }
        })

        // The follower count uses compact formatting and last payout uses the decimal formatter;
        // both stay null when the trade or its field is null.
        lblHashtagName.text = trade?.keyword
        lblFollowersValue.text = trade?.followers?.formatCompactCount()
        lblLastPayValue.text = trade?.last_payout?.formatNumberTwoToFourDecimals()
        // owner_status 1, 2 and 3 each set a full set of visibilities. Any other value, or null,
        // leaves the visibilities from the previous render as they were.
        when (trade?.owner_status) {
            // Owned case: bid and buy buttons are hidden and Set Ask is shown. Accept appears only
            // when some bid exists, that is when highest_bid is above 0.0.
            1 -> {
                constraintNewBuy?.visibility = View.GONE
                constraint_trade_close?.visibility = View.VISIBLE
                btn_buy_bid?.visibility = View.GONE
                btn_placebid?.visibility = View.GONE
                btn_accept_bid?.visibility = View.GONE
                viewsepe?.visibility = View.GONE
                text_my_bid?.visibility = View.GONE
                btn_Set_Ask?.visibility = View.VISIBLE
                lblHashtagStatus?.text = "(Already Owned)"
                lblLifeEarningValue?.text = trade!!.lifetime_earning.formatNumberTwoToFourDecimals()
                if (trade!!.highest_bid > 0.0) {
                    btn_accept_bid?.visibility = View.VISIBLE
                    btn_Set_Ask?.visibility = View.VISIBLE
                }
                // An existing ask above 0.0 turns the button and hint into edit wording; with 0.0
                // the user sets a first ask.
                if (trade.post_data_ask_price > 0.0) {
                    btn_Set_Ask?.text = "Edit Ask"
                    lbl_enter_bid_amt?.text = "Edit your Ask price in ${baseActivity.getString(R.string.itd)}"
                } else {
                    btn_Set_Ask?.text = "Set Ask"
                    lbl_enter_bid_amt?.text = "Make an offer in ${baseActivity.getString(R.string.itd)}"
                }

            }

            // Tradable case: the place-bid button always shows. My-bid details appear only when
            // the user already has a bid, that is when place_bid is above 0.0.
            2 -> {
                constraintNewBuy?.visibility = View.GONE
                constraint_trade_close?.visibility = View.VISIBLE
                btn_accept_bid?.visibility = View.GONE
                btn_Set_Ask?.visibility = View.GONE
                btn_buy_bid?.visibility = View.GONE
                viewsepe?.visibility = View.GONE
                text_my_bid?.visibility = View.GONE
                btn_placebid?.visibility = View.VISIBLE
                lblHashtagStatus?.text = "(Tradable)"
                lblLifeEarningValue?.text = trade!!.lifetime_earning.formatNumberTwoToFourDecimals()

                if (trade!!.place_bid > 0.0) {
                    btn_placebid?.visibility = View.VISIBLE
                    viewsepe?.visibility = View.VISIBLE
                    text_my_bid?.visibility = View.VISIBLE
                    text_my_bid?.text =
                        "My Bid:\n${trade.place_bid.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"
                    btn_placebid?.text = "Edit Bid"
                    lbl_enter_bid_amt?.text = "Edit your Bid amount in ${baseActivity.getString(R.string.itd)}"
                } else {
                    viewsepe?.visibility = View.GONE
                    text_my_bid?.visibility = View.GONE
                    lbl_enter_bid_amt?.text = "Enter your Bid amount in ${baseActivity.getString(R.string.itd)}"
                    btn_placebid?.text = "Place Bid"
                }
                // Buying outright is offered only when the owner has set an ask price above 0.0.
                if (trade.post_data_ask_price > 0.0) {
                    btn_buy_bid?.visibility = View.VISIBLE
                } else {
                    btn_buy_bid?.visibility = View.GONE
                }

            }

            // Available case: the trade panel is swapped for the new-buy block, and the
            // lifetime-earning label shows the compact interaction count instead of earnings.
            3 -> {
                constraintNewBuy?.visibility = View.VISIBLE
                constraint_trade_close?.visibility = View.GONE
                lblHashtagStatus?.text = "(Available)"
                lblLifeEarningValue?.text = trade!!.interaction.formatCompactCount()
                txtPrice?.text =
                    "Price: ${
                        trade!!.post_data_ask_price.formatNumberTwoToFourDecimals()
                    } ${baseActivity.getString(R.string.itd)}"

            }
        }

    }

    // The total adds a percentage fee read from encrypted preferences: a bid of 50 with a stored
    // fee of 2 gives 50 * 2 / 100 + 50 = 51.0. The dialog text then shows the bid amount itself.
    private fun showFeeConfirmation(
        tradeResult: BaseResponse<TradeSearchHastag>,
        bidAmount: String
    ) {
        val value = bidAmount.toDouble()
        // Bid amount plus the fee percentage stored in preferences
        val feeAmount =
            (value * AppPreferences.getEncryptedString(baseActivity, "fee").toDouble()).div(
                100
            ) + bidAmount.toDouble()
        PriceConversion.convert(baseActivity, feeAmount.toString())
        CommonDialogFragment.newInstance(
            positive = "CONFIRM",
            negative = "CANCEL",
            resView = R.layout.template_fees_calculate
        ).apply {
            setCustomViewInitializer { view ->
                view?.apply {
                    lbl_conversion?.text = """*1% Fees will be Charged for this Trade""".trimMargin()

                    // A bid_amount above 0.0 in the search response means the user is changing a
                    // bid, so the wording says change rather than a new bid on the owner's post.
                    if (tradeResult.data!!.bid_amount>0.0) {
                        tvDescription?.text = "Are you sure you want to change your bid to ${
                            bidAmount.toDouble().formatNumberTwoToFourDecimals()
                        } ${baseActivity.getString(R.string.itd)}"
                    } else {
                        tvDescription?.text = "Are you sure you want to bid ${
                            bidAmount.toDouble().formatNumberTwoToFourDecimals()
                        } ${this@SearchHashtagFragment.getString(R.string.itd)} on @${tradeResult.data?.owner_account_handle}'s Post".linkifyMentions(baseActivity)

                    }
                    // OK dismisses the dialog first, then sends the bid with the original string
                    // amount, not the fee-inclusive total.
                    setPositiveCallback {
                        dismiss()
                        placeBid(tradeResult, bidAmount)
                    }
                }
            }
            show(baseActivity.supportFragmentManager, "confirm")
        }
    }
    // Shown only after a 201 from placeBid, with the amount the server reports as placed.
    private fun showBidSuccess(
         bidAmount: Double
    ) {
        CommonDialogFragment.newInstance(
            positive = "OK",
            resView = R.layout.dialog_success
        ).apply {
            setPositiveCallback {
                dismiss()
            }
            setCustomViewInitializer { view ->
                view?.apply {
                    txt_success_message?.text = "You have successfully placed bid for ${
                        bidAmount.formatNumberTwoToFourDecimals()
                    } ${baseActivity.getString(R.string.itd)}"
                    setPositiveCallback {
                        dismiss()
                    }
                }
            }
            show(baseActivity.supportFragmentManager, "success")
        }
    }

    // The post id is sent as a string; a null post_id becomes the text "null". The bid button
    // stays disabled while the request runs and is re-enabled on a response or an error.
    private fun placeBid(
        tradeResult: BaseResponse<TradeSearchHastag>,
        bidAmount: String
    ) {
        val placeBidModel = PlaceBidRequest(
            post_id = tradeResult.data?.post_id.toString(),
            bid_amount = bidAmount
        )
        val observable = ApiUtils.getTradeService()
            .placeBid(placeBidModel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                btn_placebid.isEnabled = false
                progress_bid_action.visibility = View.VISIBLE
            }
            .doOnNext {
                btn_placebid.isEnabled = true
                progress_bid_action.visibility = View.GONE
            }
            .doOnError {
                btn_placebid.isEnabled = true
                progress_bid_action.visibility = View.GONE
            }
        addDisposable(subscribeWithResponse(observable){
            when (it.errCode) {
                // On 201 the input is cleared. The server's highest and placed bid are copied into
                // the shared response, the panel is re-rendered, and the success dialog opens. The
                // rest of the trade data is left as it was.
                201 -> {
                    edt_place_bid.setText("")
                    tradeResult.data?.highest_bid = it.data!!.highest_bid.toDouble()
                    tradeResult.data?.place_bid = it.data!!.placed_bid
                    populateTradeDetails(tradeResult.data)
                    showBidSuccess(it.data!!.placed_bid)
                }
                // Both 403 and every other code show the server's errMsg in an indefinite
                // snackbar.
                403 -> {
                    baseActivity.showIndefiniteSnackbar(it.errMsg)
                }
                else -> {
                    baseActivity.showIndefiniteSnackbar(it.errMsg)

                }
            }
        })
    }
    // Same request pattern as placeBid, but it disables btn_Set_Ask while the ask update runs.
    private fun submitEditAsk(
        tradeResult: BaseResponse<TradeSearchHastag>,
        askPrice: String
    ) {
        val editAskInfo = BidEditAskRequest(
            post_id = tradeResult.data?.post_id.toString(),
            ask_price = askPrice
        )
        val observable = ApiUtils.getTradeService()
            .updateAskPrice(editAskInfo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                btn_Set_Ask.isEnabled = false
                progress_bid_action.visibility = View.VISIBLE
            }
            .doOnNext {
                btn_Set_Ask.isEnabled = true
                progress_bid_action.visibility = View.GONE
            }
            .doOnError {
                btn_Set_Ask.isEnabled = true
                progress_bid_action.visibility = View.GONE
            }

        addDisposable(
            subscribeWithResponse(observable) {
                // The input is cleared on every response, before updateAfterEdit checks the status
                // code.
                edt_place_bid.text.clear()
                updateAfterEdit(it, tradeResult)
            }
        )
    }

    // On 201 only the ask price is copied into the shared response before re-rendering; other
    // codes show errMsg and leave the data unchanged.
    private fun updateAfterEdit(editResponse: BaseResponse<EditAskModel>, response: BaseResponse<TradeSearchHastag>) {
        when (editResponse.errCode) {
            201 -> {
                response.data?.post_data_ask_price = editResponse.data!!.ask_price.toDouble()
                populateTradeDetails(response.data)
            }
            else -> baseActivity.showIndefiniteSnackbar(editResponse.errMsg)
        }
    }

    // The dialog text differs by action: accept shows highest_bid, and buy shows the owner's
    // handle linkified with the ask price. After OK the dialog closes before the network call
    // starts.
    private fun confirmAcceptOrBuy(response: BaseResponse<TradeSearchHastag>, action: TradeAction, confirmMessage: String) {
        CommonDialogFragment.newInstance(
           positive = "OK",
            negative = "Cancel",
            resView = R.layout.template_fees_calculate
        ).apply {
            setCustomViewInitializer { view ->
                view?.apply {
                    lbl_conversion.text = """*1% Fees will be Charged for this Trade""".trimMargin()
                    tvDescription.text = when (action) {
                        TradeAction.AcceptBid -> "Are you sure you want to Accept bid of ${response.data?.highest_bid.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"
                        TradeAction.BuyBid -> "Are you sure you want to buy @${response.data?.owner_account_handle}'s Post for ${response.data?.post_data_ask_price.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}.".linkifyMentions(baseActivity)
                    }
                    setPositiveCallback {
                        dismiss()
                        when (action) {
                            // The buyer in the accept request is highestbid_userid from the search
                            // response, taken when OK is pressed.
                            TradeAction.AcceptBid -> acceptBid(response, response.data!!.highestbid_userid)
                            TradeAction.BuyBid -> buyNow(response)
                        }
                    }

                    setNegativeCallback {
                        dismiss()
                    }
                }
            }
            show(baseActivity.supportFragmentManager, "acceptbid")
        }
    }
    // On 200 or 201 the trade is reloaded by searching searchQuery again, which rebuilds the whole
    // panel. A 404 does nothing, and other codes show errMsg.
    private fun acceptBid(tradeResult:BaseResponse<TradeSearchHastag>,user_id:String) {
        val bidAccept = BidReceivedModel.BidAcceptRequest(
            post_id = tradeResult.data?.post_id.toString(),
            buyer_id = user_id
        )
        val observable= ApiUtils.getTradeService()
            .acceptBid(bidAccept)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { progress_bid_action.visibility = View.VISIBLE }
            .doOnNext { progress_bid_action.visibility = View.GONE }
            .doOnError { progress_bid_action.visibility = View.GONE }

        addDisposable( subscribeWithResponse(observable){
            when (it.errCode) {
                201,200 -> {
                    searchHashtag(searchQuery)
                }
                404 -> {

                }
                else -> {
                    baseActivity.showSnackbar(it.errMsg, 1000)
                }
            }
        })
    }

    // The request is built from the post id alone. Only 200 triggers the refresh search; any other
    // code shows errMsg, and btn_buy_bid is disabled while the call runs.
    private fun buyNow(pData: BaseResponse<TradeSearchHastag>) {
        val buyNowRequest = Fragment_BidSent.buyNowRequest(pData.data?.post_id.toString())
        val observable = ApiUtils.getTradeService().buyNow(buyNowRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                btn_buy_bid.isEnabled = false
                progress_bid_action.visibility = View.VISIBLE
            }
            .doOnNext {
                btn_buy_bid.isEnabled = true
                progress_bid_action.visibility = View.GONE
            }
            .doOnError {
                btn_buy_bid.isEnabled = true
                progress_bid_action.visibility = View.GONE
            }
        addDisposable( subscribeWithResponse(observable){
            when (it.errCode) {
                200 -> {
                    searchHashtag(searchQuery)

                }
                else -> {
                    baseActivity.showSnackbar(it.errMsg, 3000)
                }
            }
        })
    }

    // Three constants: post, interaction and earning.
    enum class TradeMetric {
        post,
        interaction,
        earning
    }

}
