package com.selvotec.android.Activity.NewsFeed

import android.os.Bundle
import com.selvotec.android.base.BaseActivity

/**
 * First-run gate started after sign-in while fewer than 5 accounts are followed. It forwards to
 * UserListActivity in first-time follow mode, which keeps the count and leaves for home at 5.
 */
class Activity_addpeople : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishes straight away, so going back from the user list does not return to this empty
        // screen.
        startActivity(UserListActivity.createIntent(this, UserListActivity.UserListMode.MODE_FIRST_TIME_FOLLOW))
        finish()
    }
}
