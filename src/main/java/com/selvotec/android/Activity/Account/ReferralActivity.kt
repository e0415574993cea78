/*
 * Shows the user's referral earnings from the API, lets them share an invite message through a
 * messaging app, and lets them pick Google contacts to invite. loadInviteData fills the summary
 * views and the level list and stores shareMessage and link, which shareToApp and
 * fetchContactsAndEmail read later. Inviting contacts runs as a chain: checkAndFetchContacts
 * checks Play services, then the chosen account, then the network. A missing account leads to a
 * permission request and then the account picker, and their results in onActivityResult call
 * checkAndFetchContacts again. Contacts are read from the People API off the main thread, and
 * their email entries go to EmailActivity.
 */
package com.selvotec.android.Activity.Account

import android.Manifest
import android.accounts.AccountManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.people.v1.PeopleService
import com.google.api.services.people.v1.model.ListConnectionsResponse
import com.google.api.services.people.v1.model.Person
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.selvotec.android.Adapter.LevelAdapter
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Model.EmailModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.executeAllPages
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_referral.*
import java.util.ArrayList
import java.util.Collections

class ReferralActivity : BaseActivity() {
    /**
     * onActivityResult uses these request codes to tell results apart, so they must stay different
     * from each other and from PLAY_SERVICES_RESOLUTION_REQUEST.
     */
    private val REQUEST_AUTHORIZATION = 6000
    private val REQUEST_ACCOUNT_PICKER = 6001
    private val REQUEST_ACCOUNT_PERMISSION = 333

    /**
     * This code is passed to the Play services error dialog, but no branch in onActivityResult
     * matches it.
     */
    private val PLAY_SERVICES_RESOLUTION_REQUEST : Int = 121

    /**
     * Set in onCreate before any click listener can run. selectedAccount stays null until the
     * account picker returns a name.
     */
    lateinit var mCredential: GoogleAccountCredential
    var shareMessage = ""
    var link = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral)
        setupToolbar()
        configureActionBar()
        setTitle("Invite & Earn")

        // The read-only contacts scope is the only scope the People API calls in
        // buildPeopleObservable are made with.
        mCredential = GoogleAccountCredential.usingOAuth2(applicationContext, Collections.singleton("https://www.googleapis.com/auth/contacts.readonly"))

        loadInviteData()


        // Each icon passes a fixed index, and shareToApp maps that index to one target package.
        img_gmail.setOnClickListener { shareToApp(0) }

        img_whatsapp.setOnClickListener { shareToApp(1) }

        img_facebook.setOnClickListener { shareToApp(2) }

        img_message.setOnClickListener { shareToApp(3) }

        txt_invite_contacts.setOnClickListener { checkAndFetchContacts() }

        // Pull-to-refresh repeats the same request. The spinner is stopped in doOnSubscribe rather
        // than on completion.
        swpReferral.setOnRefreshListener {
            loadInviteData()
        }


    }

    /**
     * Requests the referral earnings on the io scheduler and handles them on the main thread. The
     * progress indicator shown on subscribe is hidden on both success and error, and the
     * subscription is handed to addDisposable.
     */
    private fun loadInviteData() {
        val createRaceResult = ApiUtils.getApiService(this).getReferralEarning().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showProgress()
                    // The swipe spinner stops as soon as the request starts, and the progress
                    // indicator takes over from there.
                    swpReferral.isRefreshing=false
                }
                .doOnError { hideProgress2() }
                .doOnSuccess { hideProgress2() }
        addDisposable(createRaceResult.subscribeWithResponse(
                {
                    // Only an errCode of 200 updates the screen. Any other value leaves the views,
                    // shareMessage and link as they were.
                    if (it.errCode == 200) {
                        txt_level1.text = it.data?.level_1_earning.formatNumberTwoToFourDecimals()
                        txt_levela1.text = it.data?.above_level_1_earning.formatNumberTwoToFourDecimals()
                        // The safe call skips formatting for a null count. The text is then set to
                        // null, which a TextView shows as empty.
                        txt_accepted.text = it.data?.level_1_accepted?.formatCompactCount()
                        txt_concerted.text = it.data?.level_1_converted?.formatCompactCount()
                        txt_accepted1.text = it.data?.above_level_1_accepted?.formatCompactCount()
                        txt_concerted1.text = it.data?.above_level_1_converted?.formatCompactCount()


                        val invite_earn_data = it.data?.level_earning
                        rvInviteEarn?.layoutManager = LinearLayoutManager(this)
                        // The level list is copied into a mutable list for LevelAdapter. The !!
                        // requires level_earning to be present in the response.
                        rvInviteEarn.adapter = LevelAdapter(this, invite_earn_data!!.toMutableList())
                        rvInviteEarn.setHasFixedSize(true)
                        rvInviteEarn!!.isNestedScrollingEnabled = false

                        // shareMessage and link stay empty until the first successful load.
                        shareMessage = it.data?.message.toString()
                        link =it.data?.invite_link.toString()
                    }
                }
        ))
    }

    /**
     * Builds the shared text by turning each literal backslash-n pair in shareMessage into a real
     * line break. It then appends link parsed as HTML, which becomes plain text when concatenated.
     * For example, Join\nnow (with a literal backslash) plus <b>x</b> gives Join, a line break,
     * then nowx.
     */
    private fun shareToApp(type: Int) {
        val msg = shareMessage.replace("\\n","\n")+Html.fromHtml(link)

        // An index other than 0 to 3 sends nothing.
        when (type) {
            0 -> {
                val instagram = Intent(Intent.ACTION_SEND)
                instagram.type = "text/plain"
                instagram.setPackage("com.instagram.android")
                instagram.putExtra(Intent.EXTRA_TEXT, msg)
                // startActivity throws ActivityNotFoundException when no installed app in that
                // package handles ACTION_SEND. It is caught here so a toast can be shown instead.
                try {
                    startActivity(instagram)
                } catch (ex: android.content.ActivityNotFoundException) {
                    showToastOnUiThread("Instagram has not been installed.", Toast.LENGTH_SHORT)
                }
            }
            1 -> {
                val whatsapp = Intent(Intent.ACTION_SEND)
                whatsapp.type = "text/plain"
                whatsapp.setPackage("com.whatsapp")
                whatsapp.putExtra(Intent.EXTRA_TEXT, msg)
                try {
                    startActivity(whatsapp)
                } catch (ex: android.content.ActivityNotFoundException) {
                    showToastOnUiThread("Whatsapp has not been installed.", Toast.LENGTH_SHORT)
                }
            }
            // Index 2 tries a first package, then sets a second package on the same intent. The
            // long toast appears only after both attempts fail.
            2 -> {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "text/plain"
                intent.setPackage("com.facebook.orca")
                intent.putExtra(Intent.EXTRA_TEXT, msg)
                try {
                    startActivity(intent)
                } catch (ex: android.content.ActivityNotFoundException) {
                    intent.setPackage("com.facebook.mlite")
                    try {
                        startActivity(intent)
                    } catch (ex1: android.content.ActivityNotFoundException) {
                        showToastOnUiThread("Facebook messenger has not been installed.", Toast.LENGTH_LONG)
                    }
                }
            }
            3 -> {
                val telegram = Intent(Intent.ACTION_SEND)
                telegram.type = "text/plain"
                telegram.setPackage("org.telegram.messenger")
                telegram.putExtra(Intent.EXTRA_TEXT, msg)
                try {
                    startActivity(telegram)
                } catch (ex: android.content.ActivityNotFoundException) {
                    showToastOnUiThread("Telegram has not been installed.", Toast.LENGTH_SHORT)
                }
            }
        }
    }

    /**
     * The checks run in order and the first one that fails ends the call. The recovery step it
     * starts calls this method again when it succeeds. Play services are checked first because the
     * account picker and the People API depend on them.
     */
    private fun checkAndFetchContacts() {
        if (!isPlayServicesAvailable()) {
            // Only a user-resolvable error shows a dialog. Any other status code ends the action
            // silently.
            resolvePlayServicesError()
        } else if (mCredential.selectedAccount ==null) {
            requestAccountsPermission()
        } else {
            if (!AppUtils.isNetworkConnected(baseContext))
                showSnackbar("No internet connection",Snackbar.LENGTH_SHORT)
            else
                fetchContactsAndEmail()
        }
    }

    /**
     * Runs the People query on a new thread and handles the result on the main thread. Only people
     * with a usable email address go into the list.
     */
    private fun fetchContactsAndEmail() {
        buildPeopleObservable()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val emailList = arrayListOf<EmailModel>()
                    // The response is read as a map. The error handler below turns a
                    // NullPointerException into the No Contacts message.
                    val connections = response["connections"] as ArrayList<*>
                    for (i in connections.indices) {
                        val person = connections[i] as Person

                        // Only the first email address of each person is used. The first photo URL
                        // is used when present, otherwise an empty string.
                        if (person.containsKey("emailAddresses")){

                            val emailL = person.emailAddresses[0]
                            val emaiName = emailL.value
                            val photoL = person.photos?.firstOrNull()
                            val tmpUrl = photoL?.url ?: ""
                            // Null or empty addresses are skipped. Every entry carries the invite
                            // link, which is empty until the referral data has loaded.
                            if (emaiName!=null&&emaiName.isNotEmpty()){
                                emailList.add(EmailModel(emaiName,tmpUrl,link))
                            }

                        }
                    }

                    // EmailActivity is started even when no contact had an email, in which case
                    // the list is empty.
                    val intent = Intent(this, EmailActivity::class.java)
                    intent.putExtra("userData", emailList)
                    startActivity(intent)
                }, {
                    // A recoverable auth error carries an intent for user consent, whose result
                    // returns under REQUEST_AUTHORIZATION. Error types not listed here show
                    // nothing.
                    if (it is UserRecoverableAuthIOException) {
                        startActivityForResult(it.intent, REQUEST_AUTHORIZATION)
                    } else if (it is NullPointerException) {
                        showSnackbar("No Contacts",Snackbar.LENGTH_SHORT)
                    } else if (it is GoogleAuthIOException) {
                        showSnackbar("Contact Service Disabled",Snackbar.LENGTH_SHORT)
                    }
                })

    }

    /**
     * fromCallable defers the blocking network call until subscription, so it runs on whichever
     * scheduler the caller sets. The requested person fields include emailAddresses and photos,
     * which fetchContactsAndEmail reads.
     */
    private fun buildPeopleObservable(): Observable<ListConnectionsResponse> {
        return Observable.fromCallable {
            PeopleService.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), mCredential)
                    .setApplicationName("Google Sign In Quickstart").build()
                    .people().connections()
                    .list("people/me")
                    .setPersonFields("addresses,birthdays,emailAddresses,genders,names,nicknames,phoneNumbers,photos,relations")
                    .executeAllPages()
        }
    }

    /**
     * Only ConnectionResult.SUCCESS counts as available. Any other status, resolvable or not,
     * returns false.
     */
    private fun isPlayServicesAvailable(): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(baseContext)
        return connectionStatusCode == ConnectionResult.SUCCESS
    }

    private fun resolvePlayServicesError() {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(baseContext)
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesDialog(connectionStatusCode)
        }
    }

    /**
     * Asks for GET_ACCOUNTS through Dexter. When a rationale is due, the request simply continues
     * without any explanation. Once granted, an existing account goes straight back to
     * checkAndFetchContacts, and otherwise the account picker opens. A denial offers a snackbar
     * action that opens app settings.
     */
    private fun requestAccountsPermission() {
        Dexter.withActivity(this).withPermission(Manifest.permission.GET_ACCOUNTS)
                .withListener(object : PermissionListener {
                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                       token?.continuePermissionRequest()
                    }

                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        if (mCredential.selectedAccount!=null){
                            checkAndFetchContacts()
                        }else{
                            startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER)
                        }
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                        showSnackbarWithActionDuration("Contacts permission needed","Grant",Snackbar.LENGTH_LONG, View.OnClickListener { openAppSettings() })
                    }
                }).check()
    }

    private fun showPlayServicesDialog(connectionStatusCode: Int) {
        GoogleApiAvailability.getInstance().getErrorDialog(this, connectionStatusCode, PLAY_SERVICES_RESOLUTION_REQUEST).show()
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        // The result code is not checked. Returning from settings always runs the permission check
        // again through REQUEST_ACCOUNT_PERMISSION.
        startActivityForResult(intent, REQUEST_ACCOUNT_PERMISSION)
    }

    /**
     * A refused authorization sends the user back to the account picker so another account can be
     * chosen. A picked account name is stored on the credential before retrying. A cancelled
     * picker or a missing name does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_AUTHORIZATION -> {
                if (resultCode == RESULT_OK) {
                    checkAndFetchContacts()
                } else {
                    startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER)
                }
            }
            REQUEST_ACCOUNT_PICKER -> {
                if (resultCode == RESULT_OK && data != null && data.extras != null) {
                    val accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                    if (accountName != null) {
                        mCredential.selectedAccountName = accountName
                        checkAndFetchContacts()
                    }
                }
            }
            REQUEST_ACCOUNT_PERMISSION -> {
                requestAccountsPermission()
            }
        }
    }

}
