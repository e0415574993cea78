/*
 * Lets the user view and change an automatic ask price kept in encrypted app preferences. On
 * creation the decorRoot getter fills the input from the stored value. The save button parses the
 * input and sends it through the account service, and showAskPriceResult stores the new value only
 * after a success code. While the screen is started, it listens on the default EventBus for
 * PreferenceSettingModel events and refills the field from storage each time.
 */
package com.selvotec.android.Activity.Account

import com.selvotec.android.ViewIds.Id
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.PreferenceSettingModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AskPriceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_price)
        setupToolbar()
        title = "Ask Price"
        findViewById<ProgressBar>(Id.pbSetAskPrice)!!.indeterminateDrawable.setColorFilter(
            Color.WHITE,
            PorterDuff.Mode.SRC_IN
        )
        // Reading this Unit property runs its getter, which fills the input field; the value
        // itself is discarded.
        decorRoot
        findViewById<Button>(Id.btnSaveAskPrice)!!.setOnClickListener { showOverlayNow() }
    }

    // Shows the saved auto ask price, or an empty field when it is zero.
    private val decorRoot: Unit
        private get() {
            val btn = findViewById<EditText>(Id.etAskPrice)!!
            // A stored value that is not a number also parses to null, falls back to 0f and is
            // shown as empty.
            var price = AppPreferences.getEncryptedString(this, "preference_auto_ask_price")
            // A stored "0" or "0.0", or no stored value, is shown as an empty field.
            price = if ((price.toFloatOrNull() ?: 0f) == 0f) "" else price
            btn.setText(price.toString())
        }

    private fun showOverlayNow() {
        val btn = findViewById<EditText>(Id.etAskPrice)
        // Input that does not parse as a Double, such as an empty field or "1,5", stops here with
        // a snackbar and sends no request.
        val price = btn!!.text.toString().toDoubleOrNull()
        if (price == null) {
            showIndefiniteSnackbar("Invalid amount.")
            return
        }
        sendAskPrice(price)
    }

    private fun sendAskPrice(price: Double) {
        val result =
            ApiUtils.getAccountService().setAskPriceSetting(price).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The save button is hidden while the request runs, so it cannot be pressed
                    // again; the success and error paths below both restore it and hide the
                    // loading row.
                    findViewById<LinearLayout>(Id.llLoadingLogin)!!.visibility = View.VISIBLE
                    findViewById<Button>(Id.btnSaveAskPrice)!!.visibility = View.INVISIBLE
                }
                .doOnSuccess {
                    findViewById<LinearLayout>(Id.llLoadingLogin)!!.visibility = View.INVISIBLE
                    findViewById<Button>(Id.btnSaveAskPrice)!!.visibility = View.VISIBLE
                }.doOnError {
                    findViewById<LinearLayout>(Id.llLoadingLogin)!!.visibility = View.INVISIBLE
                    findViewById<Button>(Id.btnSaveAskPrice)!!.visibility = View.VISIBLE
                }
        addDisposable(result.subscribeWithResponse { res: BaseResponse<InfoResponse> -> showAskPriceResult(res, price) })
    }

    private fun showAskPriceResult(response: BaseResponse<InfoResponse>, price: Double) {
        // Both 200 and -1 count as success; on any other code the stored price stays unchanged and
        // the server's error text is shown.
        if (response.errCode == 200 || response.errCode == -1) {
            response.data?.message.let { showIndefiniteSnackbar(it) }
            // The value is stored with Double.toString, so an entry of 12 is saved as "12.0", and
            // the getter later shows it that way.
            AppPreferences.setEncryptedString(
                this,
                "preference_auto_ask_price",
                price.toString()
            )
        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPreferenceChanged(preferenceSettingModel: PreferenceSettingModel?) {
        // This replaces anything the user has typed but not yet saved with the stored value.
        decorRoot
    }
}
