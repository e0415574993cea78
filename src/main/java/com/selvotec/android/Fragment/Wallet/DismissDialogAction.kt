/*
 * Closes the given CommonDialogFragment when invoked, so it can be passed as a callback.
 */
package com.selvotec.android.Fragment.Wallet

import com.selvotec.android.Constants.CommonDialogFragment

class DismissDialogAction(private val dialog: CommonDialogFragment) : () -> Unit {

    override fun invoke() {
       dismissDialog()
    }
    fun dismissDialog(){
        dialog.dismiss()
    }
}
