/*
 * Closes the given dialog whenever the view it is attached to is clicked.
 */
package com.selvotec.android.Adapter

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
