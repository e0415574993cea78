/*
 * Shows three rows of six one-character fields for the old, new and confirmation PIN, chains them
 * into one 18-field sequence with helper functions, and on the save button checks and joins each
 * row into a six-character string. validateInputs writes those strings into the lateinit fields,
 * and submitChangePin reads them, so validation must run first; the click handler keeps that
 * order. The request runs on an IO thread while a progress bar replaces the button. handleResponse
 * then either opens a success dialog that finishes the activity or shows the returned error
 * message.
 */
package com.selvotec.android.Fragment.changepin

import com.selvotec.android.ViewIds
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.ChangeTPINRequest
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

class ChangeMpinFragment : BaseFragment() {
    /**
     * The three lateinit strings are set only by validateInputs, and only when all twelve new and
     * confirmation fields hold text; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var OtpOldpasword: String
    private lateinit var Otppasword: String
    private lateinit var Otpconfirmpasword: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_change_mpin, container, false)

    /**
     * Setup runs here rather than in onCreateView because requireView needs the inflated view, and
     * it throws IllegalStateException before onCreateView has returned.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupOtpFields()
    }

    private fun setupOtpFields() {
        requireView().apply {

            // Each watcher pair goes from a field to the next in display order and crosses row
            // borders, edtOtp6_old to edtOtp1 and edtOtp6 to edtOtp11, so the three rows form one
            // chain of 18; edtOtp61 is the end and gets no successor.
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp1_old), findViewById(ViewIds.Id.edtOtp2_old))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp2_old), findViewById(ViewIds.Id.edtOtp3_old))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp3_old), findViewById(ViewIds.Id.edtOtp4_old))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp4_old), findViewById(ViewIds.Id.edtOtp5_old))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp5_old), findViewById(ViewIds.Id.edtOtp6_old))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp6_old), findViewById(ViewIds.Id.edtOtp1))

            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp1), findViewById(ViewIds.Id.edtOtp2))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp2), findViewById(ViewIds.Id.edtOtp3))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp3), findViewById(ViewIds.Id.edtOtp4))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp4), findViewById(ViewIds.Id.edtOtp5))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp5), findViewById(ViewIds.Id.edtOtp6))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp6), findViewById(ViewIds.Id.edtOtp11))

            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp11), findViewById(ViewIds.Id.edtOtp21))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp21), findViewById(ViewIds.Id.edtOtp31))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp31), findViewById(ViewIds.Id.edtOtp41))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp41), findViewById(ViewIds.Id.edtOtp51))
            addAutoClearWatcher(findViewById(ViewIds.Id.edtOtp51), findViewById(ViewIds.Id.edtOtp61))

            // Backspace pairs mirror the watcher chain in reverse, from each field to its
            // predecessor, including the row links edtOtp1 to edtOtp6_old and edtOtp11 to edtOtp6;
            // edtOtp1_old starts the chain and gets none.
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp2_old), findViewById(ViewIds.Id.edtOtp1_old))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp3_old), findViewById(ViewIds.Id.edtOtp2_old))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp4_old), findViewById(ViewIds.Id.edtOtp3_old))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp5_old), findViewById(ViewIds.Id.edtOtp4_old))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp6_old), findViewById(ViewIds.Id.edtOtp5_old))

            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp1), findViewById(ViewIds.Id.edtOtp6_old))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp2), findViewById(ViewIds.Id.edtOtp1))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp3), findViewById(ViewIds.Id.edtOtp2))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp4), findViewById(ViewIds.Id.edtOtp3))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp5), findViewById(ViewIds.Id.edtOtp4))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp6), findViewById(ViewIds.Id.edtOtp5))

            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp11), findViewById(ViewIds.Id.edtOtp6))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp21), findViewById(ViewIds.Id.edtOtp11))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp31), findViewById(ViewIds.Id.edtOtp21))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp41), findViewById(ViewIds.Id.edtOtp31))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp51), findViewById(ViewIds.Id.edtOtp41))
            setBackspaceNavigation(findViewById(ViewIds.Id.edtOtp61), findViewById(ViewIds.Id.edtOtp51))

            // clearOnFocus is registered once on each of the 18 fields.
            clearOnFocus(findViewById(ViewIds.Id.edtOtp1_old))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp2_old))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp3_old))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp4_old))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp5_old))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp6_old))

            clearOnFocus(findViewById(ViewIds.Id.edtOtp1))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp2))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp3))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp4))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp5))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp6))

            clearOnFocus(findViewById(ViewIds.Id.edtOtp11))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp21))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp31))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp41))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp51))
            clearOnFocus(findViewById(ViewIds.Id.edtOtp61))

            // submitChangePin is reached only when validateInputs returns true, and since
            // validation is what assigns the three PIN strings, this order is what lets the
            // request read them.
            findViewById<Button>(ViewIds.Id.save_continue_id).setOnClickListener {
                if (validateInputs()) {
                    submitChangePin()
                }
            }
        }
    }

    /**
     * Assumes validateInputs has just succeeded, so the three strings hold the current field
     * contents.
     */
    private fun submitChangePin() {
        val request = ChangeTPINRequest(
            OtpOldpasword,
            Otppasword,
            Otpconfirmpasword
        )

        // doOnSuccess and doOnError come after observeOn, so they touch views on the main thread;
        // doOnSubscribe runs on the thread that subscribes, here the click listener's main thread,
        // while subscribeOn moves the call itself to the IO scheduler.
        val subscription = ApiUtils.getTpinService().changeTpin(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe {
                // Hiding the button while the call is in flight keeps a second tap from sending
                // another request.
                requireView().findViewById<ProgressBar>(ViewIds.Id.progress_placebid).visibility = View.VISIBLE
                requireView().findViewById<Button>(ViewIds.Id.save_continue_id).visibility = View.GONE
            }
            .doOnSuccess {
                // Success and error both restore the button and hide the progress bar, so the
                // screen can be retried whatever the outcome.
                requireView().findViewById<ProgressBar>(ViewIds.Id.progress_placebid).visibility = View.GONE
                requireView().findViewById<Button>(ViewIds.Id.save_continue_id).visibility = View.VISIBLE
            }
            .doOnError {
                requireView().findViewById<ProgressBar>(ViewIds.Id.progress_placebid).visibility = View.GONE
                requireView().findViewById<Button>(ViewIds.Id.save_continue_id).visibility = View.VISIBLE

            }
            .subscribeWithResponse {
                handleResponse(it)
            }

        // Kept by the base fragment so it can be disposed with the view
        addDisposable(subscription)
    }

    private fun handleResponse(response: BaseResponse<InfoResponse>) {
        // Only errCode 200 counts as success; any other code shows the response's errMsg through
        // showToast with 1000 as its duration.
        if (response.errCode == 200) {

            showSuccessDialog()
        } else {
            showToast(response.errMsg, 1000)
        }
    }

    /**
     * Reads all 18 fields fresh on each call, so edits made after a failed attempt are picked up
     * on the next tap.
     */
    private fun validateInputs(): Boolean {
        val oldDigit1 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp1_old).text.toString()
        val oldDigit2 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp2_old).text.toString()
        val oldDigit3 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp3_old).text.toString()
        val oldDigit4 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp4_old).text.toString()
        val oldDigit5 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp5_old).text.toString()
        val oldDigit6 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp6_old).text.toString()

        val newDigit1 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp1).text.toString()
        val newDigit2 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp2).text.toString()
        val newDigit3 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp3).text.toString()
        val newDigit4 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp4).text.toString()
        val newDigit5 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp5).text.toString()
        val newDigit6 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp6).text.toString()

        val doubleDigit1 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp11).text.toString()
        val doubleDigit2 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp21).text.toString()
        val doubleDigit3 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp31).text.toString()
        val doubleDigit4 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp41).text.toString()
        val doubleDigit5 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp51).text.toString()
        val doubleDigit6 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp61).text.toString()

        // isValid only ever goes from true to false, and no check returns early, so one call can
        // queue several toasts, for example a too-short old PIN and a new and confirmation
        // mismatch together.
        var isValid = true


        // This guard covers only the new and confirmation rows; the old row's fields are checked
        // afterwards, through the length of their joined string.
        if (newDigit1.isNotEmpty()&&newDigit2.isNotEmpty()&&newDigit3.isNotEmpty()&&newDigit4.isNotEmpty()&&newDigit5.isNotEmpty()&&newDigit6.isNotEmpty()&&
            doubleDigit1.isNotEmpty()&&doubleDigit2.isNotEmpty()&&doubleDigit3.isNotEmpty()&&doubleDigit4.isNotEmpty()&&doubleDigit5.isNotEmpty()&&doubleDigit6.isNotEmpty()) {

            // Each field's whole text is appended in display order, so fields
            // "1","2","3","4","5","6" give "123456"; the old row with only "1","2","3" filled
            // gives "123", length 3, which triggers the six-character toast below.
            OtpOldpasword = "$oldDigit1$oldDigit2$oldDigit3$oldDigit4$oldDigit5$oldDigit6"
            Otppasword = "$newDigit1$newDigit2$newDigit3$newDigit4$newDigit5$newDigit6"
            Otpconfirmpasword = "$doubleDigit1$doubleDigit2$doubleDigit3$doubleDigit4$doubleDigit5$doubleDigit6"

            if (OtpOldpasword.isEmpty()) {
                isValid = false
                Toast.makeText(
                    activity,
                    getString(R.string.error_field_mandatory),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (OtpOldpasword.length != 6) {
                isValid = false
                Toast.makeText(
                    activity,
                    getString(R.string.sixcharacter),
                    Toast.LENGTH_SHORT
                ).show()

            }
            // The length test accepts exactly six characters, which for six non-empty fields means
            // one character in each; if a field held two, the joined string would have length 7
            // and be rejected.
            if (Otppasword.isEmpty()) {
                isValid = false
                Toast.makeText(
                    activity,
                    getString(R.string.error_field_mandatory),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (Otppasword.length != 6) {
                isValid = false
                Toast.makeText(
                    activity,
                    getString(R.string.sixcharacter),
                    Toast.LENGTH_SHORT
                ).show()

            }
                         if (Otpconfirmpasword.isEmpty()) {
                             isValid = false
                Toast.makeText(
                    activity,
                    getString(R.string.error_field_mandatory),
                    Toast.LENGTH_SHORT
                ).show()
            }
                         else if (Otpconfirmpasword.length != 6) {
                             isValid = false
                Toast.makeText(
                    activity,
                    getString(R.string.sixcharacter),
                    Toast.LENGTH_SHORT
                ).show()

            }
            // Compared as whole strings, and this check runs even when a length check above has
            // already failed, so a mismatch toast can appear alongside a length toast.
            if (Otppasword != Otpconfirmpasword) {
                isValid = false
                Toast.makeText(
                    activity,
                    getString(R.string.err_msg_mpin_match),
                    Toast.LENGTH_SHORT
                ).show()

            }
        } else {
            // An empty field in the new or confirmation rows shows one combined toast, and none of
            // the three strings is assigned on this path.
            isValid = false
            Toast.makeText(
                activity,
                resources.getString(R.string.err_msg_tpin),
                Toast.LENGTH_SHORT
            ).show()
        }
        return isValid
    }
    private fun showSuccessDialog() {
        val successDialog = CommonDialogFragment.newInstance("Continue",null,R.layout.dialog_success).apply {
            // Not cancelable, so a back press or an outside tap does not dismiss the dialog.
            isCancelable = false
            setCustomViewInitializer { view ->
                view?.findViewById<TextView>(R.id.txt_success_message)?.text =
                    "You Wallet PIN has been Change successfully"
                // The positive action is registered once the dialog's view is set up
                setPositiveCallback {
                    // Finishes the hosting baseActivity, not just this fragment, so confirming the
                    // success dialog leaves the whole screen.
                    this@ChangeMpinFragment.baseActivity.finish()
                }
            }
        }
        // Shown through the activity's fragment manager under the tag "success", so the dialog is
        // attached to the activity rather than to this fragment's child manager.
        successDialog.show(requireActivity().supportFragmentManager, "success")
    }
}
