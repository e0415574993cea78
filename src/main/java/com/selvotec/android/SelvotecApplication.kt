package com.selvotec.android

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.google.firebase.analytics.FirebaseAnalytics
import com.selvotec.android.Constants.SessionManager
import com.selvotec.android.Model.CreditViewModel
import com.selvotec.android.api.RetrofitClient
import io.socket.client.IO
import io.socket.client.Socket

/**
 * The app's process-wide state: its own instance, one CreditViewModel shared by every screen, the
 * analytics instance and one socket.io connection.
 */
class SelvotecApplication : Application(), ViewModelStoreOwner {

    companion object {
        /**
         * Read before onCreate (for example, by a ContentProvider, which starts earlier), this
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: SelvotecApplication

        @JvmStatic
        fun getInstance(): SelvotecApplication = instance

        @JvmStatic
        fun getAppContext(): Context = instance.applicationContext
    }

    /**
     * Never cleared, so models kept here live as long as the process.
     */
    private val appViewModelStore = ViewModelStore()
    private var socket: Socket? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        com.google.firebase.FirebaseApp.initializeApp(this)
    }

    override fun getViewModelStore(): ViewModelStore = appViewModelStore

    fun getFirebaseAnalytics(): FirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    /**
     * The same model for every caller, whatever screen asks, since it lives in the application's
     * own store.
     */
    fun getCreditViewModel(context: Context): CreditViewModel? =
        ViewModelProvider(this).get(CreditViewModel::class.java)

    /**
     * Built on first use. The server is the system property selvotec.socketUrl, else the host of
     * the API base URL.
     */
    @Synchronized
    fun getSocket(): Socket? {
        // Under @Synchronized, two threads calling at once still get the same single socket.
        if (socket == null) {
            val baseUrl = RetrofitClient.getClient().baseUrl()
            val defaultUrl = "${baseUrl.scheme()}://${baseUrl.host()}:${baseUrl.port()}"
            // The property is read only on the first call; changing it later doesn't affect the
            // existing socket.
            socket = IO.socket(System.getProperty("selvotec.socketUrl", defaultUrl))
        }
        return socket
    }

    /**
     * Ends the session and opens the login screen. Called from network threads, so the work is
     * posted to the main thread and runs there one call at a time.
     */
    fun logout() {
        // Posts run in order on the main looper, so overlapping logouts never run concurrently.
        Handler(Looper.getMainLooper()).post {
            SessionManager.getOrCreateInstance(this).logout()
        }
    }
}
