/*
 * Shows a user's profile through AccountFragment, taking the user id or "@handle" from the
 * "target_user_id" extra. The fragment's first argument marks whether the profile belongs to
 * someone other than the signed-in user.
 */
package com.selvotec.android.Activity.Account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.Account.AccountFragment
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity

class PublicProfileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_public_profile)

        // A missing extra throws IllegalArgumentException carrying this message.
        requireNotNull(intent.getStringExtra("target_user_id")) {
            "Please pass the intent value with key target_user_id"
        }
            .let { showProfile(it) }
    }

    private fun showProfile(it: String) {
        val selfUserId = AppPreferences.getEncryptedString(this, "user_id")
        val selfHandle = AppPreferences.getEncryptedString(this, "handle")

        // 1 when the profile belongs to someone other than the signed-in user, else 0
        val isAccountFragmentAnotherUser = if (!(it == selfUserId || it == "@$selfHandle")) 1 else 0

        supportFragmentManager.beginTransaction()
            .replace(R.id.frame_other_user, AccountFragment.newInstance(isAccountFragmentAnotherUser, it))
            .commit()
    }

    override fun onResume() {
        super.onResume()
        // Both resume and destroy set the shared pin-prompt flag back to true.
        BottomNavigationActivity.isPinPromptEnabled = true
    }

    override fun onDestroy() {
        super.onDestroy()
        BottomNavigationActivity.isPinPromptEnabled = true
    }

    companion object {
        fun newIntent(context: Context, userId: String): Intent {
            val intent = Intent(context, PublicProfileActivity::class.java)
            intent.putExtra("target_user_id", userId)
            return intent
        }
    }
}
