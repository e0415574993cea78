/*
 * Lets a user set a new password after a reset, using the email and token passed in through
 * newInstance's arguments. onActivityCreated reads those arguments and wires the submit button,
 * which checks the new password and its confirmation in a fixed order and calls resetPassword only
 * once every check passes. resetPassword sends the request on the IO scheduler, shows and hides a
 * progress indicator through three small consumers, and hands the result to handleResetResponse.
 * That method either swaps in a LoginSuccessFragment or shows the server's message. The toolbar
 * arrow and the hardware back key both pop the back stack.
 */
package com.selvotec.android.Fragment.General

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.api_requests.ResetPasswordDTO
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_create_new_password.*
import retrofit2.Response

class CreateNewPasswordFragment : BaseFragment() {

    /**
     * Filled from the arguments bundle in onActivityCreated, where a missing key gives an empty
     * string. Create the fragment through newInstance so both values exist before resetPassword
     * reads them.
     */
    lateinit var email: String
    lateinit var token: String
    private var toolbar: Toolbar? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments?.let {
            email = it.getString("email", "")
            token = it.getString("token", "")
        }
        // Checks run in order and stop at the first failure, so only one field shows an error at a
        // time, and each passing step clears that field's error. The empty check uses the raw
        // text, so a password of only spaces passes it but then fails the length check.
        subbutton.setOnClickListener {
            if (edtNewPassword.text.toString().isEmpty()) {
                ilNewPassword.isErrorEnabled = true
                ilNewPassword.error = getString(R.string.err_msg_password)
            } else {
                ilNewPassword.isErrorEnabled = false
                // Trimming drops leading and trailing characters at or below a space, so "
                // abc1234 " counts as 7 characters and is rejected.
                if (edtNewPassword.text.toString().trim { it <= ' ' }.length < 8) {
                    ilNewPassword.isErrorEnabled = true
                    ilNewPassword.error = getString(R.string.lengthpass)
                } else {
                    ilNewPassword.isErrorEnabled = false
                    if (edtConfirmNewPassword.text.toString().isEmpty()) {
                        ilConfirmNewPassword.isErrorEnabled = true
                        ilConfirmNewPassword.error = getString(R.string.err_msg_confirm_password)
                    } else {
                        ilConfirmNewPassword.isErrorEnabled = false
                        // Compares the trimmed values case-sensitively, so "Secret123" and
                        // "secret123" do not match.
                        if (!edtNewPassword.text.toString().trim { it <= ' ' }.equals(edtConfirmNewPassword.text.toString().trim { it <= ' ' }, false)) {
                            ilConfirmNewPassword.isErrorEnabled = true
                            ilConfirmNewPassword.error = getString(R.string.err_msg_match_password)
                        } else {
                            ilConfirmNewPassword.isErrorEnabled = false

                            resetPassword()
                        }

                    }
                }
            }


        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_create_new_password, container, false)
        toolbar =
            view.findViewById(R.id.toolbar)


        toolbar!!.title = "Reset Password"
        toolbar!!.setNavigationOnClickListener {

            baseActivity.supportFragmentManager.popBackStack()

        }
        view.isFocusableInTouchMode = true
        view.requestFocus()
        // Only the key-up of Back pops the back stack and consumes the event; key-down and every
        // other key return false and pass on.
        view.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) {

                    baseActivity.supportFragmentManager.popBackStack()
                    return@setOnKeyListener true
                }
            }
            false

        }

        return view
    }


    private fun resetPassword() {
        val appUtils = AppUtils(baseActivity)

        // Progress appears on subscription and is hidden on either success or error, so the
        // indicator is cleared whichever way the call ends.
        val apiObservable = ApiUtils.getAPIService().resetPassword(
            ResetPasswordDTO(
                edtNewPassword.text.toString().trim(),
                edtNewPassword.text.toString().trim(), token, email
            )
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(ShowProgressConsumer(appUtils))
            .doOnError(ErrorConsumer(appUtils))
            .doOnSuccess(HideProgressConsumer(appUtils))
        addDisposable(
            apiObservable.subscribeWithResponse {
                handleResetResponse(it)
            }
        )
    }

    private fun handleResetResponse(response: BaseResponse<InfoResponse>) {

        // An errCode of 200 means success; any other value shows errMsg in a snackbar with
        // duration -1. On success the credentials handed on use the untrimmed password text, while
        // the request sent the trimmed text.
        if (response.errCode == 200) {
            val fragment = LoginSuccessFragment()
            baseActivity!!.supportFragmentManager
                .beginTransaction()
                .replace(R.id.ForgetPassword_fragment_container, fragment)
                .commit()
            fragment.setCredentials(1, email, edtNewPassword.text.toString())
        } else {
            showSnackbar(response.errMsg, -1)
        }
    }

    /**
     * Used as the doOnSubscribe, doOnSuccess and doOnError hooks in resetPassword; each holds only
     * the AppUtils built there.
     */
    private class ShowProgressConsumer(private val appUtils: AppUtils) : Consumer<Disposable> {


        override fun accept(t: Disposable) {
            appUtils.showProgress(false)
        }
    }

    private class HideProgressConsumer(private val appUtils: AppUtils) : Consumer<Response<InfoResponse>> {

        override fun accept(t: Response<InfoResponse>) {
            appUtils.hideProgress()
        }
    }

    private class ErrorConsumer(private val appUtils: AppUtils) : Consumer<Throwable> {


        override fun accept(t: Throwable) {
            appUtils.hideProgress()
        }
    }

    companion object {
        /**
         * Stores email and token under the same keys that onActivityCreated reads back.
         */
        fun newInstance(email: String, token: String): CreateNewPasswordFragment {
            return CreateNewPasswordFragment().apply {
                arguments = Bundle().apply {
                    putString("email", email)
                    putString("token", token)
                }
            }
        }
    }


}
