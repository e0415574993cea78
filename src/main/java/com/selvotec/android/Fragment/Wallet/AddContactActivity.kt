/*
 * Shows the add-contact screen: it inflates its layout, sets up the toolbar and title, and raises
 * the contact fragment with an elevation. The bottom-navigation PIN prompt flag is set off on
 * create and back on on destroy.
 */
package com.selvotec.android.Fragment.Wallet

import android.os.Bundle
import androidx.core.view.ViewCompat
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Constants.DimensionUtils
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import kotlinx.android.synthetic.main.activity_add_contact.*

class AddContactActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_contact)
        setupToolbar()
        title = "Add Contact"
        BottomNavigationActivity.setPinPromptEnabled(false)
        // The elevation is a dimension resource converted to pixels for this context.
        ViewCompat.setElevation(contactFragment, DimensionUtils.dimenResToPixels(R.dimen._2sdp, this))
    }

    override fun onDestroy() {
        super.onDestroy()
        BottomNavigationActivity.setPinPromptEnabled(true)
    }
}
