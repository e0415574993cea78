/*
 * Lets the user create a wallet contact or, when given a wrapped contact argument, change only
 * that contact's note. Typing in the handle or address field starts a debounced lookup that fills
 * in the other field and the name. Scanning a QR code fills address, name and handle from a JSON
 * payload. Submitting checks name and handle, then sends either an add or an edit request. Every
 * subscription is registered through addDisposable, and the arguments must be read before the
 * field state is refreshed.
 */
package com.selvotec.android.Fragment.Wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonSyntaxException
import com.selvotec.android.Constants.EventBusHolder
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.Contact
import com.selvotec.android.Model.Events
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.QrCodeModel
import com.selvotec.android.Model.WalletDetailsResponse
import com.selvotec.android.Model.api_requests.ContactDTO
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.SearchObservables
import com.selvotec.android.utils.fromJson
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_wallet_contact.*
import org.parceler.Parcels

class WalletContactFragment : BaseFragment() {

        /**
         * Set only from the "contact" argument. updateContact dereferences it with !!, which
         * relies on updateMode becoming true only when this is set.
         */
        private var contact: Contact? = null
        /**
         * Switches the screen between create and update layouts in refreshFieldState and chooses
         * which request submitContact sends.
         */
        private var updateMode: Boolean = false
        /**
         * Sent as the lookup key to getContactDetails and matched again in handleEnteringHandle to
         * decide which field to fill.
         */
        private val handleType = "handle"
        private val walletType = "wallet"

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
                inflater.inflate(R.layout.fragment_wallet_contact, container, false)

        override fun onActivityCreated(savedInstanceState: Bundle?) {
                super.onActivityCreated(savedInstanceState)
                val arguments = arguments
                // Only a bundle built by newInstance carries the "contact" key. Any other launch
                // stays in create mode.
                if (arguments != null && arguments.containsKey("contact")) {
                        contact = Parcels.unwrap<Contact>(arguments.getParcelable<Parcelable>("contact"))
                        updateMode = true
                }

                // Must run after the arguments are read, so updateMode and contact are already set
                // when the buttons and fields are configured.
                refreshFieldState()

                // 2000 is the request code for the QR scanner result
                ivScanQRCode.setOnClickListener { startActivityForResult(Intent(activity, SimpleScannerActivity::class.java), 2000) }
                // Both buttons run the same submit, and submitContact branches on updateMode.
                // refreshFieldState keeps exactly one of the two visible.
                tvWalletContactSave.setOnClickListener { submitContact() }
                tvWalletContactUpdate.setOnClickListener { submitContact() }

                setupTextWatchers()
        }

        private fun setupTextWatchers() {
                // Each field's debounced text drives a lookup with its own key. A typed handle
                // asks for the address, and a typed address asks for the handle.
                addDisposable(SearchObservables.observeDebouncedEditText(etWalletContactHandle).subscribe { requestWalletDetails(handleType, it) })
                addDisposable(SearchObservables.observeDebouncedEditText(etWalletContactAddress).subscribe { requestWalletDetails(walletType, it) })

        }

        private fun requestWalletDetails(key: String, value: String) {
                // The request runs on the io scheduler and delivers on the main thread so the
                // callback can touch views. Progress is shown on subscribe and hidden on either a
                // response or an error.
                val subscription = ApiUtils.getWalletService().getContactDetails(key, value)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { baseActivity.showProgress() }
                        .doOnNext { baseActivity.hideProgress2() }
                        .doOnError { baseActivity.hideProgress2() }
                        .subscribeWithResponse {
                                handleEnteringHandle(key, it)
                        }
                addDisposable(subscription)
        }

        /**
         * On errCode 200 this fills the field opposite the one typed, plus the name. For example,
         * key "handle" sets the address from Walletaddress, and key "wallet" sets the handle from
         * Username.
         */
        private fun handleEnteringHandle(key: String, response: BaseResponse<WalletDetailsResponse>) {
                if (response.errCode == 200) {
                        if (key == handleType)
                                etWalletContactAddress.setText(response.data?.Walletaddress)
                        else if (key == walletType)
                                etWalletContactHandle.setText(response.data?.Username)
                        etWalletContactName.setText(response.data?.Firstname + " " + response.data?.Lastname)
                } else {
                        // Any non-200 code leaves the fields untouched and shows the server's
                        // errMsg.
                        baseActivity.showIndefiniteSnackbar(response.errMsg)
                }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                super.onActivityResult(requestCode, resultCode, data)
                // Only an OK result carrying request code 2000, the code used to launch the
                // scanner, is handled. Cancelled scans and other requests are ignored.
                if (resultCode == Activity.RESULT_OK) {
                        if (requestCode == 2000) {
                                handleScanResult(data)
                        }
                }
        }

        private fun handleScanResult(data: Intent?) {
                // A result without the "getQrcode" extra is ignored without any message.
                if (data != null && data.hasExtra("getQrcode")) {
                        // Expected payload: {"wallet_address":...,"name":...,"email":...,"handle":...}
                        val contactAddress = data.getStringExtra("getQrcode")
                        try {
                                // Malformed JSON throws JsonSyntaxException, which is caught below
                                // before any field is changed.
                                val qrCodeModel = fromJson(contactAddress, QrCodeModel::class.java)
                                // Clears any earlier address error, since the address now comes
                                // from the scan.
                                tilWalletContactAddress.isErrorEnabled = false
                                etWalletContactAddress.setText(qrCodeModel?.wallet_address)
                                etWalletContactName.setText(qrCodeModel?.name)
                                etWalletContactHandle.setText(qrCodeModel?.handle)
                        } catch (e: JsonSyntaxException) {
                                // Invalid JSON leaves all fields as they were and only shows a
                                // message.
                                showSnackbar("Not a valid QR Code", 2000)
                        }
                }
        }

        /**
         * Update mode hides the save button and the QR icon and locks the handle, address, name
         * and email fields, leaving the note as the only field the user can edit.
         */
        private fun refreshFieldState() {
                tvWalletContactSave.visibility = if (updateMode) View.GONE else View.VISIBLE
                tvWalletContactUpdate.visibility = if (updateMode) View.VISIBLE else View.GONE
                etWalletContactHandle.isEnabled = !updateMode
                etWalletContactAddress.isEnabled = !updateMode
                etWalletContactName.isEnabled = !updateMode
                etWalletContactEmail.isEnabled = !updateMode
                ivScanQRCode.visibility = if (updateMode) View.GONE else View.VISIBLE
                // Only the handle and the full name are copied from the stored contact. Address
                // and email stay empty in update mode.
                contact?.let {
                        etWalletContactHandle.setText(it.username)
                        etWalletContactName.setText(it.first_name + " " + it.last_name)
                }
        }

        private fun submitContact() {
                // The trimmed values are both what gets validated and what gets sent, so
                // surrounding spaces never reach the server.
                val handle = etWalletContactHandle.text.toString().trim()
                val address = etWalletContactAddress.text.toString().trim()
                val name = etWalletContactName.text.toString().trim()
                val note = etWalletContactAddNote.text.toString().trim()

                // Name is checked before handle, and the method returns at the first failure. Each
                // tap therefore adds at most one new error, and a field that passes has its
                // earlier error cleared.
                if (name.isBlank()) {
                        tilWalletContactName.error = "Name cannot be empty."
                        return
                } else tilWalletContactName.isErrorEnabled = false

                if (handle.isBlank()) {
                        tilWalletContactHandle.error = "Handle cannot be empty."
                        return
                } else tilWalletContactHandle.isErrorEnabled = false
                // Update mode sends only the note because the other fields are locked. Create mode
                // sends all four values, and the address is not required.
                if (updateMode)
                        updateContact(note.toString())
                else
                        createContact(handle.toString(), address.toString(), name.toString(), note.toString())

        }

        private fun updateContact(note: String) {
                // contact is non-null here only because updateMode is set in the same branch that
                // assigns it in onActivityCreated.
                val subscription = ApiUtils.getWalletService().editContact(contact!!.id, note)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { baseActivity.showProgress() }
                        .doOnNext { baseActivity.hideProgress2() }
                        .doOnError { baseActivity.hideProgress2() }
                        .subscribeWithResponse {
                                handleUpdateResponse(it)
                        }
                addDisposable(subscription)
        }

        private fun createContact(handle: String, address: String, name: String, note: String) {
                // The DTO takes handle, address, name and note in that positional order, matching
                // the create-mode call in submitContact.
                val contactDTO = ContactDTO(handle, address, name, note)
                val subscription = ApiUtils.getWalletService().addContact(contactDTO)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { baseActivity.showProgress() }
                        .doOnNext { baseActivity.hideProgress2() }
                        .doOnError { baseActivity.hideProgress2() }
                        .subscribeWithResponse {
                                handleContactResponse(it)
                        }
                addDisposable(subscription)
        }

        private fun handleContactResponse(response: BaseResponse<InfoResponse>) {
                // On errCode 200 all five fields are cleared and the server message, or empty
                // text, is shown. Otherwise errMsg is shown and the screen stays open with the
                // entered values for correction.
                val message = if (response.errCode == 200) {
                        etWalletContactAddNote.setText("")
                        etWalletContactAddress.setText("")
                        etWalletContactEmail.setText("")
                        etWalletContactName.setText("")
                        etWalletContactHandle.setText("")
                        response.data?.message ?: ""
                } else {
                        response.errMsg
                }
                baseActivity.showIndefiniteSnackbar(message)
                if (response.errCode == 200) {
                        // The sticky ContactAdded event is posted before the host activity
                        // finishes, so a subscriber that registers later still receives it.
                        EventBusHolder.getEventBus().postSticky(Events.ContactAdded(true))
                        baseActivity.finish()
                }
        }

        private fun handleUpdateResponse(response: BaseResponse<InfoResponse>) {
                // Success shows the server message as a toast and closes the host activity.
                // Failure keeps the screen open and shows errMsg.
                if (response.errCode == 200) {
                        baseActivity.showToastOnUiThread(response.data?.message, 0)
                        activity?.finish()
                } else baseActivity.showIndefiniteSnackbar(response.errMsg)
        }

        companion object Factory {
                /**
                 * Wraps the contact with Parceler under "contact", the key that onActivityCreated
                 * checks, so every fragment built here opens in update mode.
                 */
                fun newInstance(contact: Contact): WalletContactFragment {
                        val walletContactFragment = WalletContactFragment()
                        val bundle = Bundle()
                        bundle.putParcelable("contact", Parcels.wrap(contact))
                        walletContactFragment.arguments = bundle
                        return walletContactFragment
                }
        }

        override fun onDestroyView() {
                super.onDestroyView()
        }
}
