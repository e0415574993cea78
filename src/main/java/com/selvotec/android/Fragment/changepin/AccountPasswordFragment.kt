/*
 * Asks the user to re-enter their account password, sends it to the login API, and opens OTP
 * verification when the login succeeds. Click handlers are attached in setupViews, which needs the
 * inflated view, so it runs from onActivityCreated. Tapping Next checks that the field is not
 * blank, then login builds the request from the encrypted stored email, the Firebase token, the
 * device id and the typed password. The Next button and the progress bar swap visibility while the
 * call is in flight. handleLoginResponse then either moves to OtpVerificationFragment or shows the
 * server's error message.
 */
package com.selvotec.android.Fragment.changepin

import com.selvotec.android.AppResources.ViewIds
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
import androidx.appcompat.widget.Toolbar
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.General.Activity_ForgotPassword
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.LoginResponse
import com.selvotec.android.Model.api_requests.LoginRQ
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AccountPasswordFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_accountpassword, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViews()
    }

    private fun setupViews() {
        // Back navigation: pop from the bottom navigation stack when hosted there, else from the fragment back stack
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            if (baseActivity is BottomNavigationActivity) {
                val nba = baseActivity as BottomNavigationActivity
                nba.showOverlayNow().popFragment()
            } else {
                fragmentManager!!.popBackStack(null, 1)
            }
        }
        // The safe-call leaves the button without a listener if the id is absent from the layout,
        // rather than throwing.
        requireView().findViewById<Button>(ViewIds.txt_next)?.setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.txtForgotPassword)?.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.txtForgotPassword -> {
                startActivity(Intent(baseActivity, Activity_ForgotPassword::class.java))
            }
            R.id.txt_next -> {
                val edtPin = requireView().findViewById<EditText>(ViewIds.edt_account_password)!!
                // The trim removes spaces and control characters at both ends, so input made only
                // of whitespace counts as empty and shows the error toast instead of calling
                // login.
                if (!edtPin.text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
                    login()
                } else {
                    Toast.makeText(activity, resources.getString(R.string.err_msg_password), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun login() {
        val email = AppPreferences.getEncryptedString(activity, "email")
        // The password is trimmed the same way as in the blank check, so leading or trailing
        // spaces are never sent.
        val password = requireView().findViewById<EditText>(ViewIds.edt_account_password).text.toString().trim { it <= ' ' }
        val firebaseToken = AppPreferences.getEncryptedString(activity, "firebase_token")
        val deviceId = AppUtils.getAndroidId(activity)

        val request = LoginRQ(email, password, firebaseToken, deviceId)
        // Because of subscribeOn and observeOn, the network call runs on the io scheduler and the
        // result reaches the callbacks on the main thread. The visibility changes in doOnError and
        // doOnSuccess therefore touch views on the UI thread.
        val observable = ApiUtils.getApiService()
                .login(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoginProgress() }
                .doOnError { hideLoginProgress() }
                .doOnSuccess { hideLoginProgress() }

        // The subscription goes to addDisposable so the base fragment can hold the request.
        addDisposable(observable.subscribeWithResponse { res -> handleLoginResponse(res) })
    }

    private fun hideLoginProgress() {
        requireView().findViewById<Button>(ViewIds.txt_next).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(ViewIds.pbPasswordPin).visibility = View.INVISIBLE
    }

    private fun showLoginProgress() {
        requireView().findViewById<Button>(ViewIds.txt_next).visibility = View.INVISIBLE
        requireView().findViewById<ProgressBar>(ViewIds.pbPasswordPin).visibility = View.VISIBLE
    }

    private fun handleLoginResponse(response: BaseResponse<LoginResponse>) {
        // A 200 code with null data does nothing: the progress bar is already hidden and no
        // message is shown.
        if (response.errCode == 200) {
            if (response.data != null) {
                navigateToWallet()
            }
        } else {
            showToast(response.errMsg, 2000)
        }
    }

    private fun navigateToWallet() {
        val otpVerificationFragment = OtpVerificationFragment()
        val bundle = Bundle()
        // The arguments give OtpVerificationFragment the frame_layout container id and the origin
        // tag "Wallet". If listener is null, no navigation happens.
        bundle.putInt("fragment_container", R.id.frame_layout)
        bundle.putString("isFrom", "Wallet")
        otpVerificationFragment.arguments = bundle
        listener?.showFragment(otpVerificationFragment)
    }

}
