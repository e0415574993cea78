/*
 * Hosts a KeywordAccountFragment for the logged-in user's keyword posts. It shows the owned,
 * last-payout and lifetime-earning totals that the fragment reports back through
 * MyDetailsListener.showSummary. AppUtils.accountMode is 1 from onCreate until onDestroy resets it
 * to 0.
 */
package com.selvotec.android.Activity.Hashtag

import com.selvotec.android.ViewIds
import android.os.Bundle
import android.widget.TextView
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.Account.KeywordAccountFragment
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.PostType
import com.selvotec.android.utils.formatNumberTwoToFourDecimals

class ManageHashtagActivity : BaseActivity(), KeywordAccountFragment.MyDetailsListener {

    private lateinit var hashTagListFragment: KeywordAccountFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_manage_hashtag)
        setupToolbar()
        setTitle("Manage Hashtag")

        //load from preference
        val type = PostType.keyword
        // The fragment is keyed by the user id stored in encrypted preferences.
        val loginUserId =
            AppPreferences.getEncryptedString(this, "user_id");


        hashTagListFragment = KeywordAccountFragment.newInstance(type, loginUserId)

        AppUtils.accountMode = 1

        val fm = supportFragmentManager

        val ft = fm.beginTransaction()
        // Runs on every onCreate, so a recreated activity swaps in a fresh fragment.
        ft.replace(
            R.id.fl_manage_hashtag,
            hashTagListFragment
        ).commit()
    }


    override fun showSummary(ownedData: String, lifetimeEarning: String, lastPayout: String) {
        if (ownedData != "null") {
            findViewById<TextView>(ViewIds.Id.txt_owned).text = ownedData
        }
        if (lastPayout != "null") {
            findViewById<TextView>(ViewIds.Id.txt_lastpayout).text =
                formatNumberTwoToFourDecimals(lastPayout.toDouble()) + " ITD"
        }
        if (lifetimeEarning != "null") {
            findViewById<TextView>(ViewIds.Id.txt_lifetimeearning).text =
                formatNumberTwoToFourDecimals(lifetimeEarning.toDouble()) + " ITD"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AppUtils.accountMode = 0

    }
}
