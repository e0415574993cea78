/*
 * Sets a fixed success message on the view's txt_success_message TextView; a null view or a
 * missing TextView is skipped.
 */
package com.selvotec.android.Fragment.Wallet

import android.view.View
import android.widget.TextView

object ShowSuccessMessage : (View?) -> Unit {
    override fun invoke(p1: View?) {
       setSuccessText(p1)
    }

    fun setSuccessText(view: View?) {
        view?.let {
            view.findViewById<TextView?>(com.selvotec.android.R.id.txt_success_message)?.text = "Requested Successfully"
        }
    }
}
