/*
 * Handles the Accept and Decline buttons of a follow-request notification. It dismisses that
 * notification and then, for either of the two known actions, sends the matching response for the
 * sender id to the API. The intents come from the notification builder, which puts the "ouser_id"
 * and "push_notification_id" extras on them.
 */
package com.selvotec.android.firebase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.selvotec.android.commons.widgets.AcceptDeclineView
import com.selvotec.android.api.ApiUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class FireBaseActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        val ouserId: String = intent?.getStringExtra("ouser_id") ?: ""
        val notificationId = intent?.getIntExtra("push_notification_id", 0) ?: 0

        // The notification is dismissed before the action is checked, so it goes away even for an
        // unknown action; a missing id gives 0.
        NotificationManagerCompat.from(context).cancel(notificationId)

        Log.d(FireBaseActionReceiver::class.java.simpleName,  "${action}: $ouserId $notificationId");

        if (action != null) {
            when (action) {
                "com.selvotec.android.accept",
                "com.selvotec.android.decline" -> {
                    handleAction(context, action, ouserId, notificationId)
                }
                else -> {
                }
            }
        }
    }

    private fun handleAction(context: Context, action: String, ouserId: String, notificationId: Int) {
        // Only the accept and decline actions reach here, so anything other than accept means
        // decline.
        val responseAction = if (action == "com.selvotec.android.accept") {
            AcceptDeclineView.ResponseAction.ACCEPT
        } else {
            AcceptDeclineView.ResponseAction.DECLINE
        }

        // Fire-and-forget: the result is not observed and any error is ignored, and a missing
        // sender id is sent as an empty string.
        ApiUtils.getApiService().requestFollow(ouserId, responseAction.code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, { })
    }
}
