/*
 * Adapts a CommonDialogFragment into a no-argument function that dismisses it, for use as a dialog
 * callback.
 */
package com.selvotec.android.Activity.Account

import com.selvotec.android.Constants.CommonDialogFragment

internal class DismissDialogAction(private val dialog: CommonDialogFragment) : () -> Unit {
    override fun invoke() {
        dismissDialog()
    }

    private fun dismissDialog() {
        dialog.dismiss()
    }

}
