/*
 * Drives a two-stage wallet transfer screen. The recipient, amount and notes fields are validated,
 * and sendItd returns a quote with fee and total. A dialog shows that quote, and sendItdConfirm
 * then commits the transfer using the quoted recipient and amount. A request loaded through
 * populateFromRequest takes another path: the fields are locked, the button opens the PIN dialog,
 * and the request is approved through actionRequestItd once that dialog hands back
 * WalletMainFragment. requestState, hasPendingRequest, pendingRequest and sendResponse carry the
 * flow between the button, the dialogs and the network callbacks, and resetForm returns all of
 * them to the start.
 */
package com.selvotec.android.Fragment.Wallet

import com.selvotec.android.ViewIds.Id
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.Events
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.QrCodeModel
import com.selvotec.android.Model.RequestITDAction
import com.selvotec.android.Model.RequestStatus
import com.selvotec.android.Model.SendITDResponse
import com.selvotec.android.Model.WalletRequest
import com.selvotec.android.SelvotecApplication
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.Fragment.changepin.MpinFragment
import com.selvotec.android.utils.PriceConversion
import com.selvotec.android.utils.SearchObservables
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.fromJson
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import retrofit2.Response

/**
 * The send button and the scan icon both go through onClick. The contact icon uses its own lambda
 * instead.
 */
class WalletSendFragment : BaseFragment(), View.OnClickListener {

    // 0: the button sends a new transfer, 1: the button asks for the PIN to confirm it
    private var requestState = 0
    /**
     * Set only by populateFromRequest and cleared only by resetForm. After the PIN check it
     * decides between approveRequest and confirmSend.
     */
    private var hasPendingRequest = false
    /**
     * The incoming request being paid. onFragmentSelected dereferences it with !!, and it is
     * assigned together with hasPendingRequest being set to true.
     */
    private var pendingRequest: WalletRequest ?= null
    /**
     * Quote returned by sendItd. confirmSend takes the recipient id, wallet address and amount
     * from here rather than from the fields, so the committed transfer uses the figures the
     * confirm dialog showed.
     */
    private var sendResponse: SendITDResponse ?= null
    /**
     * Written by the wallet observer in onActivityCreated. It is sent with both sendItd and
     * sendItdConfirm and labels the amounts in the confirm dialog.
     */
    var currencyCode = "ITD"

    /**
     * Only inflates the layout; all listeners and observers are wired in onActivityCreated, once
     * requireView() can return the view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wallet_send, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<TextView>(Id.btnRequestITD).setOnClickListener(this)

        requireView().findViewById<ImageView>(Id.imgContactList).setOnClickListener{
            // Request code 1000 is matched in onActivityResult, which writes the returned contact
            // address into the recipient field.
            startActivityForResult(Intent(activity,ContactListActivity::class.java), 1000)
        }

        requireView().findViewById<ImageView>(Id.imgScanWalletAddress).setOnClickListener(this)

        setupRadioListeners()

        // Seeds the converted-amount field with the conversion of "0.0" before the user types
        // anything.
        requireView().findViewById<TextInputEditText>(R.id.edtsendfrag_amtusd).setText(PriceConversion.convert(baseActivity, "0.0"))


        // Every text emission from the amount field is converted and written to the second field;
        // a null emission is converted as the empty string. The subscription is registered through
        // addDisposable.
        addDisposable(SearchObservables.observeEditText(requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount))
                .subscribe(object : Consumer<String> {
                    override fun accept(s: String?) {
                        requireView().findViewById<TextInputEditText>(R.id.edtsendfrag_amtusd).setText(PriceConversion.convert(baseActivity, s?:""))
                    }
                })
        )

        (baseActivity.application as SelvotecApplication).getCreditViewModel(baseActivity)?.also {
            // Observed with the view lifecycle owner, so LiveData stops delivering updates once
            // the view is destroyed.
            it.ITDWallet?.observe(this.viewLifecycleOwner, object : Observer<Int> {
                override fun onChanged(t: Int?) {
                    // A null value fails t == 0, so it selects USDC just like any non-zero value.
                    // Both branches hide the internal/external radio group.
                    if(t == 0){
                        currencyCode = "ITD"
                        requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).setHint(activity?.resources?.getString(R.string.enter_amount_in_itd))
                        requireView().findViewById<RadioGroup>(Id.rgSentType).visibility = View.INVISIBLE

                    }else{
                        currencyCode = "USDC"
                        requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).setHint(activity?.resources?.getString(R.string.enter_amount_in_usdc))
                        requireView().findViewById<RadioGroup>(Id.rgSentType).visibility = View.INVISIBLE
                    }
                }

            })

        }

    }

    /**
     * Switches the recipient field between handle mode, where the contact-list and scan icons are
     * shown, and wallet-address mode, which hides them. Only the newly checked button acts; the
     * unchecking callback does nothing.
     */
    fun setupRadioListeners() {
        requireView().findViewById<RadioButton>(Id.rbInternal).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                requireView().findViewById<TextInputEditText>(Id.etRequestITDHandleOrWallet).hint = "User handle"
                requireView().findViewById<ImageView>(Id.imgContactList).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(Id.imgScanWalletAddress).visibility = View.VISIBLE
            }
        }

        requireView().findViewById<RadioButton>(Id.rbExternal).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                requireView().findViewById<TextInputEditText>(Id.etRequestITDHandleOrWallet).hint = "Enter Wallet Address"
                requireView().findViewById<ImageView>(Id.imgContactList).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(Id.imgScanWalletAddress).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Prefills the form from an incoming request and moves straight to the PIN stage. Because
     * requestState becomes 1, the next valid button tap opens openPinDialog instead of
     * sendTransfer. validateInputs still runs on the locked fields' text.
     */
    fun populateFromRequest(message: WalletRequest){
        this.pendingRequest = message
        hasPendingRequest = true

        if(requireView().findViewById<TextView>(Id.txtsendfrag_conversion).visibility == View.GONE)requireView().findViewById<TextView>(Id.txtsendfrag_conversion).visibility = View.VISIBLE

        // The total is amount plus sender_fees; for example, amount 10 and fee 0.5 show 10.5. Both
        // figures carry the ITD string label whatever currencyCode holds.
        requireView().findViewById<TextView>(R.id.txtsendfrag_conversion).text = "Fees: ${(message.sender_fees.formatNumberTwoToFourDecimals())} ${baseActivity.getString(R.string.itd)}    |    Total Payable amount: ${(message.amount?.plus(message.sender_fees)).formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"

        requireView().findViewById<TextInputEditText>(R.id.etRequestITDHandleOrWallet).setText(message.ReceiverUsername)
        requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).setText(message.amount.formatNumberTwoToFourDecimals())
        requireView().findViewById<TextInputEditText>(Id.etRequestITDAddNotes).setText(message.comment)
        disableInputs()

        requestState = 1
        requireView().findViewById<TextView>(Id.btnRequestITD).text = "Confirm"
    }


    /**
     * Approves the stored request by its id, sending the current notes text and the approve action
     * name. It is called only from onFragmentSelected, after the PIN dialog.
     */
    private fun approveRequest(request: WalletRequest) {
        val params = JsonObject()

        // A missing id is sent as an empty string rather than left out.
        params.addProperty("request_id", request.id ?: "")
        params.addProperty("comment", requireView().findViewById<TextInputEditText>(Id.etRequestITDAddNotes)
                .text.toString().trim())
        params.addProperty("type", RequestITDAction.approve.name)

        addDisposable(ApiUtils.getWalletService()
                .actionRequestItd(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(object : Consumer<Disposable> {
                    override fun accept(t: Disposable?) {
                        showLoadingIndicator()
                    }

                })
                .doOnNext(object : Consumer<Response<InfoResponse>> {
                    override fun accept(t: Response<InfoResponse>?) {
                        hideLoadingIndicator()
                    }

                })
                .doOnError(object : Consumer<Throwable> {
                    override fun accept(t: Throwable?) {
                        hideLoadingIndicator()
                    }

                })
                .subscribeWithResponse { handleRequestResponse(it) }
        )
    }


    /**
     * On 200 it marks the request Completed, posts that same object on EventBus, requests a
     * balance refresh, then shows success and clears the form. Otherwise the message is taken from
     * response.data, and the fields stay locked with requestState 1, so tapping the button again
     * reopens the PIN dialog.
     */
    private fun handleRequestResponse(response: BaseResponse<InfoResponse>) {
        if (response.errCode == 200) {

            if (hasPendingRequest) {
                // Name is overwritten with the status before posting, so subscribers receive the
                // same mutated request object this fragment holds.
                pendingRequest?.Name = RequestStatus.Completed
                EventBus.getDefault().post(pendingRequest)
                postCheckBalanceEvent()

            }

            showSuccessDialog()
            resetForm()

        } else {
            showSnackbar(response.data?.message, -1)
        }
    }

    private fun postCheckBalanceEvent() {
        EventBus.getDefault().post(Events.CheckBalance(true))
    }


    /**
     * Shown after a completed transfer or approval. It also re-enables the fields that
     * populateFromRequest or handleSendResponse locked. The dialog's positive button only
     * dismisses it.
     */
    fun showSuccessDialog(){
        val dialog = CommonDialogFragment.newInstance("OK", resView = R.layout.dialog_success)
        dialog.setPositiveCallback{
            dialog.dismiss()
        }

        dialog.show(requireActivity().supportFragmentManager, "")
        enableInputs()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Validation runs before either stage. An empty recipient, or an empty, unparsable or
            // zero amount, stops both the quote request and the PIN dialog.
            R.id.btnRequestITD -> if (validateInputs()) {
                if(requestState==0)sendTransfer() else openPinDialog()
            }

            R.id.imgScanWalletAddress -> openQrScanner()
        }
    }

    /**
     * First stage of a direct transfer. It sends the trimmed field text, with the amount as a
     * string, and expects a quote back. Nothing is committed until confirmSend.
     */
    private fun sendTransfer() {
        val params = JsonObject()
        params.addProperty("contact", requireView().findViewById<TextInputEditText>(Id.etRequestITDHandleOrWallet).text.toString().trim())
        params.addProperty("amount", requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).text.toString().trim())
        params.addProperty("comment", requireView().findViewById<TextInputEditText>(Id.etRequestITDAddNotes).text.toString().trim())
        params.addProperty("currency_code",currencyCode)

        addDisposable(ApiUtils.getWalletService()
                .sendItd(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(object : Consumer<Disposable> {
                    override fun accept(t: Disposable?) {
                        showLoadingIndicator()
                    }

                })
                .doOnNext(object : Consumer<Response<SendITDResponse>> {
                    override fun accept(t: Response<SendITDResponse>?) {
                        hideLoadingIndicator()
                    }
                })
                .doOnError(object : Consumer<Throwable> {
                    override fun accept(t: Throwable?) {
                        hideLoadingIndicator()
                    }
                })
                .subscribeWithResponse { handleSendResponse(it) }
        )
    }

    /**
     * On 200 the fields are locked and the quote is stored before showConfirmDialog reads it, so
     * the dialog depends on this order. On failure requestState is forced back to 0, so the next
     * tap asks for a fresh quote.
     */
    private fun handleSendResponse(response: BaseResponse<SendITDResponse>) {
        if (response.errCode == 200) {

            if(requireView().findViewById<TextView>(Id.txtsendfrag_conversion).visibility == View.GONE)requireView().findViewById<TextView>(Id.txtsendfrag_conversion).visibility = View.VISIBLE

            disableInputs()
            sendResponse = response.data

            showConfirmDialog()
        }else{
            requestState = 0
            showSnackbar(response.errMsg,-1)
        }
    }

    /**
     * Builds the dialog text from the quote's totalAmount and fee, each formatted by
     * formatNumberTwoToFourDecimals and followed by currencyCode, on two lines.
     */
    private fun showConfirmDialog(){
        val sb = StringBuilder()
        sb.append("Total Payable amount: ")
                .append("${sendResponse?.totalAmount.formatNumberTwoToFourDecimals()} $currencyCode")
                .append("\nFees: ")
                .append("${sendResponse?.fee.formatNumberTwoToFourDecimals()} $currencyCode")
        val msg = sb.toString().trimMargin()
        val dialog = CommonDialogFragment.newInstance("CONFIRM","CANCEL", description = msg)
        // Confirming calls confirmSend directly, without the PIN dialog. Setting requestState to 1
        // means that a tap arriving before resetForm runs goes through openPinDialog and then
        // confirmSend.
        dialog.setPositiveCallback {
            dialog.dismiss()
            requestState = 1
            confirmSend()
        }
        // Cancelling unlocks the fields and returns to the quote stage. sendResponse keeps the old
        // quote until the next successful sendItd overwrites it or resetForm clears it.
        dialog.setNegativeCallback {
            requestState = 0
            enableInputs()
        }

        dialog.show(baseActivity.supportFragmentManager,"confirm")
    }


    /**
     * Locks recipient, amount and notes while a quote or request is being confirmed. The send
     * button itself is enabled and disabled only by the loading indicator.
     */
    private fun disableInputs(){
        requireView().findViewById<TextInputEditText>(Id.etRequestITDHandleOrWallet).isEnabled = false
        requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).isEnabled = false
        requireView().findViewById<TextInputEditText>(Id.etRequestITDAddNotes).isEnabled = false
    }

    private fun enableInputs(){
        requireView().findViewById<TextInputEditText>(Id.etRequestITDHandleOrWallet).isEnabled = true
        requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).isEnabled = true
        requireView().findViewById<TextInputEditText>(Id.etRequestITDAddNotes).isEnabled = true
    }

    /**
     * Opens the PIN dialog with argument 0, then registers a callback that forwards whatever
     * fragment the dialog navigates to.
     */
    private fun openPinDialog() {
        val dialogFragment = MpinFragment.newInstance(0)
        dialogFragment.show(baseActivity.supportFragmentManager, "")

        dialogFragment.setNavigationCallback {
            onFragmentSelected(it)
        }
    }

    /**
     * Proceeds only when the callback delivers a WalletMainFragment: a pending request is
     * approved, and a direct transfer is confirmed. Any other fragment leaves every state field
     * unchanged.
     */
    private fun onFragmentSelected(f: Fragment) {
        if (f is WalletMainFragment) {
            if(hasPendingRequest){
                approveRequest(pendingRequest!!)
            }else{
                confirmSend()
            }
        }
    }

    /**
     * Second stage, which commits the quoted transfer. Recipient id, wallet address and amount
     * come from sendResponse, and only the notes and currencyCode come from the form. If
     * sendResponse is null, the ids become empty strings and Gson stores the amount as JSON null.
     */
    private fun confirmSend(){
        val params = JsonObject()
        params.addProperty("contact_id",sendResponse?.userid?:"")
        params.addProperty("wallet_address",sendResponse?.walletAddress?:"")
        params.addProperty("amount",sendResponse?.amount)
        params.addProperty("comment", requireView().findViewById<TextInputEditText>(Id.etRequestITDAddNotes).text.toString().trim())
        params.addProperty("currency_code",currencyCode)

        addDisposable(ApiUtils.getWalletService()
                .sendItdConfirm(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(object : Consumer<Disposable> {
                    override fun accept(t: Disposable?) {
                        showLoadingIndicator()
                    }

                })
                .doOnNext(object : Consumer<Response<SendITDResponse>> {
                    override fun accept(t: Response<SendITDResponse>?) {
                        hideLoadingIndicator()
                    }
                })
                .doOnError(object : Consumer<Throwable> {
                    override fun accept(t: Throwable?) {
                        hideLoadingIndicator()
                    }
                })
                .subscribeWithResponse { handleConfirmResponse(it) }
        )
    }

    /**
     * Disabling the button keeps a second tap from starting another request while one is in
     * flight. hideLoadingIndicator turns it back on.
     */
    private fun showLoadingIndicator(){
        requireView().findViewById<ProgressBar>(Id.pbLoading).visibility= View.VISIBLE
        requireView().findViewById<TextView>(Id.btnRequestITD).isEnabled = false
    }

    private fun hideLoadingIndicator(){
        requireView().findViewById<ProgressBar>(Id.pbLoading).visibility= View.GONE
        requireView().findViewById<TextView>(Id.btnRequestITD).isEnabled = true
    }

    /**
     * Both outcomes reset the form, so a rejected confirmation needs a new quote from
     * sendTransfer. Only success posts the balance-refresh event.
     */
    private fun handleConfirmResponse(response: BaseResponse<SendITDResponse>) {
        if (response.errCode == 200) {
            showSuccessDialog()
            resetForm()
            postCheckBalanceEvent()

        } else {
            resetForm()
            showSnackbar(response.errMsg,-1)
        }
    }

    /**
     * Returns to the quote stage. It drops the quote and any pending request, clears the fields,
     * errors and conversion line, sets requestState back to 0 and restores the button label.
     */
    private fun resetForm(){
        sendResponse = null
        requireView().findViewById<TextInputEditText>(Id.etRequestITDHandleOrWallet).text?.clear()
        requireView().findViewById<TextInputLayout>(Id.tilRequestITDAmount).error = null
        requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).text?.clear()
        requireView().findViewById<TextInputEditText>(Id.etRequestITDAddNotes).text?.clear()
        requireView().findViewById<TextView>(Id.txtsendfrag_conversion).text =""
        requireView().findViewById<TextView>(Id.txtsendfrag_conversion).visibility = View.GONE
        requireView().findViewById<TextInputLayout>(Id.tilRequestITDAmount).error = null
        requireView().findViewById<TextInputLayout>(Id.tilRequestITDWalletOrHandle).error = null
        requireView().findViewById<TextInputEditText>(Id.etRequestITDHandleOrWallet).requestFocus()
        requestState = 0
        pendingRequest = null
        hasPendingRequest = false
        requireView().findViewById<TextView>(Id.btnRequestITD).text = "send"
    }

    /**
     * Turns off the host activity's PIN prompt before launching the scanner with request code
     * 2000.
     */
    private fun openQrScanner() {
        BottomNavigationActivity.setPinPromptEnabled(false)
        startActivityForResult(Intent(activity, SimpleScannerActivity::class.java), 2000)
    }

    /**
     * Results are used only with RESULT_OK. Afterwards, focus moves to the amount field for any
     * such result, whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                2000 -> {
                    try {
                        // The scanner's string is parsed as JSON into QrCodeModel, and only its
                        // handle is used. Malformed JSON shows the snackbar. A missing extra
                        // leaves model null, and setText(null) empties the field.
                        val rawCode = data?.getStringExtra("getQrcode")

                        val model = rawCode?.fromJson(QrCodeModel::class.java)
                        requireView().findViewById<TextInputEditText>(Id.etRequestITDHandleOrWallet)
                                .setText(model?.handle)
                    } catch (e: JsonSyntaxException) {
                        showSnackbar("Not a valid QR Code", 2000)
                    }
                }
                // The contact list returns a ready address string; a missing extra clears the
                // field.
                1000->{
                    requireView().findViewById<TextInputEditText>(Id.etRequestITDHandleOrWallet)
                        .setText(data?.getStringExtra("result_contact_address")?:"")
                }
            }

            requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).requestFocus()
        }
    }

    private fun validateInputs(): Boolean {
        requireView().findViewById<TextInputLayout>(Id.tilRequestITDAmount).error = null
        requireView().findViewById<TextInputLayout>(Id.tilRequestITDWalletOrHandle).error = null

        if (requireView().findViewById<TextInputEditText>(Id.etRequestITDHandleOrWallet)
                        .text.toString().trim { it <= ' ' }.isEmpty()) {
            requireView().findViewById<TextInputLayout>(Id.tilRequestITDWalletOrHandle).isErrorEnabled = true
            requireView().findViewById<TextInputLayout>(Id.tilRequestITDWalletOrHandle).error =
                    getString(R.string.error_field_mandatory)

            requireView().findViewById<TextInputEditText>(Id.etRequestITDHandleOrWallet).background = getResources().getDrawable(R.drawable.bg_edittext_error_red)
            return false
        }

        requireView().findViewById<TextInputLayout>(Id.tilRequestITDWalletOrHandle).isErrorEnabled = false
        requireView().findViewById<TextInputEditText>(Id.etRequestITDHandleOrWallet).background = getResources().getDrawable(R.drawable.edittext_offwhitebg)

        if (requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount)
                        .text.toString().trim().isEmpty()) {
            requireView().findViewById<TextInputLayout>(Id.tilRequestITDAmount).isErrorEnabled = true
            requireView().findViewById<TextInputLayout>(Id.tilRequestITDAmount).error =
                    getString(R.string.error_field_mandatory)

            requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).background = getResources().getDrawable(R.drawable.bg_edittext_error_red)
            return false
        }

        requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).background = getResources().getDrawable(R.drawable.edittext_offwhitebg)
        requireView().findViewById<TextInputLayout>(Id.tilRequestITDAmount).isErrorEnabled = false

        val amount = requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount)
                .text.toString().trim().toDoubleOrNull()


        if (amount == null) {
            requireView().findViewById<TextInputLayout>(Id.tilRequestITDAmount).isErrorEnabled = true
            requireView().findViewById<TextInputLayout>(Id.tilRequestITDAmount).error =
                    getString(R.string.err_invalid_amount)

            requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).background = getResources().getDrawable(R.drawable.bg_edittext_error_red)
            return false
        }

        requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).background = getResources().getDrawable(R.drawable.edittext_offwhitebg)
        requireView().findViewById<TextInputLayout>(Id.tilRequestITDAmount).isErrorEnabled = false


        if (amount == 0.0) {
            requireView().findViewById<TextInputLayout>(Id.tilRequestITDAmount).isErrorEnabled = true
            requireView().findViewById<TextInputLayout>(Id.tilRequestITDAmount).error =
                    getString(R.string.err_invalid_amount)

            requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).background = getResources().getDrawable(R.drawable.bg_edittext_error_red)
            return false
        }

        requireView().findViewById<TextInputEditText>(Id.etRequestITDAmount).background = getResources().getDrawable(R.drawable.edittext_offwhitebg)
        requireView().findViewById<TextInputLayout>(Id.tilRequestITDAmount).isErrorEnabled = false

        return true
    }

    /**
     * Fills the recipient field for callers, without touching requestState or any pending request.
     */
    fun setRecipientHandle(it:String){
        requireView().findViewById<TextInputEditText>(Id.etRequestITDHandleOrWallet).setText(it)
    }

    /**
     * Adds nothing beyond BaseFragment's own onDestroyView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
