/*
 * Runs the launch screen: it asks for phone-state, storage and contacts permissions, asks the
 * server about app updates and feature settings, and then picks the next screen. Control passes
 * from onCreate to requestPermissions. Once phone state is granted, CheckAppUpdate runs, and
 * AppUpdateCallback either shows an update dialog or calls navigateNext. navigateNext calls
 * getDecorRoot to register the device when no key pair is stored; otherwise, after splashDelay, it
 * routes by login state and stored preferences. These steps share their state through
 * AppPreferences: the update check writes flags that the delayed navigation block reads later.
 */
package com.selvotec.android.Activity.General

import com.selvotec.android.ViewIds
import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.Mpin.MpinActivity
import com.selvotec.android.Activity.NewsFeed.Activity_addpeople
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Constants.SessionManager
import com.selvotec.android.contacts.PhoneContactSync
import com.selvotec.android.Model.AppUpdateModel
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.DeviceRegistrationResponse
import com.selvotec.android.Model.PhoneContact
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Holds its own state only in instance fields; everything that must survive is written to
 * AppPreferences.
 */
class Activity_SplashScreen : BaseActivity() {


    companion object {
        /**
         * Delay in milliseconds before leaving the splash screen, used by both the registration
         * path and navigateNext.
         */
        private var splashDelay: Int = 1000
    }

    /**
     * Both onCreate and the Retry action fill this list, and the same instance is passed to
     * requestPermissions, so a retry replaces its contents.
     */
    private val permissions: MutableList<String> = ArrayList<String>()
    private val TAG = "SplashScreenActivity"
    private var contacts: ArrayList<PhoneContact> = ArrayList()
    /**
     * Lazily created cache of views looked up by id, filled by getViewById.
     */
    private var views: HashMap<Int?, View?>? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splashscreen)

        // All four permissions are requested together, but only READ_PHONE_STATE decides whether
        // startup continues.
        permissions.add(Manifest.permission.READ_PHONE_STATE)
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissions.add(Manifest.permission.READ_CONTACTS)

        // The lookup goes through the cache in getViewById; the !! fails if the layout has no such
        // view.
        val version = (getViewById(ViewIds.Id.txtVersion) as TextView?)!!
        version.text = "Version 2.1.1"
        requestPermissions(permissions)
    }

    /**
     * Asks for the given permissions with Dexter and continues startup from the listener once the
     * user has answered.
     */
    private fun requestPermissions(requiredPermissions: MutableList<String>) {
        Dexter.withActivity(this)
            .withPermissions(requiredPermissions)
            .withListener(object : MultiplePermissionsListener {
                // A report can grant some permissions and deny others, so each permission is
                // looked up by name among the granted responses.
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    val granteTelephone =
                        report.grantedPermissionResponses.firstOrNull { s -> s.permissionName == Manifest.permission.READ_PHONE_STATE }
                    val grantedContact =
                        report.grantedPermissionResponses.firstOrNull { s -> s.permissionName == Manifest.permission.READ_CONTACTS }

                    // Phone-state access is required to go on; the contacts grant, which may be
                    // null, is passed along only to decide later whether to start contact sync.
                    if (granteTelephone != null) {
                        CheckAppUpdate(grantedContact)
                    } else {
                        showSnackbarWithActionDuration(
                            "Please grant Phone Calls permission",
                            "Retry",
                            -2 // indefinite duration
                        ) { view: View ->
                            requiredPermissions.clear()
                            // Retry asks again for phone state alone, since the other permissions
                            // are not needed to continue.
                            requiredPermissions.add(Manifest.permission.READ_PHONE_STATE)
                            requestPermissions(requiredPermissions)
                        }
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Continues the system request without showing any rationale of its own.
                    token.continuePermissionRequest()
                }
            })
            .onSameThread()
            .withErrorListener {
                // If Dexter reports an error, the activity shows a message and closes instead of
                // continuing startup.
                Toast.makeText(
                    applicationContext,
                    "Something went wrong. Kindly Restart the Application",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
            .check()
    }

    /**
     * Registers this device with the server. navigateNext reaches this only when no public or
     * private key is stored.
     */
    fun getDecorRoot() {
        val params: MutableMap<String, String> = HashMap()
        params.put("device_type", "mobile")
        params.put("device_platform", "android")
        params.put("device_id", AppUtils.getAndroidId(this))
        // Falls back to "0" when no device id is available, so the parameter is always sent.
        params.put("device_imei", AppUtils.getDeviceId2(this) ?: "0")

        // The request runs on the io scheduler and the result is handled on the main thread, where
        // the callback may start activities.
        addDisposable(
            ApiUtils.getApiService(this).registerDevice(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWithResponse(DeviceRegistrationCallback())
        )
    }

    /**
     * Callback class for handling the device registration response.
     */
    private inner class DeviceRegistrationCallback : (BaseResponse<DeviceRegistrationResponse>) -> Unit {
        /**
         * Given to subscribeWithResponse as a plain function value, so invoke is what receives the
         * registration result.
         */
        override fun invoke(response: BaseResponse<DeviceRegistrationResponse>) {
            handleRegistrationResponse(response)
        }

        private fun handleRegistrationResponse(response: BaseResponse<DeviceRegistrationResponse>) {
            // Only a 200 code is acted on; any other code leaves the splash screen in place.
            if (response.errCode == 200) {

                response.data?.let { deviceResponse ->
                    val pubkey = deviceResponse.publicKey
                    val prikey = deviceResponse.privateKey

                    // The stored keys make navigateNext skip registration on later launches.
                    AppPreferences.setEncryptedString(this@Activity_SplashScreen, "public_key", pubkey)
                    AppPreferences.setEncryptedString(this@Activity_SplashScreen, "private_key", prikey)

                    Handler().postDelayed({
                        // A newly registered device always goes to HomeActivity, without the login
                        // or MPIN checks in navigateNext.
                        val intent = Intent(this@Activity_SplashScreen, HomeActivity::class.java)
                        startActivity(intent)
                        finish()
                    }, splashDelay.toLong())
                } ?: run {
                    // A 200 response without data closes the activity.
                    finish()
                }
            }
        }
    }

    /**
     * The granted contacts response is carried through the update check so navigateNext can still
     * decide on contact sync.
     */
    private fun CheckAppUpdate(grantedResponse: PermissionGrantedResponse?) {
        addDisposable(
            ApiUtils.getApiService(this).getAppUpdate()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWithResponse(AppUpdateCallback(grantedResponse))
        )
    }

    /**
     * Callback class for handling the app update check response.
     * @param grantedResponse The permission response from Dexter (nullable)
     */
    private inner class AppUpdateCallback(
        private val grantedResponse: PermissionGrantedResponse?
    ) : (BaseResponse<AppUpdateModel>) -> Unit {
        override fun invoke(response: BaseResponse<AppUpdateModel>) {
            handleUpdateResponse(response)
        }

        /**
         * On success it decides first between the dialog and navigation, then stores the server
         * flags. The delayed block in navigateNext runs only after this handler returns, so it
         * reads the contactSyncFlag written below.
         */
        private fun handleUpdateResponse(response: BaseResponse<AppUpdateModel>) {
            if (response.errCode == 200) {
                // The flag is compared as a string: "frc" shows a dialog with no LATER button,
                // "opt" offers LATER, and any other value, including null, goes straight on.
                when (response.data?.version_flag) {
                    "frc" -> {
                        // Force update required
                        showUpdateDialog(grantedResponse, 2, response.data!!.version_message)
                    }
                    "opt" -> {
                        // Optional update available
                        showUpdateDialog(grantedResponse, 1, response.data!!.version_message)
                    }
                    else -> {
                        // No update required
                        navigateNext(grantedResponse)
                    }
                }

                // Save configuration settings
                AppPreferences.setBoolean(
                    this@Activity_SplashScreen,
                    "isHashTag",
                    response.data?.is_hashtag ?: false
                )

                // Handle is_exchange, defaulting to false
                if (response.data?.is_exchange != null) {
                    // Absent is_exchange is stored as false, so the key always holds a value after
                    // a successful check.
                    AppPreferences.setBoolean(
                        this@Activity_SplashScreen,
                        "isExchange",
                        response.data?.is_exchange!!
                    )
                } else {
                    AppPreferences.setBoolean(this@Activity_SplashScreen, "isExchange", false)
                }

                // Handle is_withdraw
                response.data?.let {
                    // Written only when data is present; without data the previous value stays.
                    AppPreferences.setBoolean(
                        this@Activity_SplashScreen,
                        "isWithDraw",
                        it.is_withdraw
                    )
                }

                // Handle is_deposit
                response.data?.let {
                    AppPreferences.setBoolean(
                        this@Activity_SplashScreen,
                        "is_deposit",
                        it.is_deposit
                    )
                }

                // Set CDN paths
                AppPreferences.setEncryptedString(
                    this@Activity_SplashScreen,
                    "cdn_image_path",
                    response.data?.cdn_image_path!!
                )
                // These !! calls fail if the server omits either CDN path.
                AppPreferences.setEncryptedString(
                    this@Activity_SplashScreen,
                    "cdn_video_path",
                    response.data?.cdn_video_path!!
                )

                // A null sync_date is stored as the text "null" by toString().
                AppPreferences.setEncryptedString(
                    this@Activity_SplashScreen,
                    "lastTimestamp",
                    response.data?.sync_date.toString()
                )

                // contact sync flag
                if (response.data?.contact_sync == 1) {
                    // Only the number 1 turns sync on; 0, null or any other value stores false.
                    AppPreferences.setBoolean(this@Activity_SplashScreen, "contactSyncFlag", true)
                } else {
                    AppPreferences.setBoolean(this@Activity_SplashScreen, "contactSyncFlag", false)
                }

            } else {
                // A non-200 update check does not block startup and navigates as if there were no
                // update.
                navigateNext(grantedResponse)
            }
        }
    }

    /**
     * mode 1 builds an optional-update dialog with a LATER button; any other mode, for example 2
     * from "frc", passes null so only UPDATE NOW is offered.
     */
    private fun showUpdateDialog(grantedResponse: PermissionGrantedResponse?, mode: Int, message: String) {

        val commonDialogFragment =
            if (mode == 1)
                CommonDialogFragment.newInstance("UPDATE NOW", "LATER", 0, message)
            else
                CommonDialogFragment.newInstance("UPDATE NOW", null, 0, message)

        // The positive action is attached inside the custom-view initializer, so it only exists
        // once the dialog builds its view.
        commonDialogFragment.setCustomViewInitializer { mView: View? ->
            commonDialogFragment.setPositiveCallback {
                commonDialogFragment.dismiss()
                openPlayStore()
                // The splash activity closes after sending the user to the store, so the rest of
                // startup does not run.
                finish()
            }
        }

        // The negative action belongs to the LATER button of an optional update and continues
        // startup.
        commonDialogFragment.setNegativeCallback {
            commonDialogFragment.dismiss()
            navigateNext(grantedResponse)
        }

        // Because the dialog cannot be cancelled, the user has to choose one of its buttons.
        commonDialogFragment.setCancelable(false)
        try {
            // show throws IllegalStateException once the activity's state has been saved; that is
            // caught, so the dialog is just not shown.
            commonDialogFragment.show(supportFragmentManager, "inviteCodeDialog")
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Chooses and starts the next screen after splashDelay, or registers the device first if no
     * keys are stored.
     */
    private fun navigateNext(grantedResponse: PermissionGrantedResponse?) {
        val pubkey = AppPreferences.getEncryptedString(this, "public_key")
        val prikey = AppPreferences.getEncryptedString(this, "private_key")

        // Registration happens only when both keys are empty; if just one is empty, navigation
        // goes ahead.
        if (pubkey.isEmpty() && prikey.isEmpty()) {
            getDecorRoot()
            return
        }
        Handler().postDelayed({
            val intent: Intent
            // A user who is not logged in always goes to HomeActivity.
            if (SessionManager.getOrCreateInstance(this).isLoggedIn()) {

                // If tpin is not set
                if (AppPreferences.getBoolean2(this, "isTpinSet") == false) {
                    intent = Intent(this, MpinActivity::class.java)
                } else {
                    // A count of 4 opens Activity_addpeople and a count of 5 or more opens
                    // BottomNavigationActivity; a missing count counts as 0.
                    if (AppPreferences.getIntWithDefault(this, "followcount", 0) >= 5) {
                        intent = Intent(this, BottomNavigationActivity::class.java)
                    } else {
                        intent = Intent(this, Activity_addpeople::class.java)
                    }
                }

            } else {
                intent = Intent(this, HomeActivity::class.java)
            }

            // Contact sync starts only if contacts access was granted, the server enabled sync and
            // an auth token is stored.
            grantedResponse?.let {
                val mToken = AppPreferences.getEncryptedString(this, "x-auth-token")
                val contactSyncFlag = AppPreferences.getBoolean2(applicationContext, "contactSyncFlag")
                if (contactSyncFlag && !mToken.isNullOrEmpty()) PhoneContactSync.start(this)
            }
            startActivity(intent)
            finish()
        }, splashDelay.toLong())
    }

    /**
     * Tries the store app's market URI first and falls back to the web page when no app handles
     * that scheme.
     */
    private fun openPlayStore() {
        val appPackageName = packageName
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        }
    }

    /**
     * Caches findViewById results by id, so each later lookup of a found view is a map hit.
     */
    fun getViewById(id: Int): View? {
        if (views == null) {
            views = HashMap()
        }
        var view = views!![id]
        if (view == null) {
            view = findViewById(id)
            // A missing view is stored as null, and the next call looks it up again because the
            // map then returns null.
            views!![id] = view
        }
        return view
    }
}
