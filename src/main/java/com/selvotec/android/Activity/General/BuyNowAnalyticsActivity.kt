/*
 * Shows analytics for one hashtag passed in the launching intent and lets the user buy it.
 * onCreate reads the extras, fetches analytics from the API to fill the header views and ask
 * price, and loads an analytics web page into a WebView with auth headers. The buy button gets its
 * listener only after analytics load successfully; it opens a confirmation dialog whose OK sends a
 * buy-now request, and success opens the hashtag management screen. Tapping the hashtag label
 * opens one of two hashtag screens, chosen by a stored preference. Each Rx call is registered
 * through addDisposable, and progress shows on subscribe and hides on a result or an error.
 */
package com.selvotec.android.Activity.General

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Hashtag.ManageHashtagActivity
import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Activity.NewsFeed.HashtagNonTradeActivity
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Fragment.Trade.Fragment_BidSent
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.linkifyMentions
import com.selvotec.android.utils.subscribeWithResponse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_buy_hash_tag.*

class BuyNowAnalyticsActivity : BaseActivity() {

    // Readable from outside but set only in onCreate; it keeps the raw extra, including any '#',
    // which is how it appears in the confirmation message.
    var keyword: String = ""
        private set
    private var postId: String = ""
    private var hideStatus: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_hash_tag)
        setupToolbar()
        configureActionBar()
        title = "Analytics"
        // Both string extras are required, because !! throws if either is missing.
        keyword = intent.getStringExtra("keyword")!!
        postId = intent.getStringExtra("post_id")!!
        hideStatus = intent.getBooleanExtra("hide_status", false)
        // hide_status defaults to false, so the buy button stays visible unless the caller passes
        // true.
        btnBuyNow.visibility = if (hideStatus) View.GONE else View.VISIBLE

        // The API call strips every '#', but the URL strips only the first one: "#art" gives "art"
        // in both, while "#a#b" gives "ab" for the API and "a#b" in the path.
        loadHashtagAnalytics(keyword.replace("#", ""))
        loadAnalyticsWebView("https://www.socialapp.example/hashtag/analytics/" + keyword.replaceFirst("#", "") + "/mobile")

        tvHashTag.setOnClickListener {
            val hashTagName = tvHashTag.text.toString().trim()
            // The label text comes from the analytics response, and its leading '#' is removed
            // before it is passed as "hastagName".
            val intent = if (AppPreferences.getBoolean2(this, "isHashTag")) {
                Intent(this@BuyNowAnalyticsActivity, HashtagActivity::class.java)
            } else {
                Intent(this@BuyNowAnalyticsActivity, HashtagNonTradeActivity::class.java)
            }
            intent.putExtra("hastagName", hashTagName.removePrefix("#"))
            startActivity(intent)
        }

    }

    private fun showBuyConfirmDialog(askPrice: Double?) {
        val commonDialog = CommonDialogFragment.newInstance(
            positive = "OK",
            negative = "Cancel",
            resView = R.layout.template_fees_calculate
        )
        // The text and both callbacks are set only when the inflated view is non-null, so the
        // buttons do nothing until the dialog has built its view.
        commonDialog.setCustomViewInitializer { view ->
            if (view != null) {
                view.findViewById<TextView>(R.id.lbl_conversion)!!.text =
                    "*1% " + "Fees will be Charged for this Trade"
                view.findViewById<TextView>(R.id.tvDescription)!!.text =
                    linkifyMentions(
                        "Are you sure you want to buy ${keyword} for ${askPrice} ${getString(R.string.itd)}.",
                        this
                    )
                commonDialog.setPositiveCallback {
                    commonDialog.dismiss()
                    showOverlayNow()
                }
                commonDialog.setNegativeCallback {
                    commonDialog.dismiss()
                }

            }
        }
        commonDialog.show(supportFragmentManager, "acceptbid")
    }

    // Sends the buy request for postId, and treats both 200 and 201 as success.
    private fun showOverlayNow() {
        val request = Fragment_BidSent.buyNowRequest(postId)
        addDisposable(
            ApiUtils.getTradeService().buyNow(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnNext { hideProgress2() }
                .doOnError { hideProgress2() }
                .subscribeWithResponse {
                    if (it.errCode == 200 || it.errCode == 201) {
                        startActivity(Intent(this, ManageHashtagActivity::class.java))
                    } else {
                        showSnackbar(it.errMsg, 3000)
                    }
                })

    }

    // Only errCode 200 counts as success here, unlike the buy call, which also accepts 201.
    private fun loadHashtagAnalytics(keyword: String) {
        addDisposable(
            ApiUtils.getApiService().getHashtagAnalytics(keyword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnSuccess { hideProgress2() }
                .doOnError { hideProgress2() }
                .subscribeWithResponse {
                    if (it.errCode == 200) {
                        tvHashTag.text = it.data?.keyword?.keyword
                        tvFollower.text = it.data?.keyword?.let { formatCompactCount(it.followers) }
                        tvTotalInteraction.text =
                            "Total Interaction: " + "${it.data?.keyword?.let { formatCompactCount(it.interaction) }}"
                        val askPrice = it.data?.keyword?.post_data_ask_price
                        tvAskPrice.text = formatNumberTwoToFourDecimals(askPrice)
                        loadPostImage(it.data?.keyword?.post_image)
                        // The listener is attached here so the dialog shows the price from this
                        // response; before a 200 response, the button has no listener from this
                        // class.
                        btnBuyNow.setOnClickListener { showBuyConfirmDialog(askPrice) }
                    } else {
                        showSnackbar(it.errMsg, 3000)
                    }
                })
    }

    fun loadPostImage(uri: String?) {
        // Clearing first cancels any pending load into ivHashTag; a null uri leaves the
        // placeholder showing.
        Glide.with(applicationContext).clear(ivHashTag)
        Glide.with(
            applicationContext
        )
            .load(uri?.let { Uri.parse(it) })
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.default_hashtag)

            )
            .into(ivHashTag)
    }

    private fun loadAnalyticsWebView(websiteUrl: String) {
        wvAnalytics?.setVerticalScrollBarEnabled(false)
        wvAnalytics?.setHorizontalScrollBarEnabled(false)
        wvAnalytics?.settings?.setJavaScriptEnabled(true)
        wvAnalytics?.settings?.setUseWideViewPort(true)
        wvAnalytics?.settings?.setDomStorageEnabled(true)
        val androidId = AppUtils.getAndroidId(this)
        // Headers: the stored encrypted auth token, the device id as x-mac-token, and a request id
        // made by joining the device id and current millis, so id "abc" at millis 42 gives
        // "abc42".
        val kotlin = HashMap<String, String>()
        kotlin.put("Authorization", AppPreferences.getEncryptedString(this, "x-auth-token"))
        kotlin.put("x-mac-token", androidId)
        kotlin.put("x-request-id", "$androidId${System.currentTimeMillis()}")
        wvAnalytics?.isFocusableInTouchMode = true
        wvAnalytics?.visibility = View.VISIBLE
        wvAnalytics?.webViewClient = BuyNowWebViewClient()
        // The headers go only with this first load; pages opened through the client below are
        // loaded without them.
        wvAnalytics?.loadUrl(websiteUrl, kotlin)
    }

    // Keeps every link inside this WebView by loading it there and returning true.
    class BuyNowWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            view?.loadUrl(url)
            return true
        }

        /**
         * This overload can report failures for any resource, not only the main page, so a single
         * failed request hides the whole WebView.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            view?.visibility = View.GONE
        }
    }
}
