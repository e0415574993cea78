/*
 * Entry screen with two actions. Sign-in opens LoginActivity and, on Lollipop and newer, animates
 * the logo as a shared element. Sign-up opens SignUpActivity with an empty "handle" extra.
 */
package com.selvotec.android.Activity.General

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        btn_signin.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            // Scene transitions need API 21, so older devices start the login screen without the
            // shared-element animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //Check if device version is greater than kitkat
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this, findViewById<View>(R.id.img_logo), "trans_post_logo" // Now we provide a name to animate the element
                )
                startActivity(intent, options.toBundle())
            } else {
                startActivity(intent)
            }
        }

        signup.setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java).putExtra("handle", ""))
        }
    }
}
