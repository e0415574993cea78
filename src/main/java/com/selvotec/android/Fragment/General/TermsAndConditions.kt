/*
 * Shows a web page inside a WebView, loading the address from the "webUrl" intent extra with
 * authorization and device headers attached. setupWebView turns on scripting and DOM storage and
 * sends the first request. It then installs a client that blocks link navigation and hides the
 * page behind a progress indicator until it has loaded. The chrome client grants page permission
 * requests and opens the system file picker. The page's upload callback waits in one of two fields
 * until onActivityResult delivers the picked file and clears it. The back key steps back through
 * the WebView's history before falling through to the activity.
 */
package com.selvotec.android.Fragment.General

import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import kotlinx.android.synthetic.main.activity_terms_and_conditions.*

class TermsAndConditions : BaseActivity() {
    // These are the pending upload callbacks. The single-Uri one pairs with request code 1 on
    // releases before Lollipop, and the array one pairs with request code 100 on Lollipop and
    // later. onActivityResult clears each one after answering it, so the same callback is not
    // answered again.
    private var filePathCallbackLegacy: ValueCallback<Uri>? = null
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_terms_and_conditions)
        var webUrl = ""
        // Without an intent nothing is loaded, and a missing extra falls back to an empty address.
        if (intent != null) {
            webUrl = intent.getStringExtra("webUrl") ?: ""
            setupWebView(webUrl)
        }
    }


    private fun setupWebView(webUrl: String) {
        setupToolbar()
        title = ""
        toolbar.setNavigationOnClickListener { onBackPressed() }
        webviewterms.isVerticalScrollBarEnabled = false
        webviewterms.isHorizontalScrollBarEnabled = false
        webviewterms.settings.javaScriptEnabled = true
        webviewterms.settings.javaScriptCanOpenWindowsAutomatically = true
        webviewterms.settings.domStorageEnabled = true

        val mac = AppUtils.getAndroidId(this)

        // x-request-id joins the Android ID and the current time in milliseconds, so an ID of
        // "abc" at 12345 ms gives "abc12345". The Android ID is also sent on its own as
        // x-mac-token.
        val header = HashMap<String, String>()
        val authToken = AppPreferences.getEncryptedString(this, "x-auth-token")
        header["Authorization"] = authToken
        header["x-mac-token"] = mac
        header["x-request-id"] = mac + System.currentTimeMillis()

        webviewterms.loadUrl(webUrl, header)

        webviewterms.webViewClient = TermsWebViewClient()
        webviewterms.webChromeClient = TermsWebChromeClient()

        webviewterms.isFocusableInTouchMode = true
        webviewterms.requestFocus()
        // While the WebView has history, Back goes to the previous page and is consumed; otherwise
        // false lets the activity handle it.
        webviewterms.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (webviewterms.canGoBack()) {
                    webviewterms.goBack()
                    return@setOnKeyListener true
                }
            }
            false
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // On Lollipop and later, parseResult turns the picker result into a Uri array, or null
        // when the picker did not return RESULT_OK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100) {

                filePathCallback ?: return

                val results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                filePathCallback?.onReceiveValue(results)
                filePathCallback = null
            }
        } else {
            // A file is passed on only when the picker returned RESULT_OK with data; otherwise the
            // page is answered with null. Any other request code shows a failure snackbar.
            if (requestCode == 1) {

                filePathCallbackLegacy ?: return

                var result: Uri? = null

                if (data != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        result = data.data
                    }
                }

                filePathCallbackLegacy?.onReceiveValue(result)
                filePathCallbackLegacy = null

            } else {
                showIndefiniteSnackbar("Failed to Upload Image")
            }
        }
    }


    // Grants every resource the page asked for, without prompting, on the UI thread; a null
    // request is ignored.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun grantPermissionRequest(request: PermissionRequest?) {
        runOnUiThread(GrantPermissionRunnable(request))
    }

    internal class GrantPermissionRunnable(private val request: PermissionRequest?) :
        Runnable {
        override fun run() {
            request?.grant(request.resources)
        }
    }


    private fun animateIn(webview: WebView?) {
        val animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left)
        webview?.startAnimation(animation)
    }


    private inner class TermsWebViewClient : WebViewClient() {

        // Link navigation inside the page is ignored
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return true
        }

        /**
         * The page stays hidden while it loads; onPageFinished slides it in, shows it, hides the
         * progress and uses the page title as the activity title.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            view?.visibility = View.GONE
            showProgress()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            animateIn(view)
            view?.visibility = View.VISIBLE
            hideProgress2()
            title = view?.title
            super.onPageFinished(view, url)
        }
    }


    private inner class TermsWebChromeClient : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest?) {
            grantPermissionRequest(request)
        }

        /**
         * Both openFileChooser variants store the single-Uri callback and open a chooser for any
         * content type under request code 1, which onActivityResult answers.
         */
        override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
            filePathCallbackLegacy = uploadMsg
            val intent1 = Intent(Intent.ACTION_GET_CONTENT)
            intent1.addCategory(Intent.CATEGORY_OPENABLE)
            intent1.type = "*/*"
            startActivityForResult(Intent.createChooser(intent1, "File Chooser"), 1)
        }


        fun openFileChooser(uploadMsg: ValueCallback<*>, acceptType: String) {
            this@TermsAndConditions.filePathCallbackLegacy = uploadMsg as ValueCallback<Uri>
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "*/*"
            startActivityForResult(Intent.createChooser(i, "File Browser"), 1)
        }


        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean {
            // Any earlier callback is answered with null before the new one is stored, so an old
            // chooser request does not stay open. If no activity can handle the picker intent, the
            // callback is dropped and false is returned.
            this@TermsAndConditions.filePathCallback?.onReceiveValue(null)
            this@TermsAndConditions.filePathCallback = null
            this@TermsAndConditions.filePathCallback = filePathCallback
            val intent1 = fileChooserParams!!.createIntent()
            return try {
                startActivityForResult(intent1, 100)
                true
            } catch (e: ActivityNotFoundException) {
                this@TermsAndConditions.filePathCallback = null
                showIndefiniteSnackbar("Cannot Open File Chooser")
                false
            }
        }
    }

    companion object


}
