/*
 * Hosts the sign-up flow in one fragment container. When the boolean "flag" extra is true, as
 * LoginActivity sends after a 403, it shows VerifyOtpFragment with the email and password extras.
 * Otherwise it shows SignUpFragment with the handle extra.
 */
package com.selvotec.android.Activity.General

import android.os.Bundle
import com.selvotec.android.Fragment.General.SignUpFragment
import com.selvotec.android.Fragment.General.VerifyOtpFragment
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity

class SignUpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        val flag = intent.getBooleanExtra("flag", false)
        val email = intent.getStringExtra("email")
        val pwd = intent.getStringExtra("password")
        val handle = intent.getStringExtra("handle")
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // disallowAddToBackStack() is applied only on the sign-up path, never on the OTP path.
        if (!flag){
            fragmentTransaction.disallowAddToBackStack()
        }
        // A missing handle becomes an empty string; email and pwd are passed as read and are null
        // when absent.
        fragmentTransaction.replace(R.id.Sign_fragment_container,
                if (flag) VerifyOtpFragment.newInstance(email,pwd,0) else SignUpFragment.newInstance(handle ?: "")).commit()
    }
}
