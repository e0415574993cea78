/*
 * Shows a suggested-users list and, for private accounts only, a pending-requests list, each as a
 * UserListFragment placed into this fragment's layout, and imports the user's Google contacts when
 * asked. The import button starts a chain of checks: Play services must be available, an account
 * must be chosen on the OAuth2 credential (after the GET_ACCOUNTS permission and an account
 * picker), and the network must be up. Only then are the People API connections read on an IO
 * thread and handed to the backend upload. Results from the picker, the consent screen and the app
 * settings page come back through onActivityResult, which starts the same chain again so the flow
 * resumes. A 200 reply from the upload refreshes the suggested list.
 */
package com.selvotec.android.contacts

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.people.v1.PeopleService
import com.google.api.services.people.v1.PeopleServiceScopes
import com.google.api.services.people.v1.model.ListConnectionsResponse
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.selvotec.android.Activity.Account.ReferralActivity
import com.selvotec.android.Activity.NewsFeed.UserListActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Fragment.Feed.UserListFragment
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.executeAllPages
import com.selvotec.android.utils.subscribeWithResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.Collections

import retrofit2.Response

class ContactsFragment : BaseFragment() {

    private val accountNameKey = "accountName"
    /**
     * Request code passed to the Play services error dialog; it is not one of the RequestCode
     * values, so onActivityResult takes no branch for that dialog's result.
     */
    private val requestCode = 121
    /**
     * Built in onActivityCreated with the read-only contacts scope and no account; its selected
     * account name stays null until the picker result sets it, and checkServicesAndCredentials
     * tests exactly that.
     */
    lateinit var mCredential: GoogleAccountCredential
    /**
     * Assigned in setupSuggestedList at the end of onActivityCreated; filterSuggestions called
     * before then throws UninitializedPropertyAccessException.
     */
    lateinit var suggestedUserListFragment: UserListFragment
    /**
     * Assigned only for private accounts, so the SEE_ALL_REQUESTS result branch and
     * updateRequestsVisibility depend on that branch having run.
     */
    lateinit var requestUserListFragment: UserListFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_suggested_with_requests, container, false)
        return view
    }

    /**
     * Runs after onCreateView, so requireView returns the inflated layout; wires the three
     * buttons, then places the child lists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mCredential = GoogleAccountCredential.usingOAuth2(
            baseActivity.applicationContext,
            Collections.singleton(PeopleServiceScopes.CONTACTS_READONLY)
        )
        requireView().findViewById<TextView>(R.id.tvSeeAllRequests).setOnClickListener {
            // When the full list screen returns, onActivityResult calls search("") on the embedded
            // requests list.
            startActivityForResult(
                UserListActivity.createIntent(
                    baseActivity,
                    UserListActivity.UserListMode.MODE_REQUESTED_LIST
                ), RequestCode.SEE_ALL_REQUESTS
            )
        }

        requireView().findViewById<TextView>(R.id.txtConnect).setOnClickListener {
            startActivity(Intent(activity, ReferralActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.txtImportContacts).setOnClickListener {
            checkServicesAndCredentials()
        }

        // For non-private accounts the container is hidden and requestUserListFragment is never
        // assigned.
        if (AppPreferences.isPrivateAccount(baseActivity)) {
            requireView().findViewById<ConstraintLayout>(R.id.mainRequestListContainer).visibility =
                View.VISIBLE
            requestUserListFragment = UserListFragment.newInstance(
                UserListActivity.UserListMode.MODE_REQUESTED_LIST,
                level = 1
            )

            // The child list is committed through the host activity's fragment manager into a
            // container inside this fragment's layout.
            baseActivity?.let {
                it.supportFragmentManager?.let { fragmentManager ->
                    fragmentManager.beginTransaction()?.replace(R.id.fragmentRequestList, requestUserListFragment)
                        ?.commit()
                }
            }

            // The child reports its item count and whether a search is active, and
            // updateRequestsVisibility sets the see-all link and separator from those values.
            requestUserListFragment.setOnCountChangedListener { count, isSearchMode ->
                updateRequestsVisibility(count, isSearchMode)
            }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.mainRequestListContainer).visibility =
                View.GONE
        }

        setupSuggestedList()
    }

    private fun setupSuggestedList() {
        // The current user's id, read from encrypted preferences, is passed as postId to the
        // suggested list.
        val me = AppPreferences.getEncryptedString(baseActivity, "user_id")
        suggestedUserListFragment = UserListFragment.newInstance(
            UserListActivity.UserListMode.MODE_SUGGESTED,
            postId = me
        )
        baseActivity?.let {
            it.supportFragmentManager?.let { fragmentManager ->
                fragmentManager.beginTransaction()?.replace(R.id.fragmentSuggestedList, suggestedUserListFragment)
                    ?.commit()
            }
        }
    }

    /**
     * Entry point for the import, and re-entered after each step is resolved. Example: on the
     * first tap with no account chosen, control goes to requestContactsPermission; the picker
     * result sets the account name and calls back here, and this time the network check decides
     * whether fetchContacts runs.
     */
    private fun checkServicesAndCredentials() {
        if (isPlayServicesAvailable()) {
            if (mCredential.selectedAccountName != null) {
                if (AppUtils.isNetworkConnected(baseActivity)) {
                    fetchContacts()
                } else {
                    showSnackbar("No internet connection", Snackbar.LENGTH_SHORT)
                }
            } else {
                requestContactsPermission()
            }
        } else {
            promptPlayServicesUpdate()
        }
    }

    /**
     * The People API read runs on IO, and the chain moves to the main thread before
     * onErrorResumeNext because its handler starts activities and shows snackbars. It moves back
     * to IO for the upload in ContactsMapper, and the backend reply is handled on the main thread.
     */
    private fun fetchContacts() {
        addDisposable(
            getContactsObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext {
                    // Failures of the People API call are handled here, on the main thread, and
                    // end the fetch with nothing uploaded. A
                    // UserRecoverableAuthIOException carries the consent-screen intent, and its
                    // result comes back as AUTHENTICATION_COMPLETE, where the fetch is retried.
                    hideProgress()
                    when (it) {
                        is UserRecoverableAuthIOException -> {
                            startActivityForResult(
                                it.intent,
                                RequestCode.AUTHENTICATION_COMPLETE
                            )
                        }
                        is NullPointerException -> {
                            showSnackbar("No Contacts", Snackbar.LENGTH_SHORT)
                        }
                        is GoogleAuthIOException -> {
                            showSnackbar("Contact Service Disabled", Snackbar.LENGTH_SHORT)
                        }
                    }
                    // Single.never() emits nothing, so after these errors neither doOnSuccess nor
                    // the response handler runs; exception types not listed above fall through the
                    // when without any message.
                    Single.never()
                }
                .observeOn(Schedulers.io())
                .flatMap(ContactsMapper)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnSuccess { hideProgress() }
                .doOnError { hideProgress() }
                .subscribeWithResponse { response ->
                    when (response.errCode) {
                        // errCode 0: nothing to do
                        0 -> {
                        }
                        // A 200 errCode from the upload triggers a refresh of the suggested list.
                        200 -> {
                            suggestedUserListFragment.refresh()
                        }
                        else -> {
                            // Any other code, for example 500, shows the server's errMsg.
                            showSnackbar(response.errMsg, Snackbar.LENGTH_SHORT)
                        }
                    }
                })
    }

    private fun getContactsObservable(): Single<ListConnectionsResponse> {
        // fromCallable defers building the service and the network calls until subscription, so
        // both run on the IO scheduler set in fetchContacts.
        return Single.fromCallable {
            val service = PeopleService.Builder(
                AndroidHttp.newCompatibleTransport(),
                JacksonFactory.getDefaultInstance(),
                mCredential
            )
                .setApplicationName("Google Sign In Quickstart")
                .build()

            // Lists the connections of the signed-in account ("people/me") with only the named
            // person fields requested.
            service.people()
                .connections()
                .list("people/me")
                .setPersonFields("addresses,birthdays,emailAddresses,genders,names,nicknames,phoneNumbers,photos,relations")
                .executeAllPages()
        }
    }

    /**
     * GET_ACCOUNTS is requested before the account picker. Once it is granted, a credential that
     * already holds an account goes straight back to checkServicesAndCredentials; otherwise the
     * picker is launched.
     */
    private fun requestContactsPermission() {
        Dexter.withActivity(baseActivity).
            withPermission(Manifest.permission.GET_ACCOUNTS).
            withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    if (mCredential.selectedAccountName != null) {
                        checkServicesAndCredentials()
                    } else {
                        startActivityForResult(mCredential.newChooseAccountIntent(), RequestCode.CHOOSE_ACCOUNT_COMPLETED)
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    // Continuing the token lets the system permission dialog appear again, with no
                    // custom rationale shown.
                    token?.continuePermissionRequest()
                }

                // On denial, a Grant action opens this app's settings page; returning from there
                // runs the permission check again.
                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    baseActivity.showSnackbarWithActionDuration(
                        "Contacts permission needed",
                        "Grant",
                        Snackbar.LENGTH_LONG,
                        View.OnClickListener { openAppSettings() }
                    )
                }
            }).
            check()
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", baseActivity.packageName, null)
        intent.data = uri
        // The result code is not examined; whatever the user changed, onActivityResult reruns
        // requestContactsPermission.
        startActivityForResult(intent, RequestCode.APP_ACCESS_SETTINGS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Coming back from settings always repeats the permission request, which either
            // proceeds or shows the denial snackbar again.
            RequestCode.APP_ACCESS_SETTINGS -> requestContactsPermission()
            RequestCode.SEE_ALL_REQUESTS -> {
                requestUserListFragment.search("")
            }
            // The consent screen is launched from the fetch error handler. On OK the whole check
            // chain runs again; any other result sends the user to pick an account instead.
            RequestCode.AUTHENTICATION_COMPLETE -> {
                if (resultCode == Activity.RESULT_OK) {
                    checkServicesAndCredentials()
                } else {
                    startActivityForResult(mCredential.newChooseAccountIntent(), RequestCode.CHOOSE_ACCOUNT_COMPLETED)
                }
            }
            RequestCode.CHOOSE_ACCOUNT_COMPLETED -> {
                // A cancelled picker, or a result without extras or without an account name,
                // leaves the credential unchanged and ends the flow silently.
                if (resultCode == Activity.RESULT_OK && data != null && data.extras != null) {
                    val accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                    if (accountName != null) {
                        mCredential.setSelectedAccountName(accountName)
                        checkServicesAndCredentials()
                    }
                }
            }
        }
    }

    /**
     * Only SUCCESS counts as available; any other status, such as an update being required, sends
     * the import to promptPlayServicesUpdate.
     */
    private fun isPlayServicesAvailable(): Boolean {
        val api = GoogleApiAvailability.getInstance()
        val result = api.isGooglePlayServicesAvailable(baseActivity)
        return result == ConnectionResult.SUCCESS
    }

    private fun promptPlayServicesUpdate() {
        val api = GoogleApiAvailability.getInstance()
        val result = api.isGooglePlayServicesAvailable(baseActivity)
        // Errors the user cannot resolve show nothing, and the import stops.
        if (api.isUserResolvableError(result)) {
            showGooglePlayDialog(result)
        }
    }

    private fun showGooglePlayDialog(connectionStatusCode: Int) {
        val api = GoogleApiAvailability.getInstance()
        val dialog = api.getErrorDialog(baseActivity, connectionStatusCode, requestCode)
        dialog.show()
    }

    /**
     * The see-all link is hidden for counts below 1 and shown otherwise, while the separator is
     * visible only when count is exactly 0. Example: count 3 shows the link and hides the
     * separator, and count 0 hides the link and shows the separator.
     */
    private fun updateRequestsVisibility(count: Int, isSearchMode: Boolean) {
        if (count < 1) {
            requireView().findViewById<TextView>(R.id.tvSeeAllRequests).visibility = View.INVISIBLE
            if (!isSearchMode && count > 0) {
                requestUserListFragment.search("")
            }
        } else {
            requireView().findViewById<TextView>(R.id.tvSeeAllRequests).visibility = View.VISIBLE
        }
        requireView().findViewById<View>(R.id.contactseperator).visibility =
            if (count == 0) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {

    }

    /**
     * Forwards search text to the suggested list, which requires setupSuggestedList to have run.
     */
    fun filterSuggestions(searchString: String) {
        suggestedUserListFragment.search(searchString)
    }

    /**
     * Request codes matched in onActivityResult; the Play services dialog uses the separate
     * requestCode field instead.
     */
    private object RequestCode {
        const val AUTHENTICATION_COMPLETE = 6000
        const val CHOOSE_ACCOUNT_COMPLETED = 6001
        const val APP_ACCESS_SETTINGS = 333
        const val SEE_ALL_REQUESTS = 444
    }

    // Uploads the fetched Google contacts to the backend
    private object ContactsMapper : Function<ListConnectionsResponse, Single<Response<InfoResponse>>> {
        /**
         * Called on the IO scheduler after a successful read; the returned Retrofit Response is
         * what subscribeWithResponse reads errCode and errMsg from.
         */
        override fun apply(t: ListConnectionsResponse): Single<Response<InfoResponse>> {
            val apiService = ApiUtils.getApiService()
            return apiService.sendContacts(t)
        }
    }
}
