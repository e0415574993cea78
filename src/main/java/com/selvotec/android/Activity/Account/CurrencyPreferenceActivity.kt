/*
 * Lets the user pick a display currency from a list fetched from the server and save that choice.
 * onCreate starts loading the list, and when it arrives setCurrencies puts it in the spinner and
 * selects the entry whose code matches the stored "currency_type". Pressing update evaluates
 * decorRoot, which sends the selected code; on success handleUpdateResponse stores the code and
 * separately fetches a balance to store a conversion rate. The list request and the update request
 * share one spinner, button and progress bar through showLoading and hideProgressBar, and EventBus
 * preference events re-run the selection while the screen is started.
 */
package com.selvotec.android.Activity.Account

import com.selvotec.android.ViewIds.Id
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.annotation.Keep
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

class CurrencyPreferenceActivity : BaseActivity() {
    /**
     * Assigned only in setCurrencies, so it must not be read before the list has loaded.
     */
    lateinit var adapter: ArrayAdapter<CurrencyResponse>
    /**
     * Starts empty, so a preference event that arrives before the list loads finds no match
     * instead of failing.
     */
    private var currencies: List<CurrencyResponse> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_currency)
        setupToolbar()
        title = "Currency preference"
        loadCurrencies()
        // Reading the property runs its getter, which sends the update request.
        findViewById<Button>(Id.btnCurrencyPreferenceUpdate)!!.setOnClickListener { view ->
            decorRoot
        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPreferenceChanged(preferenceSettingModel: PreferenceSettingModel?) {
        selectCurrentCurrency()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    private fun loadCurrencies() {
        val result = ApiUtils.getAccountService().getCurrencyList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showLoading()
                }.doOnError {
                    hideProgressBar()
                }.doOnSuccess{
                    hideProgressBar()
                }
        addDisposable(result.subscribeWithResponse { response ->
            if (response.errCode == 200) {
                val currencies = (response.data ?: emptyList()).toMutableList()
                setCurrencies(currencies)
            } else {
                showIndefiniteSnackbar(response.errMsg)
            }
        })
    }

    // Sends the currency selected in the spinner to the server.
    private val decorRoot: Unit
        private get() {
            val spinner = findViewById<Spinner>(Id.spCurrencyCode)
            // Nothing is sent if the spinner has no selection, for example when the list has not
            // loaded yet or came back empty.
            val currencyResponse = spinner!!.selectedItem as? CurrencyResponse ?: return
            val result = ApiUtils.getAccountService().updateCurrencyType(currencyResponse.code)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        showLoading()
                    }.doOnError {
                        hideProgressBar()
                    }.doOnSuccess {
                        hideProgressBar()
                    }
            addDisposable(result.subscribeWithResponse { response ->
                handleUpdateResponse(
                    response,
                    currencyResponse.code
                )
            })
        }

    private fun hideProgressBar() {
        // Runs on both success and error of either request and undoes what showLoading changed.
        val spinner = findViewById<Spinner>(Id.spCurrencyCode)
        spinner!!.isEnabled = true
        findViewById<Button>(Id.btnCurrencyPreferenceUpdate)!!.visibility = View.VISIBLE
        findViewById<ProgressBar>(Id.pbLoading)!!.visibility = View.INVISIBLE
    }

    private fun showLoading() {
        val spinner = findViewById<Spinner>(Id.spCurrencyCode)
        // Disabling the spinner and hiding the button keeps the user from starting a second
        // request while one is still running.
        spinner!!.isEnabled = false
        findViewById<Button>(Id.btnCurrencyPreferenceUpdate)!!.visibility = View.INVISIBLE
        findViewById<ProgressBar>(Id.pbLoading)!!.visibility = View.VISIBLE
    }

    private fun handleUpdateResponse(response: BaseResponse<InfoResponse>, code: String) {
        if (response.errCode == 200 || response.errCode == -1) {
            // The conversion rate is the one the server's balance reply gives for the chosen currency.
            addDisposable(ApiUtils.getWalletService().checkBalance("ITD")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWithResponse { balance ->
                        balance.data?.let { AppPreferences.setEncryptedString(this, "conversion_rate", it.currency_rate) }
                    })
            // The code is saved at once without waiting for the balance reply, so conversion_rate
            // may be written later, or not at all by this code if that reply carries no data.
            AppPreferences.setEncryptedString(this, "currency_type", code)
            response.data?.let { showIndefiniteSnackbar(it.message) }
        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }

    private fun setCurrencies(currencies: List<CurrencyResponse>) {
        this.currencies = currencies
        // The adapter shows each item as text from CurrencyResponse.toString.
        adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            currencies
        )
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
        val spinner = findViewById<Spinner>(Id.spCurrencyCode)
        spinner!!.adapter = adapter
        selectCurrentCurrency()
    }

    private fun selectCurrentCurrency() {
        val currencyIndex = currencies.indexOfFirst {
            // The stored code is read again for every item compared.
            it.code == AppPreferences.getEncryptedString(this, "currency_type")
        }
        val spinner = findViewById<Spinner>(Id.spCurrencyCode)
        // indexOfFirst gives -1 when no item matches, for example when nothing is stored yet or
        // the stored code is not in the list.
        spinner!!.setSelection(currencyIndex)
    }

    @Keep
    data class CurrencyResponse(val code: String, val country: String) {
        override fun toString(): String = "$code: $country"

    }
}
