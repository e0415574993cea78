/*
 * Shows a dialog for requesting a payment from a handle or wallet address, in ITD or USDC as
 * chosen by the fragment arguments. The handle field can be typed, or filled by
 * ContactListActivity (request code 1000) or SimpleScannerActivity (2000) through
 * onActivityResult. submitRequest validates the fields and passes them to sendRequest, which posts
 * a JSON body through the wallet service and handles the reply on the main thread. currCode is set
 * in onActivityCreated and must exist before any submit, and pending calls are disposed in
 * onDetach.
 */
package com.selvotec.android.Fragment.Wallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.gson.JsonObject
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.QrCodeModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.PriceConversion
import com.selvotec.android.utils.SearchObservables
import com.selvotec.android.utils.fromJson
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_wallet_send.*

class RequestPaymentFragment : DialogFragment() {

    private lateinit var mActivity: Context
    // Holds the request subscription so onDetach can dispose it; it is replaced there once
    // disposed.
    private var disposables = CompositeDisposable()
    private val handleArgKey = "ARG_GET_HANDLE"
    private val currencyArgKey = "ARG_GET_CURRENCYCODE"
    // Either "ITD" or "USDC"; assigned in onActivityCreated and sent as currency_code.
    private lateinit var currCode: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Makes the window background transparent, so only the inflated layout's own background
        // shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        val layout = inflater.inflate(com.selvotec.android.R.layout.fragment_wallet_send, container,false)
        return layout

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Seeds the converted amount field with the conversion of "0.0" before anything is typed.
        edtsendfrag_amtusd.setText(activity?.applicationContext?.let { PriceConversion.convert(it, "0.0") })
        // Each text emitted for the amount field is converted again, and a null text is converted
        // as an empty string.
        SearchObservables.observeEditText(etRequestITDAmount)
            .subscribe(object : io.reactivex.functions.Consumer<String> {
                override fun accept(t: String?) {
                    edtsendfrag_amtusd.setText(PriceConversion.convert(mActivity, t ?: ""))
                }
            })

        // Prefills the handle field from the arguments, or leaves it empty when none was given.
        etRequestITDHandleOrWallet.setText(arguments?.getString(handleArgKey) ?: "")

        btnRequestITD.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                submitRequest()
            }
        })

        imgContactList.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                openContactList()
            }

        })

        imgScanWalletAddress.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                openScanner()
            }

        })


        // Any currency other than "ITD", including a missing argument, falls to USDC; only ITD
        // shows rgSentType, and USDC keeps its space with INVISIBLE.
        val currency = arguments?.getString(currencyArgKey) ?: ""
        if(currency == "ITD") {
            currCode = "ITD"
            etRequestITDAmount.hint = activity?.resources?.getString(R.string.enter_amount_in_itd)
            rgSentType.visibility = View.VISIBLE
        } else {
            currCode = "USDC"
            etRequestITDAmount.hint = activity?.resources?.getString(R.string.enter_amount_in_usdc)
            rgSentType.visibility = View.INVISIBLE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mActivity = context
    }

    private fun openScanner() {
        // The pin prompt is turned off before the scanner opens; the scan comes back under request
        // code 2000.
        BottomNavigationActivity.setPinPromptEnabled(false)
        startActivityForResult(Intent(activity, SimpleScannerActivity::class.java), 2000)
    }

    private fun openContactList() {
        val intent = Intent(activity, ContactListActivity::class.java)
        startActivityForResult(intent,1000)

    }




    // Results other than RESULT_OK, and request codes other than 1000 and 2000, are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == Activity.RESULT_OK)
            when(requestCode){
                1000 -> handleContactResult(data)
                2000 -> handleScanResult(data)
            }
    }

    private fun handleScanResult(data: Intent?) {
        // The getQrcode extra is parsed as JSON into QrCodeModel and only its handle goes into the
        // field; a null model or handle empties the field.
        if(data != null && data.hasExtra("getQrcode")) {
            val s = data.getStringExtra("getQrcode")
            var model = s?.fromJson(QrCodeModel::class.java)
            tilRequestITDWalletOrHandle.isErrorEnabled = false
            etRequestITDHandleOrWallet.setText(model?.handle ?: "")
        }
    }

    private fun handleContactResult(data: Intent?) {
        if (data != null && data.hasExtra("result_contact_address")) {
            val selectedAddr = data.getStringExtra("result_contact_address")
            // Clears any handle error before the chosen contact address fills the field.
            tilRequestITDWalletOrHandle.isErrorEnabled = false
            etRequestITDHandleOrWallet.setText(selectedAddr ?: "")
        }
    }


    // Checks run in order and stop at the first failure, each setting an error on its own field:
    // empty handle, empty amount, non-numeric amount, then zero. For example "abc" gives null from
    // toFloatOrNull and err_invalid_amount, "0" parses to 0f and is rejected, and "1.5" passes as
    // 1.5f.
    private fun submitRequest() {
        val handleOrWallet = "${etRequestITDHandleOrWallet.text}"
        val amount = "${etRequestITDAmount.text}"
        val extraText = "${etRequestITDAddNotes.text}"

        if(handleOrWallet.isEmpty()) {
            tilRequestITDWalletOrHandle.isErrorEnabled = true
            tilRequestITDWalletOrHandle.error = getString(R.string.error_field_mandatory)
            return
        } else {
            tilRequestITDWalletOrHandle.isErrorEnabled = false
        }

        if(amount.isEmpty()) {
            tilRequestITDAmount.isErrorEnabled = true
            tilRequestITDAmount.error = getString(R.string.error_field_mandatory)
            return
        }

        var a = amount.toFloatOrNull()
        if(a == null) {
            tilRequestITDAmount.isErrorEnabled = true
            tilRequestITDAmount.error = getString(R.string.err_invalid_amount)
            return
        } else {
            tilRequestITDAmount.isErrorEnabled = false
        }

        // Only a value of exactly zero is rejected at this step, so "0.00" fails here too.
        if(a == 0f) {
            tilRequestITDAmount.isErrorEnabled = true
            tilRequestITDAmount.error = getString(R.string.err_invalid_amount)
            return
        }

        sendRequest(handleOrWallet, a, extraText)
    }



    private fun sendRequest(handleOrWallet: String, a: Float, extraText: String) {
        val body = JsonObject()
        body.addProperty("contact", handleOrWallet)
        body.addProperty("amount", a)
        body.addProperty("comment", extraText)
        body.addProperty("currency_code", currCode)

        // The call runs on an io thread and reports on the main thread; showLoading runs on
        // subscribe, and either a result or an error hides the spinner and re-enables the button
        // before handleResponse sees the result.
        val request = ApiUtils.getWalletService().requestItd(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doOnNext { onApiCallEnded() }
            .doOnError { onApiCallEnded() }
            .subscribeWithResponse {
                handleResponse(it)
            }

        // Kept so onDetach can dispose the call if the fragment goes away first.
        disposables.add(request)
    }

    private fun showLoading() {
        pbLoading.visibility = View.VISIBLE
        // Disabling the button stops a second request from starting while one is running.
        btnRequestITD.isEnabled = false
    }

    private fun onApiCallEnded() {
        pbLoading.visibility = View.GONE
        btnRequestITD.isEnabled = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // A disposed CompositeDisposable disposes anything added to it later, so a new one is
        // created for any later request.
        if(disposables.size() != 0) {
            disposables.dispose()
            disposables.clear()
            disposables = CompositeDisposable()
        }
    }

    // Builds a new fragment, distinct from the one it is called on, with the handle and currency
    // code stored under the keys read in onActivityCreated.
    fun newInstance(it: String, currencyCode: String, baseActivity: BaseActivity): RequestPaymentFragment {
        val fragment = RequestPaymentFragment()
        val args = Bundle()
        args.putString(handleArgKey, it)
        args.putString(currencyArgKey, currencyCode)
        fragment.arguments = args

        return fragment
    }

    // errCode 200 hides the keyboard, shows the success dialog and closes this one; 400 or 403
    // puts errMsg under the handle field; any other code shows data's message in an indefinite
    // snackbar on the hosting BaseActivity.
    private fun handleResponse(it: BaseResponse<InfoResponse>){
        val baseActivity = activity as BaseActivity
        when(it.errCode){
            200 -> { AppUtils.hideKeyboard(activity)
             showSuccessDialog()
                dismiss() }
            400, 403 -> {
                tilRequestITDWalletOrHandle.isErrorEnabled = true
                tilRequestITDWalletOrHandle.error = it.errMsg
            }
            else -> baseActivity.showIndefiniteSnackbar(it.data?.message)
        }

    }

    // Shown on the activity's fragment manager, so it stays up after this fragment dismisses
    // itself; ShowSuccessMessage is handed over to set the text, and DismissDialogAction closes it
    // on the positive button.
    fun showSuccessDialog(){

        // Only the button text and layout are given; the other arguments keep their defaults
        val dialog = CommonDialogFragment.newInstance("OK", resView = R.layout.dialog_success)
        dialog.setCustomViewInitializer(ShowSuccessMessage)
        dialog.setPositiveCallback(DismissDialogAction(dialog))
        dialog.show(requireActivity().supportFragmentManager, "")

    }



}
