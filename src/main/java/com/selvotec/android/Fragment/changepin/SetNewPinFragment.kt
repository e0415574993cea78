/*
 * Runs the screen where a user types a new six-digit wallet PIN twice, in two rows of six
 * single-digit fields, and submits it to the server. setupViews wires the twelve fields into one
 * chain, and the save button runs validatePins, which builds pin and confirmPin from the fields.
 * If validation passes, the fragment sends the PIN to one of two API calls, picked by the "isFrom"
 * argument. A "Wallet" caller resets the PIN with a token and returns through
 * BottomNavigationActivity. Any other caller sets the PIN, records it in preferences and shows a
 * success dialog that moves on to another activity.
 */
package com.selvotec.android.Fragment.changepin

import com.selvotec.android.ViewIds
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.NewsFeed.Activity_addpeople
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.addAutoClearWatcher
import com.selvotec.android.utils.clearOnFocus
import com.selvotec.android.utils.setBackspaceNavigation
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SetNewPinFragment : BaseFragment() {

    /**
     * Read from the "isFrom" argument. Only the exact value "Wallet" sends the submit through
     * createPinWithToken.
     */
    private var fromScreen: String? = null
    /**
     * Read from the "token" argument. Only createPinWithToken sends it, to the resetTpin call.
     */
    private var walletToken: String? = null

    /**
     * Both PIN fields are written only by validatePins, and only when all twelve fields are
     * filled. The create methods run only after validatePins returns true, so their !! reads find
     * values here.
     */
    private var pin: String? = null
    private var confirmPin: String? = null

    private var containerId = 0

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_set_new_mpin, container, false)
    }

    /**
     * setupViews runs before fromScreen and walletToken are read. This order works because those
     * two values are only used when the save button is clicked, which happens later.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViews()
        assert(arguments != null)
        // Both reads dereference arguments with !!, so the fragment must be created with an
        // arguments bundle, or this throws.
        fromScreen = arguments!!.getString("isFrom")
        walletToken = arguments!!.getString("token")
    }

    private fun setupViews() {
        containerId = arguments!!.getInt("fragment_container")
        val btnSaveProfileInfo = requireView().findViewById<Button>(ViewIds.Id.save_btn_id)
        // All submit logic starts from this click: submitIfValid validates the fields and then
        // calls one of the two APIs.
        btnSaveProfileInfo.setOnClickListener {
            submitIfValid()
        }

        // PIN
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp1).addAutoClearWatcher(
            requireView().findViewById(ViewIds.Id.edtOtp2)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp2).addAutoClearWatcher(
            requireView().findViewById(ViewIds.Id.edtOtp3)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp3).addAutoClearWatcher(
            requireView().findViewById(ViewIds.Id.edtOtp4)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp4).addAutoClearWatcher(
            requireView().findViewById(ViewIds.Id.edtOtp5)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp5).addAutoClearWatcher(
            requireView().findViewById(ViewIds.Id.edtOtp6)
        )
        // edtOtp6 is linked to edtOtp11, so the forward chain carries on from the last PIN field
        // into the first confirm field. edtOtp61 ends the chain and gets no forward link.
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp6).addAutoClearWatcher(
            requireView().findViewById(ViewIds.Id.edtOtp11)
        )

        // Confirm PIN
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp11).addAutoClearWatcher(
            requireView().findViewById(ViewIds.Id.edtOtp21)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp21).addAutoClearWatcher(
            requireView().findViewById(ViewIds.Id.edtOtp31)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp31).addAutoClearWatcher(
            requireView().findViewById(ViewIds.Id.edtOtp41)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp41).addAutoClearWatcher(
            requireView().findViewById(ViewIds.Id.edtOtp51)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp51).addAutoClearWatcher(
            requireView().findViewById(ViewIds.Id.edtOtp61)
        )

        // The backspace links mirror the forward chain: each field points to the one before it.
        // edtOtp11 points back to edtOtp6, so deleting can cross from the confirm row into the PIN
        // row.
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp2).setBackspaceNavigation(
            requireView().findViewById(ViewIds.Id.edtOtp1)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp3).setBackspaceNavigation(
            requireView().findViewById(ViewIds.Id.edtOtp2)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp4).setBackspaceNavigation(
            requireView().findViewById(ViewIds.Id.edtOtp3)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp5).setBackspaceNavigation(
            requireView().findViewById(ViewIds.Id.edtOtp4)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp6).setBackspaceNavigation(
            requireView().findViewById(ViewIds.Id.edtOtp5)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp11).setBackspaceNavigation(
            requireView().findViewById(ViewIds.Id.edtOtp6)
        )

        requireView().findViewById<EditText>(ViewIds.Id.edtOtp21).setBackspaceNavigation(
            requireView().findViewById(ViewIds.Id.edtOtp11)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp31).setBackspaceNavigation(
            requireView().findViewById(ViewIds.Id.edtOtp21)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp41).setBackspaceNavigation(
            requireView().findViewById(ViewIds.Id.edtOtp31)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp51).setBackspaceNavigation(
            requireView().findViewById(ViewIds.Id.edtOtp41)
        )
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp61).setBackspaceNavigation(
            requireView().findViewById(ViewIds.Id.edtOtp51)
        )

        requireView().findViewById<EditText>(ViewIds.Id.edtOtp1).clearOnFocus()
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp2).clearOnFocus()
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp3).clearOnFocus()
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp4).clearOnFocus()
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp5).clearOnFocus()
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp6).clearOnFocus()

        requireView().findViewById<EditText>(ViewIds.Id.edtOtp11).clearOnFocus()
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp21).clearOnFocus()
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp31).clearOnFocus()
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp41).clearOnFocus()
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp51).clearOnFocus()
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp61).clearOnFocus()
    }

    /**
     * Showing alert dialog if PIN created successfully
     */
    private fun showSuccessDialog() {

        // The dialog is built with only an "OK" button label and a custom layout; its message and
        // button action are added below.
        val successDialog = CommonDialogFragment.newInstance(
            "OK",
            null,
            R.layout.dialog_success,
            null
        )
        // Because the dialog is not cancelable, the user can only leave it with OK, which always
        // goes through navigateAfterSuccess.
        successDialog.setCancelable(false)
        successDialog.setCustomViewInitializer {
            it?.let {
                val successMessageView = it.findViewById<TextView>(ViewIds.Id.txt_success_message)
                successMessageView.setText("You Wallet PIN has been set successfully")

                // The OK callback is only set inside the view initializer, when that initializer
                // gets a non-null view. OK first starts the next activity and finishes the host,
                // then dismisses the dialog.
                successDialog.setPositiveCallback {

                    navigateAfterSuccess()

                    successDialog.dismiss()
                }
            }
        }
        successDialog.show(baseActivity.supportFragmentManager, "success")
    }

    private fun submitIfValid() {
        // Validate fields
        if (validatePins()) {
            // String?.equals returns false for null, so a missing "isFrom" argument takes the
            // createPin path.
            if (fromScreen.equals("Wallet")) {
                createPinWithToken()
            } else {
                createPin()
            }
        }
    }

    private fun createPinWithToken() {
        val apiService = ApiUtils.getApiService(baseActivity)

        // Validation has already made each string exactly six characters long, so substring(0, 6)
        // sends the whole value. For example, the digits 1 to 6 give "123456".
        addDisposable(apiService.resetTpin(walletToken, pin!!.substring(0, 6), confirmPin!!.substring(0, 6))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showPinProgress() }
            .doOnError { hidePinProgress() }
            .doOnSuccess { hidePinProgress() }
            .subscribeWithResponse({
                // 200 Success
                if (it.errCode == 200) {
                    val tpinResponse = it.data
                    // The snackbar shows the message from the response's data, which may be null.
                    // The cast on the next line requires the host activity to be a
                    // BottomNavigationActivity; otherwise it throws ClassCastException.
                    baseActivity.showIndefiniteSnackbar(tpinResponse?.message)
                    (baseActivity as BottomNavigationActivity).showOverlayNow().clearStack(null)
                } else {
                    // On a non-200 code, all twelve fields are emptied and focus returns to the
                    // first field, so the user must type both PINs again.
                    clearOtpFields()
                    baseActivity.showIndefiniteSnackbar(it.errMsg)
                }
            }))
    }

    /**
     * Empties every PIN and confirm field, then puts the cursor back in the first one.
     */
    private fun clearOtpFields() {
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp1).setText(null)
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp2).setText(null)
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp3).setText(null)
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp4).setText(null)
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp5).setText(null)
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp6).setText(null)

        requireView().findViewById<EditText>(ViewIds.Id.edtOtp11).setText(null)
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp21).setText(null)
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp31).setText(null)
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp41).setText(null)
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp51).setText(null)
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp61).setText(null)
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp1).requestFocus()

    }

    /**
     * Create PIN and confirm PIN API call invoked
     */
    private fun createPin() {
        val apiService = ApiUtils.getApiService(baseActivity)

        // Works like createPinWithToken but sends no token. The button is swapped for the progress
        // bar on subscribe and swapped back on success or error, before the response is handled.
        addDisposable(
            apiService.setTpin(
                pin!!.substring(0, 6),
                confirmPin!!.substring(0, 6)
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showPinProgress() }
                .doOnError { hidePinProgress() }
                .doOnSuccess { hidePinProgress() }
                .subscribeWithResponse({
                    handleSetPinResponse(it)
                })
        )
    }

    /**
     * Only errCode 200 counts as success. In that case the "isTpinSet" flag is saved before the
     * dialog shows. Any other code shows a toast and leaves the typed digits in place.
     */
    private fun handleSetPinResponse(response: BaseResponse<InfoResponse>) {
        if (response.errCode == 200) {
            AppPreferences.setBoolean(baseActivity, "isTpinSet", true)
            showSuccessDialog()
        } else {
            Toast.makeText(baseActivity, "Wallet PIN not set, please try again", Toast.LENGTH_SHORT).show()
        }
    }

    private fun navigateAfterSuccess() {

        // The next screen depends on the stored "followcount". For example, a count of 3 opens
        // Activity_addpeople, while 5 or more opens BottomNavigationActivity. Either way, the
        // current activity is finished.
        if (AppPreferences.getInt2(baseActivity, "followcount") < 5) {
            startActivity(Intent(baseActivity, Activity_addpeople::class.java))
        } else {
            startActivity(Intent(baseActivity, BottomNavigationActivity::class.java))
        }
        baseActivity.finish()
    }

    // Validate if PIN and confirm PIN matches
    private fun validatePins(): Boolean {
        var isValid: Boolean

        // Each field's text is read as a string and joined in field order, so pin is the six PIN
        // fields read left to right.
        val firstOtp = requireView().findViewById<EditText>(ViewIds.Id.edtOtp1).text.toString()
        val secondOtp = requireView().findViewById<EditText>(ViewIds.Id.edtOtp2).text.toString()
        val thirdOtp = requireView().findViewById<EditText>(ViewIds.Id.edtOtp3).text.toString()
        val fourthOtp = requireView().findViewById<EditText>(ViewIds.Id.edtOtp4).text.toString()
        val fifthOtp = requireView().findViewById<EditText>(ViewIds.Id.edtOtp5).text.toString()
        val sixthOtp = requireView().findViewById<EditText>(ViewIds.Id.edtOtp6).text.toString()

        val firstCOtp = requireView().findViewById<EditText>(ViewIds.Id.edtOtp11).text.toString()
        val secondCOtp = requireView().findViewById<EditText>(ViewIds.Id.edtOtp21).text.toString()
        val thirdCOtp = requireView().findViewById<EditText>(ViewIds.Id.edtOtp31).text.toString()
        val fourthCOtp = requireView().findViewById<EditText>(ViewIds.Id.edtOtp41).text.toString()
        val fifthCOtp = requireView().findViewById<EditText>(ViewIds.Id.edtOtp51).text.toString()
        val sixthCOtp = requireView().findViewById<EditText>(ViewIds.Id.edtOtp61).text.toString()

        // If any one of the twelve fields is empty, the method shows the err_msg_tpin toast and
        // returns false before pin or confirmPin is assigned.
        if (firstOtp.isNotEmpty() && secondOtp.isNotEmpty() && thirdOtp.isNotEmpty() && fourthOtp.isNotEmpty() && fifthOtp.isNotEmpty() && sixthOtp.isNotEmpty() && firstCOtp.isNotEmpty() && secondCOtp.isNotEmpty() && thirdCOtp.isNotEmpty() && fourthCOtp.isNotEmpty() && fifthCOtp.isNotEmpty() && sixthCOtp.isNotEmpty()) {
            pin = firstOtp + secondOtp + thirdOtp + fourthOtp + fifthOtp + sixthOtp
            confirmPin = firstCOtp + secondCOtp + thirdCOtp + fourthCOtp + fifthCOtp + sixthCOtp
        } else {
            Toast.makeText(
                baseActivity,
                resources.getString(R.string.err_msg_tpin),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // By default validation state
        isValid = true

        // These length checks catch a field holding more than one character. For example, "12" in
        // the first field makes pin seven characters long and shows the sixcharacter toast.
        // isValid is set to false, but the checks go on, so more than one toast can appear.
        if (pin!!.isEmpty()) {

            Toast.makeText(
                baseActivity,
                getString(R.string.error_field_mandatory),
                Toast.LENGTH_SHORT
            ).show()
            isValid = false
        } else if (pin!!.length != 6) {
            Toast.makeText(baseActivity, getString(R.string.sixcharacter), Toast.LENGTH_SHORT)
                .show()
            isValid = false
        }

        if (confirmPin!!.isEmpty()) {
            Toast.makeText(
                baseActivity,
                getString(R.string.error_field_mandatory),
                Toast.LENGTH_SHORT
            ).show()
            isValid = false
        } else if (confirmPin!!.length != 6) {
            Toast.makeText(baseActivity, getString(R.string.sixcharacter), Toast.LENGTH_SHORT)
                .show()
            isValid = false
        }

        // A mismatch returns false at once, whatever isValid holds. For example, "123456" against
        // "123457" shows the match-error toast.
        if (pin != confirmPin) {
            Toast.makeText(
                baseActivity,
                getString(R.string.err_msg_mpin_match),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        return isValid
    }

    /**
     * The save button comes back and the progress bar goes INVISIBLE, not GONE, so the layout
     * keeps its space.
     */
    private fun hidePinProgress() {
        requireView().findViewById<Button>(ViewIds.Id.save_btn_id).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(ViewIds.Id.pbSetNewPin).visibility = View.INVISIBLE
    }

    private fun showPinProgress() {
        // The save button is hidden while a request is in flight, so it cannot be tapped again
        // until hidePinProgress runs.
        requireView().findViewById<Button>(ViewIds.Id.save_btn_id).visibility = View.INVISIBLE
        requireView().findViewById<ProgressBar>(ViewIds.Id.pbSetNewPin).visibility = View.VISIBLE
    }


    /**
     * Only calls the base class; this fragment adds no teardown of its own.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
