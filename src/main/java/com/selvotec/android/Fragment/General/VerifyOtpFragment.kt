/*
 * Runs a four-box OTP entry screen for two flows picked by the flag argument: 1 for a forgotten
 * password and 0 for signup. The verify button joins the four digits and sends them with the email
 * to one of two endpoints. On success the forgot flow shows CreateNewPasswordFragment with the
 * OTP, while the signup flow gets a push token and logs in with the stored email and password. A
 * successful login writes profile fields to AppPreferences and the session, then starts one of
 * three activities and finishes the task. Every network call switches between the verify button
 * and the progress bar through showProgress and hideProgress.
 */
package com.selvotec.android.Fragment.General

import com.selvotec.android.ViewIds
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.Mpin.MpinActivity
import com.selvotec.android.Activity.NewsFeed.Activity_addpeople
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Constants.SessionManager
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.LoginResponse
import com.selvotec.android.Model.VerifyOTP
import com.selvotec.android.Model.api_requests.LoginRQ
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.addAutoClearWatcher
import com.selvotec.android.utils.clearOnFocus
import com.selvotec.android.utils.savePreferenceSettings
import com.selvotec.android.utils.setBackspaceNavigation
import com.selvotec.android.utils.subscribeWithResponse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class VerifyOtpFragment : BaseFragment(), View.OnClickListener {

  /**
   * email goes with every verify and resend call, and with password is reused for the signup
   * login; both are read only from the arguments bundle.
   */
  private var email: String? = null
  private var password: String? = null
  /**
   * flag picks the flow: 1 makes the back key pop, calls verifyForgotPassword and resends with
   * type "forgot"; 0 takes the signup path to login.
   */
  var flag = 0
    private set
  /**
   * Holds the digits joined at the last verify click, e.g. boxes "4","0","7","1" give "4071"; the
   * verify calls send it, and the forgot flow passes it on as the token.
   */
  private var otp: String? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_verify_account_otp, container, false)
  }

  /**
   * Runs once the view exists, so setupOtpFields can use requireView.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    setupOtpFields()

    view?.apply {
      // The root view must be focusable and focused to get key events, or the back key listener
      // below would never fire.
      isFocusableInTouchMode = true
      requestFocus()
      setOnKeyListener { _, keyCode, _ ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          // In the forgot flow the back key pops this fragment and consumes the event; returning
          // false leaves the back key to the activity's normal handling.
          if (flag == 1) { // Forgot password flow
            navigateBack()
            true
          } else {
            false
          }
        } else {
          false
        }
      }
    }
    // With no bundle, email and password stay null and flag stays 0, which selects signup.
    arguments?.let { args ->
      email = args.getString("email")
      password = args.getString("password")
      flag = args.getInt("flag")
    }
  }

  private fun navigateBack() {
    baseActivity.supportFragmentManager.popBackStack()
  }

  override fun onClick(v: View) {
    when (v.id) {
      R.id.txt_resend_otp -> resendOtp()
      R.id.verifybutton -> {
        // Each box's text is read fresh; the verify path runs only when all four boxes are
        // non-empty, so a click with any box blank does nothing.
        val edtOtp1 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp1).text.toString()
        val edtOtp2 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp2).text.toString()
        val edtOtp3 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp3).text.toString()
        val edtOtp4 = requireView().findViewById<EditText>(ViewIds.Id.edtOtp4).text.toString()
        when {
          edtOtp1.isNotEmpty() && edtOtp2.isNotEmpty() && edtOtp3.isNotEmpty() && edtOtp4.isNotEmpty() -> {
            otp = edtOtp1 + edtOtp2 + edtOtp3 + edtOtp4
            if (!otp?.trim().equals("", ignoreCase = true)) {
              submitOtp()
            } else {
              baseActivity.showIndefiniteSnackbar(resources.getString(R.string.please_enter_otp))
            }
          }
        }
      }
    }
  }

  /**
   * Links the boxes through extension helpers: forward links from boxes 1–3 to the next box,
   * backspace links from boxes 2–4 to the one before, and clearOnFocus on all four.
   */
  private fun setupOtpFields() {
    // Setup back button
    requireView().findViewById<Toolbar>(ViewIds.Id.toolbar).setNavigationOnClickListener { navigateBack() }
    requireView().findViewById<EditText>(ViewIds.Id.edtOtp1).requestFocus()
    
    // Setup OTP field auto-clear and navigation
    requireView().findViewById<EditText>(ViewIds.Id.edtOtp1).addAutoClearWatcher(requireView().findViewById<EditText>(ViewIds.Id.edtOtp2))
    requireView().findViewById<EditText>(ViewIds.Id.edtOtp2).addAutoClearWatcher(requireView().findViewById<EditText>(ViewIds.Id.edtOtp3))
    requireView().findViewById<EditText>(ViewIds.Id.edtOtp3).addAutoClearWatcher(requireView().findViewById<EditText>(ViewIds.Id.edtOtp4))
    
    // Setup backspace navigation
    requireView().findViewById<EditText>(ViewIds.Id.edtOtp2).setBackspaceNavigation(requireView().findViewById<EditText>(ViewIds.Id.edtOtp1))
    requireView().findViewById<EditText>(ViewIds.Id.edtOtp3).setBackspaceNavigation(requireView().findViewById<EditText>(ViewIds.Id.edtOtp2))
    requireView().findViewById<EditText>(ViewIds.Id.edtOtp4).setBackspaceNavigation(requireView().findViewById<EditText>(ViewIds.Id.edtOtp3))
    
    // Setup clear on focus
    requireView().findViewById<EditText>(ViewIds.Id.edtOtp1).clearOnFocus()
    requireView().findViewById<EditText>(ViewIds.Id.edtOtp2).clearOnFocus()
    requireView().findViewById<EditText>(ViewIds.Id.edtOtp3).clearOnFocus()
    requireView().findViewById<EditText>(ViewIds.Id.edtOtp4).clearOnFocus()
    
    // Setup click listeners
    requireView().findViewById<TextView>(ViewIds.Id.txt_resend_otp).setOnClickListener(this)
    // Both clickable views go to onClick, which dispatches on the view id.
    requireView().findViewById<Button>(ViewIds.Id.verifybutton).setOnClickListener(this)
  }

  /**
   * flag 1 calls verifyForgotOtp; any other value calls verifySignupOtp.
   */
  fun submitOtp() {
    if (flag == 1) {
      verifyForgotOtp()
    } else {
      verifySignupOtp()
    }
  }

  /**
   * Verifies OTP for forgot password flow
   */
  private fun verifyForgotOtp() {
    // This service is the only one fetched with baseActivity passed in. The call runs on the io
    // scheduler and results come back on the main thread, where the view is touched; progress
    // shows on subscribe and hides on success or error.
    val observable = ApiUtils.getAPIService(baseActivity)
      .verifyForgotPassword(otp, email)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doOnSubscribe { showProgress() }
      .doOnError { hideProgress() }
      .doOnSuccess { hideProgress() }
    
    addDisposable(observable.subscribeWithResponse { response -> handleForgotOtpResponse(response) })
  }

  /**
   * Hides the verify button and shows the spinner; hideProgress does the reverse. Both use
   * requireView, so the view must still exist.
   */
  override fun showProgress() {
    requireView().findViewById<Button>(ViewIds.Id.verifybutton).visibility = View.INVISIBLE
    requireView().findViewById<ProgressBar>(ViewIds.Id.pbLoadingVerify).visibility = View.VISIBLE
  }

  override fun hideProgress() {
    requireView().findViewById<Button>(ViewIds.Id.verifybutton).visibility = View.VISIBLE
    requireView().findViewById<ProgressBar>(ViewIds.Id.pbLoadingVerify).visibility = View.INVISIBLE
  }

  private fun handleForgotOtpResponse(response: BaseResponse<InfoResponse>) {
    when (response.errCode) {
      // A 200 with null data does nothing: no navigation and no message.
      200 -> {
        response.data?.let {
          openNextScreen(otp ?: "")
        }
      }
      else -> {
        // Any code other than 200 shows the server's errMsg.
        showSnackbar(response.errMsg, -1)
      }
    }
  }

  /**
   * Verifies OTP for signup flow
   */
  private fun verifySignupOtp() {
    val observable = ApiUtils.getAPIService()
      .verifyAccount(otp, email)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doOnSubscribe { showProgress() }
      .doOnError { hideProgress() }
      .doOnSuccess { hideProgress() }
    
    addDisposable(observable.subscribeWithResponse { response -> handleSignupOtpResponse(response) })
  }

  private fun handleSignupOtpResponse(response: BaseResponse<VerifyOTP>) {
    when (response.errCode) {
      200 -> {
        // The body of the signup verification reply is not read; any 200 moves on to login.
        openNextScreen("")
      }
      else -> {
        showSnackbar(response.errMsg, -1)
      }
    }
  }

  /**
   * flag 0 goes to requestFcmToken, which starts its own calls. Any other value puts
   * CreateNewPasswordFragment on the back stack so back returns here, and needs a non-null email.
   */
  private fun openNextScreen(token: String) {
    val fragmentTransaction = baseActivity.supportFragmentManager.beginTransaction()
    
    if (flag == 0) {
      requestFcmToken()
    } else {
      val createPasswordFragment = CreateNewPasswordFragment.newInstance(email!!, token)
      fragmentTransaction.replace(R.id.ForgetPassword_fragment_container, createPasswordFragment).addToBackStack("")
    }
    fragmentTransaction.commit()
  }

  private fun requestFcmToken() {
    val firebaseToken = AppPreferences.getEncryptedStringWithDefault(baseActivity, "firebase_token", "")
    // An empty stored token means none has been saved yet, so one is fetched first. The progress
    // indicator shown here stays visible until the login call's handlers hide it; without a token
    // the login goes on with an empty one, as LoginActivity's does.
    if (firebaseToken == "") {
      showProgress()
      FirebaseInstanceId.getInstance().instanceId
          .addOnSuccessListener(object: OnSuccessListener<InstanceIdResult> {
        override fun onSuccess(instanceIdResult: InstanceIdResult) {
          val updatedToken = instanceIdResult.token
          loginWithToken(updatedToken)
        }
      })
          .addOnFailureListener { loginWithToken("") }
          .addOnCompleteListener(EmptyCompleteListener)
    } else {
      loginWithToken(firebaseToken)
    }
  }

  /**
   * Login with token for signup flow
   */
  fun loginWithToken(token: String) {
    // A null email or password becomes an empty string; the device's Android id from AppUtils is
    // sent along with the push token.
    val loginRQ = LoginRQ(
      this.email ?: "",
      this.password ?: "",
      token,
      AppUtils.getAndroidId(baseActivity))
    val observable = ApiUtils.getAPIService()
      .login(loginRQ)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doOnSubscribe { showProgress() }
      .doOnError { hideProgress() }
      .doOnSuccess { hideProgress() }
    
    addDisposable(observable.subscribeWithResponse { response -> handleLoginResponse(response) })
  }

  private fun handleLoginResponse(response: BaseResponse<LoginResponse>) {
    when (response.errCode) {
      200 -> {
        // data may be null, and then saveLoginData does nothing.
        saveLoginData(response.data)
      }
      else -> {
        baseActivity.showIndefiniteSnackbar(response.errMsg)
      }
    }
  }

  /**
   * Saves user data and navigates to the next screen
   */
  private fun saveLoginData(loginResponse: LoginResponse?) {
    loginResponse?.let {
      AppPreferences.setEncryptedString(baseActivity, "profile_image", it.profile_pic)
      AppPreferences.setEncryptedString(baseActivity, "user_id", it.userId)
      AppPreferences.setEncryptedString(baseActivity, "first_name", it.firstName)
      AppPreferences.setEncryptedString(baseActivity, "last_name", it.lastName)
      AppPreferences.setEncryptedString(baseActivity, "handle", it.handle)
      AppPreferences.setEncryptedString(baseActivity, "email", it.email)
      AppPreferences.setInt(baseActivity, "followcount", it.followings)
      AppPreferences.setEncryptedString(baseActivity, "gender", it.gender)
      AppPreferences.setEncryptedString(baseActivity, "fee", "5.0")
      AppPreferences.setBoolean(baseActivity, "isTpinSet", it.isTpinSet)
      
      // Save preference settings
      it.prefereces?.savePreferenceSettings(baseActivity)
      
      // Store the session user
      val sessionManager = SessionManager.getOrCreateInstance(baseActivity)
      // userId and email must be non-null here; a null in either throws before any navigation.
      sessionManager.saveUser(it.userId!!, it.email!!)
      
      // Navigate based on user state
      val intent = when {
        !it.isTpinSet -> Intent(baseActivity, MpinActivity::class.java)
        it.followings < 5 -> Intent(baseActivity, Activity_addpeople::class.java)
        else -> Intent(baseActivity, BottomNavigationActivity::class.java)
      }
      // The flags start the target in a fresh, cleared task, and finishAffinity closes this task's
      // activities, so back cannot return to the OTP screen.
      intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
      startActivity(intent)
      baseActivity.finishAffinity()
    }
  }

  /**
   * Resends OTP
   */
  fun resendOtp() {
    // The resend type follows flag: 1 gives "forgot", any other value "signup".
    val type = if (flag == 1) "forgot" else "signup"
    val observable = ApiUtils.getAPIService()
      .resendCode(email, type)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doOnSubscribe { showProgress() }
      .doOnError { hideProgress() }
      .doOnSuccess { hideProgress() }
    
    addDisposable(observable.subscribeWithResponse { response -> handleResendResponse(response) })
  }

  private fun handleResendResponse(response: BaseResponse<InfoResponse>) {
    val message = when (response.errCode) {
      // On 200 the message from data is used, falling back to errMsg when data or its message is
      // null.
      200 -> response.data?.message ?: response.errMsg
      else -> response.errMsg
    }
    showSnackbar(message, -1)
  }

  /**
   * A no-op completion listener for the instance id task.
   */
  object EmptyCompleteListener : OnCompleteListener<InstanceIdResult> {
    override fun onComplete(task: Task<InstanceIdResult>) {}
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
  
  companion object {
    /**
     * Create a new instance of the fragment with the provided arguments
     */
    fun newInstance(email: String?, password: String?, flag: Int?): VerifyOtpFragment {
      val fragment = VerifyOtpFragment()
      val args = Bundle()
      args.putString("email", email)
      args.putString("password", password)
      args.putInt("flag", flag!!)
      fragment.arguments = args
      return fragment
    }
  }
}
