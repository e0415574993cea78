/*
 * Shows the contact list screen with the toolbar and action bar configured and the soft keyboard
 * hidden at start. Like the add-contact screen, it sets the bottom-navigation PIN prompt flag off
 * on create and back on on destroy.
 */
package com.selvotec.android.Fragment.Wallet

import android.os.Bundle
import androidx.core.view.ViewCompat
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Constants.DimensionUtils
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import kotlinx.android.synthetic.main.activity_contact_list.*

class ContactListActivity : BaseActivity() {

    companion object

    private var filter = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_list)
        setupToolbar()
        title = "Contact"
        configureActionBar()
        hideSoftInput()

        BottomNavigationActivity.setPinPromptEnabled(false)
        // Uses a larger elevation dimension than the add-contact screen, converted to pixels for
        // this context.
        ViewCompat.setElevation(fragmentContainer, DimensionUtils.dimenResToPixels(R.dimen._10sdp, this))
    }

    override fun onDestroy() {
        super.onDestroy()
        BottomNavigationActivity.setPinPromptEnabled(true)
    }
}
