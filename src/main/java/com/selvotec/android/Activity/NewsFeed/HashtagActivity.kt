/*
 * Shows a hashtag's keyword page. It reads the hashtag name from the launching intent, fetches the
 * keyword's details, and binds owner info, counters, prices and trade controls. A
 * HashtagPostsFragment below lists the posts. Each trade action (place bid, set ask, accept bid,
 * buy now) uses the KeywordDetailsModel reply captured at the last bind and calls the trade
 * service. On success it calls decorRoot again, so the whole screen is re-fetched and rebound.
 * Requests run on the IO scheduler and deliver their replies on the main thread.
 */
package com.selvotec.android.Activity.NewsFeed

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.General.BuyNowAnalyticsActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Fragment.Feed.HashtagPostsFragment
import com.selvotec.android.Fragment.Trade.Fragment_BidSent
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.BidEditAskRequest
import com.selvotec.android.Model.BidReceivedModel
import com.selvotec.android.Model.EditAskModel
import com.selvotec.android.Model.KeywordDetailsModel
import com.selvotec.android.Model.PlaceBidRequest
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.PriceConversion
import com.selvotec.android.utils.SearchObservables
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.linkifyMentions
import com.selvotec.android.utils.subscribeWithResponse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_hashtag_trade.*
import kotlinx.android.synthetic.main.dialog_success.view.*
import kotlinx.android.synthetic.main.template_fees_calculate.view.*

class HashtagActivity : BaseActivity() {
    // Read from the "hastagName" intent extra in decorRoot. showOverlayNow and bindKeywordDetails
    // use it for titles and for the posts fragment, so decorRoot has to run first.
    private var hashtagName: String? = null
    private val initialStateCode = 1
    private val defaultStateCode = 2
    // Created and attached in showOverlayNow. bindKeywordDetails passes it the keyword id and
    // owner id once the details arrive.
    private lateinit var hastagPostsFragment: HashtagPostsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hashtag_trade)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_hashtag)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // decorRoot comes before showOverlayNow because it fills hashtagName, which the toolbar
        // title and the fragment need. Its reply is delivered through the main-thread scheduler
        // after onCreate returns, so the lateinit fragment set in showOverlayNow already exists
        // when bindKeywordDetails runs.
        decorRoot()
        showOverlayNow()

        // Refreshes the converted-price label for each emission from the bid field. A null
        // emission is converted as an empty string.
        addDisposable(SearchObservables.observeEditText(edt_place_bid).subscribe(Consumer {
            lbl_usd_convert.text = PriceConversion.convert(this, it ?: "")
        }))
    }



    //region PostOwner

    private fun openPostOwner(postId: String) {
        // Only wires the click. It is called from the sold branch of bindKeywordDetails, so the
        // avatar opens PostOwnerActivity only for sold keywords, always with the "keyword" flag
        // set to true.
        imgUser.setOnClickListener {
            val intent = Intent(this, PostOwnerActivity::class.java)
            intent.putExtra("post_id", postId)
            intent.putExtra("keyword", true)
            startActivity(intent)
        }
    }

    private fun decorRoot() {
        hashtagName = intent.getStringExtra("hastagName")
        // Runs on load and again after each successful trade action to re-fetch and rebind the
        // screen. hashtagName is re-read from the intent each time.
        ApiUtils.getAPIService().getKeywordDetails(hashtagName)

                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWithResponse {
                    bindKeywordDetails(it)
                }
    }

    fun loadProfileImage(imageUrl: String) {
        // Clearing first cancels any earlier load into imgUser, which matters because every rebind
        // reloads the same view. Using the application context ties the request to the app instead
        // of this activity's lifecycle.
        Glide.with(applicationContext).clear(imgUser)
        Glide.with(applicationContext)
                .load(Uri.parse(imageUrl))
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_img))
                .into(imgUser)

    }

    // region BidStuff

    enum class BidAction {
        /**
         * Selects the confirmation text and the call made by showActionConfirmation. AcceptBid
         * calls acceptBid with the highest bidder's id, and BuyBid calls buyNow.
         */
        AcceptBid,
        BuyBid
    }


    // Wires the four trade buttons and chooses which are shown by comparing owner_id with the
    // stored "user_id". The owner always gets Set/Edit Ask and gets Accept Bid only when
    // highest_bid > 0. Other users always get Place/Edit Bid, see their own bid only when
    // bid_amount > 0, and get Buy only when an ask price is set. The listeners capture this
    // response, so they act on its values until the next rebind replaces them.
    private fun setupBidButtons(response: BaseResponse<KeywordDetailsModel>) {
        btn_placebid.setOnClickListener {
            // Place Bid and Set Ask share one input field and both trim and validate it first. An
            // empty field shows a toast, while text that fails the amount pattern is ignored
            // without a message.
            val text = edt_place_bid.text.toString().trim()
            if (validateBidAmount(text)) {
                showBidFeesDialog(response, text)
            }
        }
        btn_Set_Ask.setOnClickListener {

            val text = edt_place_bid.text.toString().trim()
            if (validateBidAmount(text)) {
                editAsk(response, text)
            }
        }
        btn_buy_bid.setOnClickListener {
            showActionConfirmation(response, BidAction.BuyBid, getString(R.string.buyConfirm))
        }
        btn_accept_bid.setOnClickListener {
            showActionConfirmation(response, BidAction.AcceptBid, getString(R.string.acceptconfirm))
        }

        if (response.data?.owner_id == (AppPreferences.getEncryptedString(this, "user_id"))) {
            btn_buy_bid.visibility = View.GONE
            btn_placebid.visibility = View.GONE
            btn_accept_bid.visibility = View.GONE
            viewsepe.visibility = View.GONE
            text_my_bid.visibility = View.GONE
            btn_Set_Ask.visibility = View.VISIBLE

            // response.data is non-null here only because owner_id matched a stored user id. A null data
            // with a null stored id would also match and throw.
            if (response.data!!.highest_bid > 0.0) {
                btn_accept_bid.visibility = View.VISIBLE
                btn_Set_Ask.visibility = View.VISIBLE
            }

            // The wording depends on whether an ask exists. For example, an ask of 0.0 gives "Set
            // Ask" and 12.5 gives "Edit Ask".
            if (response.data!!.post_data_ask_price > 0.0) {
                btn_Set_Ask.text = "Edit Ask"
                lbl_enter_bid_amt.text = "Edit your Ask price in " + getString(R.string.itd)

            } else {
                btn_Set_Ask.text = "Set Ask"
                lbl_enter_bid_amt.text = "Make an offer in " + getString(R.string.itd)

            }

        } else {
            btn_accept_bid.visibility = View.GONE
            btn_Set_Ask.visibility = View.GONE
            btn_buy_bid.visibility = View.GONE
            viewsepe.visibility = View.GONE
            text_my_bid.visibility = View.GONE
            btn_placebid.visibility = View.VISIBLE

            // In this branch response.data!! throws when the response carried no data.
            if (response.data!!.bid_amount > 0.0) {
                btn_placebid.visibility = View.VISIBLE
                viewsepe.visibility = View.VISIBLE
                text_my_bid.visibility = View.VISIBLE
                text_my_bid.text = "My Bid:\n" + response.data!!.bid_amount.formatNumberTwoToFourDecimals() + " " + getString(R.string.itd)
                btn_placebid.text = "Edit Bid"
                lbl_enter_bid_amt.text = "Edit your Bid amount in " + getString(R.string.itd)
            } else {
                viewsepe.visibility = View.GONE
                text_my_bid.visibility = View.GONE
                lbl_enter_bid_amt.text = "Enter your Bid amount in " + getString(R.string.itd)
                btn_placebid.text = "Place Bid"
            }

            // Buying outright needs an ask price from the owner. A value of 0.0 counts as no ask
            // and hides Buy.
            if (response.data!!.post_data_ask_price > 0.0) {
                btn_buy_bid.visibility = View.VISIBLE
            } else {
                btn_buy_bid.visibility = View.GONE
            }
        }

    }



    // Handles the details reply. On 200 it binds the whole screen, and on 404 it puts the error
    // text in the handle field and also shows a snackbar. Any other code only shows the snackbar.
    // The fragment and image URL fall back to empty strings when their fields are missing.
    private fun bindKeywordDetails(response: BaseResponse<KeywordDetailsModel>) {
        if (response.errCode == 200) {
            // data may be null even with 200. Those fields pass through as null, but the later
            // response.data!! inside setupBidButtons would throw.
            hastagPostsFragment.updateKeyword(response.data?.keyword_id ?: "", response.data?.owner_id ?: "")
            loadProfileImage(response.data?.post_image ?: "")
            val keyword = response.data?.keyword
            val postID = response.data?.post_id
            // is_sold == 1 selects the owner layout with an expandable trade panel. Any other
            // value, or missing data, shows a BUY NOW entry that opens BuyNowAnalyticsActivity.
            if (response.data != null && response.data!!.is_sold == 1) {
                txtUserName.text = "@" + response.data?.owner_account_handle
                txtUserName.setOnClickListener {
                    startActivity(PublicProfileActivity.newIntent(this, response.data?.owner_id
                            ?: ""))
                }
                imgKeywordIcon.text = "OWNER"
                text_trade_now.text = "TRADE NOW"
                text_trade_now.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.new_add, 0)

                openPostOwner(response.data!!.post_id.toString())
                constraint_open_trade.setOnClickListener {
                    expandLayoutTrade.toggle()
                    // The icon is chosen after toggling. If toggle animates and updates
                    // isExpanded later, a just-expanded panel shows the plus icon and a collapsed
                    // one shows the minus icon.
                    if (expandLayoutTrade.isExpanded) {
                        text_trade_now.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.new_add, 0)
                    } else {
                        text_trade_now.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_minus, 0)
                    }
                }
            } else {
                imgKeywordIcon.text = "NOT SOLD"
                text_trade_now.text = "BUY NOW"
                text_trade_now.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                // keyword and postID are taken from this reply before the branch. Either may be
                // null, in which case it is passed on as a null extra.
                constraint_open_trade.setOnClickListener {
                    val intent = Intent(this, BuyNowAnalyticsActivity::class.java)
                    intent.putExtra("keyword", keyword)
                    intent.putExtra("post_id", postID)
                    startActivity(intent)
                }
            }

            // String.format with %s and string concatenation both render a missing value as
            // "null". For example, a reply without data shows "Ask Price : null" followed by the
            // currency string.
            txtNoOfPosts.text = String.format("%s", response.data?.post_count)
            tvTitle.text = "#" + hashtagName
            txtNoOfTraded.text = response.data?.interaction
            txtNoOfFollower.text = String.format("%s", response.data?.followers)
            text_trade_earning.text = "Ask Price : " + response.data?.post_data_ask_price + " " + getString(R.string.itd)
            text_ask_price.text = "Ask Price:\n" + response.data?.post_data_ask_price + " " + getString(R.string.itd)
            text_current_bid.text = "Current Bid:\n" + response.data?.highest_bid + " " + getString(R.string.itd)

            // Runs on every successful bind, so the button listeners always hold the latest reply.
            setupBidButtons(response)

            // The first argument is always false here. keyword_id.toString() yields "null" when
            // the id is missing.
            btnFollowUnFollow.setFollowState(false, response.data?.follow_status, response.data?.keyword_id.toString())
        } else if (response.errCode == 404) {
            txtUserHandle.text = response.errMsg
            // the visibility is read, but the value is not used
            btnFollowUnFollow.visibility

            showIndefiniteSnackbar(response.errMsg)

        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }



    private fun showOverlayNow() {

        // Runs in onCreate after decorRoot has read hashtagName. A missing extra gives a title of
        // "#null", while the fragment gets an empty name.
        if (intent != null) {
            collapsing_toolbar.title = "#" + hashtagName
            collapsing_toolbar.setExpandedTitleColor(ContextCompat.getColor(this, R.color.transparent))
            collapsing_toolbar.setCollapsedTitleTextColor(Color.rgb(0, 0, 0))
            hastagPostsFragment = HashtagPostsFragment.newInstance(hashtagName ?: "")

            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            // replace swaps the posts list into the container. commit schedules the transaction
            // instead of running it immediately.
            transaction.replace(R.id.frameLayoutHashtagContainer, hastagPostsFragment).commit()
        }
    }
    private fun showBidFeesDialog(response: BaseResponse<KeywordDetailsModel>, bidAmount: String) {
        // The stored "fee" preference is a percentage added on top of the bid. For example, a bid
        // of "100" with a fee of "1" gives 100 * 1 / 100 + 100 = 101.0.
        val fees = AppPreferences.getEncryptedString(this, "fee").toDouble()
        val feecons = (bidAmount.toDouble() * fees / 100 + bidAmount.toDouble())

        PriceConversion.convert(this, feecons.toString())

        // The CONFIRM callback is registered inside the initializer, so placeBid can only run once
        // the custom view has been set up.
        val d = CommonDialogFragment.newInstance("CONFIRM", "CANCEL", R.layout.template_fees_calculate)

        d.setCustomViewInitializer { customView ->
            if (customView != null) {
                customView.lbl_conversion.text = "*1% Fees will be Charged for this Trade".trimMargin()
                // A positive bid_amount means this user already has a bid, so the text talks about
                // changing it. Otherwise the text names the owner's handle and goes through
                // linkifyMentions.
                if (response.data!!.bid_amount > 0.0) {
                    customView.tvDescription.text = "Are you sure you want to change your bid to " + bidAmount.toDouble().formatNumberTwoToFourDecimals() + " " + getString(R.string.itd)
                } else {
                    customView.tvDescription.text = linkifyMentions("Are you sure you want to bid " + bidAmount.toDouble().formatNumberTwoToFourDecimals() + " " + getString(R.string.itd) + " on @" + response.data?.owner_account_handle + "'s Post", this)
                }

                d.setPositiveCallback {
                    d.dismiss()
                    placeBid(response, bidAmount)
                }
            }
        }

        d.show(supportFragmentManager, "confirm")
    }

    // Shown after a 201 from placeBid. It displays the amount the server reports as placed, not
    // the typed text.
    private fun showBidSuccessDialog(placedBid: Double) {
        val d = CommonDialogFragment.newInstance("OK", null, R.layout.dialog_success)

        d.setPositiveCallback {
            d.dismiss()
        }
        d.setCustomViewInitializer { customView ->
            if (customView != null) {
                customView.txt_success_message.text = "You have successfully placed bid for " + placedBid.formatNumberTwoToFourDecimals() + " " + getString(R.string.itd)
                d.setPositiveCallback {
                    d.dismiss()
                }
            }
        }

        d.show(supportFragmentManager, "success")
    }

    // Sends the post id and the typed amount unchanged. The button stays disabled and the progress
    // bar visible from subscription until a reply or error arrives, so it cannot be clicked again
    // in the meantime.
    private fun placeBid(response: BaseResponse<KeywordDetailsModel>, bidAmount: String) {
        val request = PlaceBidRequest(response.data?.post_id.toString(), bidAmount)
        addDisposable(ApiUtils.getTradeService().placeBid(request).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
            btn_placebid.isEnabled = false
            progress_bid_action.visibility = View.VISIBLE
        }.doAfterNext {
            btn_placebid.isEnabled = true
            progress_bid_action.visibility = View.GONE
        }.doOnError {
            btn_placebid.isEnabled = true
            progress_bid_action.visibility = View.GONE
        }
                .subscribeWithResponse {
                    when (it.errCode) {
                        201 -> {
                            // Only 201 clears the field. On any other code the typed amount stays
                            // in place.
                            edt_place_bid.setText("")
                            // The local copy is updated as well, even though decorRoot below
                            // re-fetches and rebinds the screen. This keeps response consistent for any
                            // dialog opened before that reply arrives.
                            response.data?.highest_bid = it.data!!.highest_bid.toDouble()
                            response.data?.bid_amount = it.data!!.placed_bid
                            showBidSuccessDialog(it.data!!.placed_bid)

                            decorRoot()
                        }
                        // 403 and every other code are handled the same way, by showing the server
                        // message.
                        403 -> {
                            showIndefiniteSnackbar(it.errMsg)
                        }
                        else -> {
                            showIndefiniteSnackbar(it.errMsg)
                        }
                    }

                })

    }

    // Follows the same pattern as placeBid but for the owner's ask price. Unlike placeBid, the
    // input is cleared for every reply, successful or not, before handleEditAskResponse runs.
    private fun editAsk(response: BaseResponse<KeywordDetailsModel>, askPrice: String) {
        val request = BidEditAskRequest(response.data?.post_id.toString(), askPrice)
        addDisposable(ApiUtils.getTradeService().updateAskPrice(request).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
            btn_Set_Ask.isEnabled = false
            progress_bid_action.visibility = View.VISIBLE
        }.doAfterNext {
            btn_Set_Ask.isEnabled = true
            progress_bid_action.visibility = View.GONE
        }.doOnError {
            btn_Set_Ask.isEnabled = true
            progress_bid_action.visibility = View.GONE
        }
                .subscribeWithResponse { it ->
                    edt_place_bid.text.clear()
                    handleEditAskResponse(it, response)


                })

    }

    // On 201 it stores the new ask locally and re-fetches. Every other code, including 200, only
    // shows the server message.
    private fun handleEditAskResponse(it: BaseResponse<EditAskModel>, response: BaseResponse<KeywordDetailsModel>) {
        when (it.errCode) {
            201 -> {

                response.data?.post_data_ask_price = it.data!!.ask_price.toDouble()
                decorRoot()

            }
            else -> {
                showIndefiniteSnackbar(it.errMsg)


            }
        }
    }

    // Nothing runs unless OK is pressed, and Cancel only dismisses. The description is built from
    // action and the prices in the reply captured at the last bind.
    private fun showActionConfirmation(response: BaseResponse<KeywordDetailsModel>, action: BidAction, message: String) {
        val d = CommonDialogFragment.newInstance("OK", "Cancel", R.layout.template_fees_calculate)
        d.setCustomViewInitializer { customView ->
            if (customView != null) {
                customView.lbl_conversion.text = "*1% Fees will be Charged for this Trade".trimMargin()
                customView.tvDescription.text = when (action) {
                    BidAction.BuyBid -> linkifyMentions("Are you sure you want to buy @" + response.data?.owner_account_handle + "'s Post for " + response.data?.post_data_ask_price.formatNumberTwoToFourDecimals() + " " + getString(R.string.itd) + ".", this)
                    BidAction.AcceptBid -> "Are you sure you want to Accept bid of " + response.data?.highest_bid.formatNumberTwoToFourDecimals() + " " + getString(R.string.itd)
                }
                d.setPositiveCallback {
                    d.dismiss()

                    when (action) {
                        BidAction.BuyBid -> {
                            buyNow(response)
                        }
                        BidAction.AcceptBid -> {
                            // The buyer id is highestbid_userid from the reply captured at the
                            // last bind.
                            acceptBid(response, response.data!!.highestbid_userid)
                        }

                    }
                }
                d.setNegativeCallback {
                    d.dismiss()

                }
            }
        }
        d.show(supportFragmentManager, "acceptbid")
    }

    // Unlike the other actions, no button is disabled here; only the progress bar is shown. Both
    // 200 and 201 count as success and trigger a re-fetch, and 404 is dropped without any message.
    private fun acceptBid(response: BaseResponse<KeywordDetailsModel>, buyerId: String) {
        val request = BidReceivedModel.BidAcceptRequest(response.data?.post_id.toString(), buyerId)
        addDisposable(ApiUtils.getTradeService().acceptBid(request).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
            progress_bid_action.visibility = View.VISIBLE
        }.doAfterNext {
            progress_bid_action.visibility = View.GONE
        }.doOnError {
            progress_bid_action.visibility = View.GONE
        }
                .subscribeWithResponse {
                    when {
                        it.errCode == 201 || it.errCode == 200 -> {
                            decorRoot()
                            showSnackbar(it.errMsg, 1000)
                        }
                        it.errCode == 404 -> {
                        }
                        else -> showSnackbar(it.errMsg, 1000)
                    }
                })

    }

    /**
     * Sends a buy-now request for the post.
     */
    private fun buyNow(response: BaseResponse<KeywordDetailsModel>) {
        // The request carries only the post id, and a missing id becomes the string "null".
        val request = Fragment_BidSent.buyNowRequest(response.data?.post_id.toString())
        addDisposable(ApiUtils.getTradeService().buyNow(request).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
            btn_buy_bid.isEnabled = false
            progress_bid_action.visibility = View.VISIBLE
        }.doAfterNext {
            btn_buy_bid.isEnabled = true
            progress_bid_action.visibility = View.GONE
        }.doOnError {
            btn_buy_bid.isEnabled = true
            progress_bid_action.visibility = View.GONE
        }.subscribeWithResponse {
            handleActionResponse(it)
        })

    }

    // Both branches show the server message. Only 200 or 201 also trigger a re-fetch through
    // decorRoot.
    private fun handleActionResponse(it: BaseResponse<*>) {
        when {
            it.errCode == 200 || it.errCode == 201 -> {
                showSnackbar(it.errMsg, 3000)
                decorRoot()
            }
            else -> {
                showSnackbar(it.errMsg, 3000)
            }
        }
    }

    private fun validateBidAmount(text: String?): Boolean {
        return when {
            text.isNullOrEmpty() -> {
                Toast.makeText(this, R.string.error_field_mandatory, Toast.LENGTH_SHORT).show()
                false
            }
            else -> {
                val amountPattern = "(^\\d*\\.?\\d*[0-9]+\\d*$)|(^[0-9]+\\d*\\.\\d*$)"
                return text.matches(amountPattern.toRegex())
            }
        }
    }

}
