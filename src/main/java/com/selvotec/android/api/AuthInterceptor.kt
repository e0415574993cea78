/*
 * Adds the stored auth token, the device id, a per-request id and a device User-Agent to every
 * outgoing request, then reacts to the response status. A 401 or 403 logs the user out, a 412 or a
 * 503 opens a full-screen activity, and a 428 is passed to BottomNavigationActivity. Afterwards it
 * saves any token header the server returned, so the next request sends the refreshed token. The
 * response itself is always returned to the caller unchanged.
 */
package com.selvotec.android.api

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.NotingShowActivity
import com.selvotec.android.Activity.ServerMaintenance
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.Constants
import com.selvotec.android.SelvotecApplication

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor internal constructor(context: Context) : Interceptor {

    private val appContext: Context = context
    /**
     * The device id is computed once when the interceptor is built and is then reused for every
     * request.
     */
    private val deviceId: String = Constants.deviceId(context)

    override fun intercept(chain: Interceptor.Chain): Response {

        val original = chain.request()
        val builder2 = original.newBuilder()
        builder2.header("Authorization", AppPreferences.getEncryptedString(appContext, Constants.X_AUTH_TOKEN))
        builder2.header("x-mac-token", deviceId)
        // The current millisecond is appended to the device id, so device id abc at time 5000
        // gives abc5000; two requests in the same millisecond get the same id.
        builder2.header("x-request-id", deviceId + System.currentTimeMillis())
        builder2.header("User-Agent", "${Build.MANUFACTURER} ${Build.MODEL}")

        val newRequest = builder2.build()
        val response = chain.proceed(newRequest)

        if (response.code() == 403 || response.code() == 401) {
            // The whole URL string is treated as a path, so lastPathSegment is the text after its
            // final slash; for a URL ending in v1/user/login that is login.
            val uri = Uri.Builder().path(newRequest.url().toString()).build()

            // A rejected token ends the session, except on the login call itself
            if (uri.lastPathSegment != "login")
                (appContext as SelvotecApplication).logout()
        } else if (response.code() == 412) {
            val intent = Intent(appContext, NotingShowActivity::class.java)
            // The application context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            appContext.startActivity(intent)
        } else if (response.code() == 503) {
            val intent = Intent(appContext, ServerMaintenance::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            appContext.startActivity(intent)
        }else if (response.code() == 428){
            BottomNavigationActivity.onPreconditionRequired()
        }

        // The same constant names both the preference key and the response header. An absent or
        // empty header keeps the stored token, and because this step runs after the status
        // handling, a token sent with a 401 is still saved after logout.
        val token = response.header(Constants.X_AUTH_TOKEN, "") ?: ""
        if (token.isNotEmpty())
            AppPreferences.setEncryptedString(appContext, Constants.X_AUTH_TOKEN, token)
        return response
    }
}
