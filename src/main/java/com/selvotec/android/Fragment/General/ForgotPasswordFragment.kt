/*
 * Checks the email typed into the forgot-password form and, once it passes both checks, sends a
 * reset request to the API for that address. The toolbar is set up in onCreateView, and the button
 * listener is attached later in onActivityCreated. Progress is shown through a Constants instance
 * while the request runs. A response with errCode 200 replaces the container with
 * VerifyOtpFragment for the same email, and any other code shows the server's message under the
 * email field.
 */
package com.selvotec.android.Fragment.General

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.selvotec.android.Constants.Constants
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.ForgorPasswordModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import kotlinx.android.synthetic.main.fragment_forget_password.*

class ForgotPasswordFragment : BaseFragment() {


    lateinit var constants: Constants
    // Nullable because it is only found after the layout is inflated in onCreateView.
    private var toolbar: Toolbar?=null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_forget_password, container, false)
        toolbar=view.findViewById(R.id.toolbar)
        toolbar!!.title="Forgot Password"
        toolbar!!.setNavigationOnClickListener {
            baseActivity!!.onBackPressed()
        }


        return view


    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Attached here rather than in onCreateView because the synthetic view properties resolve
        // through the fragment's view, which exists only after onCreateView has returned.
        btnForgotPasswordSubmit.setOnClickListener {
            // Emptiness is tested before format, so only one message shows at a time; for example
            // "abc" passes this test, fails isValidEmail and gets err_msg_valid_email.
            if(edtFPEmail.text.toString().isEmpty()){
                ilFPEmail.isErrorEnabled=true
                ilFPEmail.error=getString(R.string.err_msg_email)
            }else{
                ilFPEmail.isErrorEnabled=false
                if(!Constants.isValidEmail(edtFPEmail.text.toString())){
                    ilFPEmail.isErrorEnabled = true
                    ilFPEmail.error = getString(R.string.err_msg_valid_email)
                }else{
                    ilFPEmail.isErrorEnabled=false
                    requestReset()
                }
            }
        }
    }

    private fun requestReset() {
        // Rebuilt from the current activity on each request; the same instance shows the progress
        // dialog on subscribe and hides it on success or error.
        constants = Constants(activity)
        val apiService = ApiUtils.getAPIService(activity)
        // The call runs on the io scheduler and its callbacks come back on the main thread, so the
        // handler can touch views directly.
        val call = apiService.forgotPassword(edtFPEmail.text.toString())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe { constants.showProgress(false) }
            .doOnError { constants.hideProgressDialog() }
            .doOnSuccess { constants.hideProgressDialog() }
        addDisposable(subscribeWithResponse(call, ::getResetResponseHandler))
    }

    private fun getResetResponseHandler(data: BaseResponse<ForgorPasswordModel>) {

        // The email is read again from the field when the response arrives, not taken from the
        // request.
        if(data.errCode==200){
            val fragment =
                VerifyOtpFragment.newInstance(edtFPEmail.text.toString(), "", 1)
            val fragmentTransaction = baseActivity!!.supportFragmentManager.beginTransaction()
            // Added to the back stack so that Back returns to this form.
            fragmentTransaction.replace(R.id.ForgetPassword_fragment_container, fragment)
                .addToBackStack("")
            fragmentTransaction.commit()

        }else{
            ilFPEmail.isErrorEnabled = true
            ilFPEmail.error = data.errMsg
        }

    }


}
