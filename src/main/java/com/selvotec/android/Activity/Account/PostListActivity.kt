/*
 * Hosts a ProfilePostFragment listing one user's posts of a given PostType, both read from the
 * launch extras, and titles the screen "Post" or "Trades", or leaves the title blank for any other
 * type.
 */
package com.selvotec.android.Activity.Account

import android.os.Bundle
import com.selvotec.android.Fragment.Account.ProfilePostFragment
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.PostType

class PostListActivity : BaseActivity() {

    private lateinit var mParamTargetUserId: String
    private lateinit var mParamPostType: PostType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_post)
        setupToolbar()
        // Both extras are required: a missing "target_user_id" throws IllegalArgumentException,
        // and a missing "type" makes the non-null cast fail.
        mParamTargetUserId = intent.getStringExtra("target_user_id") ?: throw IllegalArgumentException("target_user_id needed.")
        mParamPostType = intent.getSerializableExtra("type") as PostType
        title = when (mParamPostType) {
            PostType.mypost -> "Post"
            PostType.traded -> "Trades"
            else -> ""
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.frameLayoutPostContainer, ProfilePostFragment.create(mParamPostType, mParamTargetUserId, true))
            .commit()
    }

}
