// A small stand-in for the YouTube Android Player API (com.google.android.youtube.player), not the
// library itself: written for this app from its own calls, because no registry serves that API.
// It plays nothing and uses no network: the player records what it was asked to cue or load and
// reports the player states to the listener as a device would.
package com.google.android.youtube.player

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog

enum class YouTubeInitializationResult {
    SUCCESS, INTERNAL_ERROR, UNKNOWN_ERROR, SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED,
    SERVICE_INVALID, ERROR_CONNECTING_TO_SERVICE, CLIENT_LIBRARY_UPDATE_REQUIRED, NETWORK_ERROR,
    DEVELOPER_KEY_INVALID, INVALID_APPLICATION_SIGNATURE;

    /** Whether the user can fix it (install, update or enable the player service). */
    val isUserRecoverableError: Boolean
        get() = this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED || this == SERVICE_DISABLED

    /**
     * Ignores requestCode and only dismisses; the library's dialog can open the fix.
     */
    fun getErrorDialog(activity: Activity, requestCode: Int): Dialog =
        AlertDialog.Builder(activity)
            .setMessage("The video player is not available ()")
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .create()
}
