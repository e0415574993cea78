/*
 * Presents the buy and sell landing screen for the exchange. It loads a rate page into a WebView
 * with authorization and device headers, and fetches landing figures from the exchange service:
 * rates, volume, high, low, buy and sell prices, plus per-currency balances. It then writes these
 * into text views. Taps open ExchangeActivity with a TAB_POSITION index, or TradeITDActivity with
 * a boolean "flag". Pull-to-refresh reruns both the WebView load and the landing request.
 */
package com.selvotec.android.Activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selvotec.android.Activity.Exchange.ExchangeActivity
import com.selvotec.android.Constants.Constants
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.formatNumberDefault
import com.selvotec.android.utils.subscribeWithResponse
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_exchange_landing.*

class ExchangeLandingActivity : BaseActivity() {

    // These are tab indices passed as TAB_POSITION: 0 selects the sell tab and 1 selects the buy
    // tab.
    private var sellTab = 0
    private val buyTab = 1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exchange_landing)
        setupToolbar()
        title = "BUY & SELL Internet Dollar"
        bindClickListeners()
        showOverlayNow()
        getDecorRoot()
        // The ITD row sends flag true and the USD row sends flag false; TradeITDActivity decides
        // what the flag means.
        ll_itd_credits.setOnClickListener {
            startActivity(Intent(this, TradeITDActivity::class.java).putExtra("flag", true))
        }
        ll_usd_credits.setOnClickListener {
            startActivity(Intent(this, TradeITDActivity::class.java).putExtra("flag", false))
        }

        txt_transfer_fund_tip.setOnClickListener {
            // A new tooltip is built on every tap, anchored above the tip text.
            SimpleTooltip.Builder(this)
                    .anchorView(txt_transfer_fund_tip)
                    .text(resources.getString(R.string.exctooltip)).gravity(Gravity.TOP)
                    .contentView(R.layout.tooltip)
                    .animated(true)
                    .build().show()
        }

        // Refreshing reloads both sources, and the swipe spinner is cleared once the landing
        // request subscribes.
        swp_exchange_landing.setOnRefreshListener {
            showOverlayNow()
            getDecorRoot()
        }
    }

    private fun showOverlayNow() {
        webView?.setVerticalScrollBarEnabled(false)
        webView?.setHorizontalScrollBarEnabled(false)
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.useWideViewPort = true

        webView?.settings?.domStorageEnabled = true

        // The device id serves as the mac token and as the prefix of the request id. For example,
        // id "d1" at 5000 ms gives request id "d15000".
        val android_id: String = Constants.deviceId(this)
        val extraHeaders: MutableMap<String, String> = HashMap()
        // The token is read from encrypted preferences. These headers travel only with this
        // loadUrl request.
        extraHeaders["Authorization"] = AppPreferences.getEncryptedString(this, Constants.X_AUTH_TOKEN)
        extraHeaders["x-mac-token"] = android_id
        extraHeaders["x-request-id"] = android_id + System.currentTimeMillis()

        // This reports the current connectivity to the page, so its script sees the matching
        // navigator.onLine value.
        webView?.setNetworkAvailable(Constants.isNetworkConnected(this))

        webView?.loadUrl("https://www.exchange.example/exchange/rate", extraHeaders)
        webView?.isFocusableInTouchMode = true
        webView?.requestFocus()
        webView?.visibility = View.VISIBLE
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true

        // A load error hides the WebView and the progress indicator. HTTP errors only fall through
        // to the default handling, so the view stays visible.
        webView?.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                view?.visibility = View.GONE
                hideProgress()
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
            }

        }
    }


    private fun bindClickListeners() {
        linearBuy.setOnClickListener { launchExchangeTab(buyTab) }
        linearSell.setOnClickListener { launchExchangeTab(sellTab) }
        // Go-to-market opens the same sell tab as the sell row.
        btnGoMarket.setOnClickListener { launchExchangeTab(sellTab) }
    }

    private fun launchExchangeTab(tabPosition: Int) {
        startActivity(Intent(this, ExchangeActivity::class.java).putExtra("TAB_POSITION", tabPosition))
    }

    fun getDecorRoot() {
        // The subscription is handed to addDisposable rather than kept here.
        addDisposable(ApiUtils.getExchangeService().getExchangeLanding()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showProgress()
                    // The pull-to-refresh spinner stops as soon as the request starts, and
                    // showProgress takes over as the loading indicator.
                    swp_exchange_landing.isRefreshing = false
                }.doAfterSuccess {
                    hideProgress()
                }.doOnError {
                    hideProgress()
                }.subscribeWithResponse {
                    // Code 200 fills every field and 400 shows the message in an indefinite
                    // snackbar; any other code leaves the views unchanged.
                    if (it.errCode == 200) {
                        // Each value may be null because data is nullable, so formatNumberDefault
                        // is called on a nullable receiver. Price fields get the dollar suffix,
                        // while volume gets the itd suffix.
                        txt_last_traded_price.text = "${it.data?.rate.formatNumberDefault()} ${resources.getString(R.string.dollar)}"
                        txt_volume.text = "${it.data?.volume.formatNumberDefault()} ${resources.getString(R.string.itd)}"
                        txt_high.text = "${it.data?.high.formatNumberDefault()} ${resources.getString(R.string.dollar)}"
                        txt_low.text = "${it.data?.low.formatNumberDefault()} ${resources.getString(R.string.dollar)}"
                        txt_buy.text = "${it.data?.buy_price.formatNumberDefault()} ${resources.getString(R.string.dollar)}"
                        txt_sell.text = "${it.data?.sell_price.formatNumberDefault()} ${resources.getString(R.string.dollar)}"
                        // Balances get no suffix, and each currency is split into its selvotec and
                        // exchange amounts.
                        txt_usd_selvotec.text = it.data?.balance?.USDC?.selvotec.formatNumberDefault()
                        txt_usd_exchange.text = it.data?.balance?.USDC?.exchange.formatNumberDefault()
                        txt_itd_selvotec.text = it.data?.balance?.ITD?.selvotec.formatNumberDefault()
                        txt_itd_exchange.text = it.data?.balance?.ITD?.exchange.formatNumberDefault()
                    } else if (it.errCode == 400) {
                        hideProgress()
                        showIndefiniteSnackbar(it.errMsg)
                    }
                })
    }

}
