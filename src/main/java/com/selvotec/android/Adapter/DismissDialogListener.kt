/*
 * Dismisses the given dialog when the view it is attached to is clicked.
 */
package com.selvotec.android.Adapter

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissDialogListener(private val dialog: AlertDialog) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
