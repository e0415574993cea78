/*
 * Opens an edit screen for one contact: it unwraps the Parceler-wrapped Contact from the "contact"
 * intent extra and shows it in a WalletContactFragment placed in fragmentContainer.
 */
package com.selvotec.android.Fragment.Wallet

import android.os.Bundle

import com.selvotec.android.Model.Contact
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity

import org.parceler.Parcels

class EditContactActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_contact)
        setupToolbar()
        title = "Edit Contact"

        val contact = Parcels.unwrap<Contact>(intent.getParcelableExtra("contact"))

        val walletContactFragment = WalletContactFragment.newInstance(contact)
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, walletContactFragment).commit()
    }
}
