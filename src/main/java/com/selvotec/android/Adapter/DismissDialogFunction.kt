/*
 * Wraps a CommonDialogFragment as a no-argument function that dismisses it when invoked.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.Constants.CommonDialogFragment

class DismissDialogFunction(private val dialog: CommonDialogFragment) : ()->Unit{
    override fun invoke() {
       dialog.dismiss()
    }
}
