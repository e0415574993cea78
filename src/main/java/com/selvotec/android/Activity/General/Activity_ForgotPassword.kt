package com.selvotec.android.Activity.General

import android.os.Bundle
import com.selvotec.android.Fragment.General.ForgotPasswordFragment
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity

/**
 * Host for the forgot-password flow. Each step replaces the fragment in
 * ForgetPassword_fragment_container itself: ForgotPasswordFragment, then the OTP check, the new
 * password and the login-success screen.
 */
class Activity_ForgotPassword : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        // Only on a fresh start. After recreation the fragment manager restores whichever step was
        // showing, and replacing it here would send the user back to the first step.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.ForgetPassword_fragment_container, ForgotPasswordFragment())
                .commit()
        }
    }
}
