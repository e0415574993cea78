/*
 * Keeps the login flag and user details in a private SharedPreferences file, and opens
 * LoginActivity when no session exists or on logout. A single shared instance is created lazily by
 * getOrCreateInstance and kept in the companion.
 */
package com.selvotec.android.Constants

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.selvotec.android.Activity.General.LoginActivity
import com.selvotec.android.utils.encryptAes

class SessionManager(private val context: Context) {

    companion object Provider {
        private var instance: SessionManager? = null
        private var prefName = "SelvotecApp"

        private var keyIsLoggedIn = "IsLoggedIn"
        private var keyName = "name"
        private var keyEmail = "email"

        fun getInstance(): SessionManager? {
            return instance
        }

        fun setInstance(instance: SessionManager?) {
            Provider.instance = instance
        }

        /**
         * Only the context from the first call is kept; later contexts are ignored while an
         * instance exists.
         */
        fun getOrCreateInstance(context: Context): SessionManager {
            if (getInstance() == null) {
                setInstance(SessionManager(context))
            }
            return getInstance()!!
        }
    }

    private val preferences: SharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)

    fun isLoggedIn(): Boolean {
        return preferences.getBoolean(keyIsLoggedIn, false)
    }

    /**
     * Name and email are stored after encryptAes. apply writes to disk in the background, but the
     * in-memory value updates at once, so isLoggedIn returns true straight away.
     */
    fun saveUser(name: String, email: String) {
        preferences.edit()
            .putBoolean(keyIsLoggedIn, true)
            .putString(keyName, name.encryptAes())
            .putString(keyEmail, email.encryptAes())
            .apply()
    }

    /**
     * Returns false after launching login. NEW_TASK is needed because the stored context may not
     * be an Activity.
     */
    fun requireLogin(): Boolean {
        if (!isLoggedIn()) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return false
        }
        return true
    }

    fun logout() {
        // Clears every key in this preferences file, not only the three named keys.
        preferences.edit().clear().apply()
        AppPreferences.saveAccountState(context)
        val intent = Intent(context, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK replaces the whole task, so Back cannot return to
        // screens that were open before logout.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
        if (context is Activity) {
            context.finishAffinity()
        }
    }

}
