/*
 * No-argument function that dismisses the given CommonDialogFragment, behaving exactly like
 * DismissDialogFunction.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.Constants.CommonDialogFragment

class DismissSheetFunction(private val dialog: CommonDialogFragment):()->Unit{
    override fun invoke() {
        dialog.dismiss()
    }
}
