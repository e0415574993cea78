/*
 * Shows a screen where the user enters a verification code split across four text fields. It
 * requests a code from the server as soon as the activity is created, and again whenever the
 * resend text is tapped. On submit it joins the four fields, sends the result to verifyForgotTpin,
 * and on errCode 200 opens SetNewPinFragment with the origin screen and the code. The fields otp
 * and fromScreen carry state between submitting, the server response and the next fragment.
 * Progress indicators are toggled from each request's subscribe, success and error hooks.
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
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.TPINModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.addAutoClearWatcher
import com.selvotec.android.utils.clearOnFocus
import com.selvotec.android.utils.setBackspaceNavigation
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OtpVerificationFragment : BaseFragment(), View.OnClickListener {

    /**
     * Set by submitOtp just before verifyOtp reads it, and forwarded by handlePinResponse as
     * "token". Submitting again overwrites it.
     */
    private var otp: String? = null
    /**
     * Read from the "isFrom" argument in setupViews and passed unchanged to the next fragment. If
     * the key is absent it stays null and null is forwarded.
     */
    private var fromScreen: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_verification_sell,
            container, false
        )
    }

    /**
     * Runs after the view exists, so the requireView() calls in setupViews succeed. The code
     * request goes out at once, without waiting for a tap.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViews()
        resendOtp()
    }

    private fun setupViews() {
        assert(arguments != null)
        // Throws if the fragment was created without an arguments bundle.
        fromScreen = arguments!!.getString("isFrom")
        // Inside BottomNavigationActivity, back navigation goes through that activity. Elsewhere
        // it pops this fragment's whole child back stack, the first entry included.
        requireView().findViewById<Toolbar>(ViewIds.Id.toolbar).setNavigationOnClickListener {
            if (baseActivity is BottomNavigationActivity) {
                (baseActivity as BottomNavigationActivity).showOverlayNow().popFragment()
            } else {
                childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
        requireView().findViewById<TextView>(ViewIds.Id.txt_resend_otp).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.Id.next_btn_id).setOnClickListener(this)
        requireView().findViewById<EditText>(ViewIds.Id.edtOtp1).requestFocus()
        // Chains the four fields in order: each watcher pairs a field with the next one, and each
        // backspace helper below pairs a field with the previous one.
        addAutoClearWatcher(requireView().findViewById<EditText>(ViewIds.Id.edtOtp1), requireView().findViewById<EditText>(ViewIds.Id.edtOtp2))
        addAutoClearWatcher(requireView().findViewById<EditText>(ViewIds.Id.edtOtp2), requireView().findViewById<EditText>(ViewIds.Id.edtOtp3))
        addAutoClearWatcher(requireView().findViewById<EditText>(ViewIds.Id.edtOtp3), requireView().findViewById<EditText>(ViewIds.Id.edtOtp4))
        setBackspaceNavigation(requireView().findViewById<EditText>(ViewIds.Id.edtOtp2), requireView().findViewById<EditText>(ViewIds.Id.edtOtp1))
        setBackspaceNavigation(requireView().findViewById<EditText>(ViewIds.Id.edtOtp3), requireView().findViewById<EditText>(ViewIds.Id.edtOtp2))
        setBackspaceNavigation(requireView().findViewById<EditText>(ViewIds.Id.edtOtp4), requireView().findViewById<EditText>(ViewIds.Id.edtOtp3))
        clearOnFocus(requireView().findViewById<EditText>(ViewIds.Id.edtOtp1))
        clearOnFocus(requireView().findViewById<EditText>(ViewIds.Id.edtOtp2))
        clearOnFocus(requireView().findViewById<EditText>(ViewIds.Id.edtOtp3))
        clearOnFocus(requireView().findViewById<EditText>(ViewIds.Id.edtOtp4))
    }

    private fun resendOtp() {
        // Both subscribe callbacks are empty, so the result and any error are dropped. Only the
        // resend progress bar shows that a request is running.
        addDisposable(ApiUtils.getApiService(activity).getForgotTpin()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showResendProgress() }
            .doOnError { hideResendProgress() }
            .doOnSuccess { hideResendProgress() }
            .subscribe({ }, { }))
    }

    private fun hideResendProgress() {
        // Uses view? so nothing happens if the view is gone when the request finishes.
        view?.findViewById<ProgressBar>(ViewIds.Id.pbresendcode)?.visibility = View.INVISIBLE
    }

    private fun showResendProgress() {
        view?.findViewById<ProgressBar>(ViewIds.Id.pbresendcode)?.visibility = View.VISIBLE
    }

    /**
     * Matches on R.id constants, while the views were looked up through ViewIds.Id. Clicks are
     * routed only where both refer to the same ids.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.next_btn_id -> submitOtp()
            R.id.txt_resend_otp -> resendOtp()
        }
    }

    private fun submitOtp() {
        val otp1 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp1).text.toString()
        val otp2 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp2).text.toString()
        val otp3 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp3).text.toString()
        val otp4 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp4).text.toString()
        // Every field must be non-empty. For example, "1", "2", "", "4" shows the mandatory-field
        // snackbar and sends nothing.
        if (otp1.isNotEmpty() && otp2.isNotEmpty() && otp3.isNotEmpty() && otp4.isNotEmpty()) {
            // Joins the fields in display order, so "1", "2", "3", "4" gives "1234". The length of
            // each field is not checked here.
            otp = otp1 + otp2 + otp3 + otp4
            // Reject a code that consists only of control or space characters
            if (!otp!!.trim { it <= ' ' }.equals("", ignoreCase = true)) {
                verifyOtp()
            } else {
                baseActivity.showIndefiniteSnackbar(resources.getString(R.string.please_enter_otp))
            }
        } else {
            baseActivity.showIndefiniteSnackbar(resources.getString(R.string.error_field_mandatory))
        }
    }

    private fun verifyOtp() {
        // While the request runs, the Next button is hidden and pbVerifyPin is shown, so the
        // button can't be tapped again. subscribeWithResponse hands the parsed BaseResponse to
        // handlePinResponse.
        val observable = ApiUtils.getApiService(activity).verifyForgotTpin(otp)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showVerifyProgress() }
            .doOnError { hideVerifyProgress() }
            .doOnSuccess { hideVerifyProgress() }
        addDisposable(observable.subscribeWithResponse {
            this.handlePinResponse(it)
        })

    }

    private fun hideVerifyProgress() {
        // Uses requireView(), so the view must still exist when the verify request ends.
        requireView().findViewById<Button>(ViewIds.Id.next_btn_id).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(ViewIds.Id.pbVerifyPin).visibility = View.INVISIBLE
    }

    private fun showVerifyProgress() {
        requireView().findViewById<Button>(ViewIds.Id.next_btn_id).visibility = View.INVISIBLE
        requireView().findViewById<ProgressBar>(ViewIds.Id.pbVerifyPin).visibility = View.VISIBLE
    }

    private fun handlePinResponse(response: BaseResponse<TPINModel>) {
        // Only errCode 200 counts as success. Any other code clears the fields and shows the
        // server's errMsg.
        if (response.errCode == 200) {
            val bundle = Bundle().apply {
                putString("isFrom", fromScreen)
                putInt("fragment_container", R.id.frame_layout)
                // The verified code is passed on as "token", together with the origin screen and
                // the container id.
                putString("token", otp)
            }
            listener?.showFragment(SetNewPinFragment().apply {
                arguments = bundle
            })
        } else {
            clearOtpFields()
            showSnackbar(response.errMsg, -1)
        }
    }

    /**
     * Empties all four fields and returns focus to the first one, so the next attempt starts from
     * the beginning.
     */
    private fun clearOtpFields() {
        view?.findViewById<EditText>(ViewIds.Id.edtOtp1)?.text?.clear()
        view?.findViewById<EditText>(ViewIds.Id.edtOtp2)?.text?.clear()
        view?.findViewById<EditText>(ViewIds.Id.edtOtp3)?.text?.clear()
        view?.findViewById<EditText>(ViewIds.Id.edtOtp4)?.text?.clear()
        view?.findViewById<EditText>(ViewIds.Id.edtOtp1)?.requestFocus()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
