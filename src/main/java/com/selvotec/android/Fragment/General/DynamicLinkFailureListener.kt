/*
 * Logs a warning, tagged with the sign-up activity's class name, whenever reading a pending
 * dynamic link fails.
 */
package com.selvotec.android.Fragment.General

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import com.selvotec.android.Activity.General.SignUpActivity

internal object DynamicLinkFailureListener : OnFailureListener {
    override fun onFailure(e: java.lang.Exception) {
        Log.w(SignUpActivity::class.java.simpleName, "getDynamicLink:onFailure", e)
    }
}
