package com.selvotec.android

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtilLight
import com.google.android.gms.common.GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.testing.http.MockHttpTransport
import com.google.api.client.testing.http.MockLowLevelHttpRequest
import com.google.api.client.testing.http.MockLowLevelHttpResponse
import com.google.api.services.people.v1.model.EmailAddress
import com.google.api.services.people.v1.model.ListConnectionsResponse
import com.google.api.services.people.v1.model.Name
import com.google.api.services.people.v1.model.Person
import com.google.api.services.people.v1.model.Photo
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.General.HomeActivity
import com.selvotec.android.Activity.General.LoginActivity
import com.selvotec.android.Activity.Account.SettingsActivity
import com.selvotec.android.Constants.SessionManager
import com.selvotec.android.Fragment.Account.AccountFragment
import com.selvotec.android.api.RetrofitClient
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static
import stubserver.StubServer
import retrofit2.Retrofit
import java.time.Duration

/** Shared by the tests and the launcher: one stub server per JVM, the app's start, and a looper that runs on. */
object TestApp {

    val baseUrl: String by lazy {
        System.getProperty("selvotec.baseUrl")?.takeIf { it.startsWith("http://127.0.0.1") }
            ?: StubServer.start().also { System.setProperty("selvotec.baseUrl", it) }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper, advancing its clock, until [done] holds or [timeoutMs] of real time pass. [done] reads
     *  the server's state under the lock its handlers hold, so a call in flight never changes it mid-read. */
    fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
        val holds = { synchronized(StubServer.store) { done() } }
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (holds()) return true
            Thread.sleep(10)
        }
        return holds()
    }

    /** RetrofitClient's field that holds the app's one Retrofit client. */
    private val retrofitField = RetrofitClient::class.java.getDeclaredField("retrofit").apply { isAccessible = true }

    /** Lets the app's calls in flight answer inside the test that made them: an answer that lands after the
     *  test would run on the next test's looper, against this test's dead screens. */
    fun settle() {
        val retrofit = retrofitField.get(RetrofitClient) as Retrofit?
        val dispatcher = (retrofit?.callFactory() as? OkHttpClient)?.dispatcher()
        idleUntil { (dispatcher?.runningCallsCount() ?: 0) == 0 }
        idleUntil(1_500) { false }
    }

    /** Points the app at the stub server; the app's Retrofit client is built once per process, bound to that
     *  test's application, so it is built anew for this one. */
    fun connect() {
        baseUrl
        // A device has an ANDROID_ID; Robolectric's has none unless set.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5ca1ab1e0d3c0de1")
        retrofitField.set(RetrofitClient, null)
    }

    /** Starts the manifest's launcher activity as a new device would, with the permissions granted. */
    fun launch(): Activity {
        connect()
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CAMERA
        )
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Signs a user in as a returning user does (launch → welcome → Sign in) and returns the main shell.
     * The follow-5 gate is A12's job: the account is made to follow five people on the server first.
     */
    fun signIn(email: String, password: String = "password1"): BottomNavigationActivity {
        SessionManager.setInstance(null)                    // it keeps the first context of the process
        baseUrl
        synchronized(StubServer.store) {
            val me = StubServer.store.byEmail(email)!!
            StubServer.store.users.values.filter { it !== me && it.id !in me.following }
                .take((5 - me.following.size).coerceAtLeast(0)).forEach { me.following += it.id; it.followers += me.id }
        }
        while (shadowOf(app).nextStartedActivity != null) Unit
        val welcome = follow(launch(), HomeActivity::class.java)
        welcome.findViewById<View>(R.id.btn_signin).performClick()
        val login = follow(welcome, LoginActivity::class.java)
        login.findViewById<EditText>(R.id.edtUsername).setText(email)
        login.findViewById<EditText>(R.id.edtPassword).setText(password)
        login.findViewById<View>(R.id.btnLogin).performClick()
        val home = follow(login, BottomNavigationActivity::class.java, 60_000) as BottomNavigationActivity
        idleUntil(2_000) { false }
        while (shadowOf(app).nextStartedActivity != null) Unit
        return home
    }

    /** Opens the main shell's Account tab and waits for the profile it loads (its @handle) to show. */
    fun accountTab(home: BottomNavigationActivity) {
        home.findViewById<View>(R.id.action_item_account).performClick()
        check(idleUntil { (home.navController.currentFrag as? AccountFragment)?.view?.findViewById<TextView>(R.id.txtUserHandle)?.text?.isNotBlank() == true }) { "no profile" }
    }

    /** Opens Settings from the main shell's Account tab, through its menu. */
    fun openSettings(home: BottomNavigationActivity): Activity {
        accountTab(home)
        shadowOf(home).clickMenuItem(R.id.menu_account_setting)
        return follow(home, SettingsActivity::class.java)
    }

    /** Waits for [from] to start an activity of [cls], passing over any other start, then creates and shows it. */
    fun follow(from: Activity, cls: Class<out Activity>, timeoutMs: Long = 15_000): Activity {
        var next: android.content.Intent? = null
        check(idleUntil(timeoutMs) {
            next = shadowOf(from).nextStartedActivity
            next?.component?.className == cls.name
        }) { "${from.javaClass.simpleName} did not start ${cls.simpleName}" }
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** Waits for [from] to start another activity, then creates and shows that one. */
    fun follow(from: Activity, timeoutMs: Long = 15_000): Activity {
        val shadow = shadowOf(from)
        var next: android.content.Intent? = null
        check(idleUntil(timeoutMs) { next = shadow.nextStartedActivity; next != null }) {
            "${from.javaClass.simpleName} started no activity"
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** A list's rows, without its loading row, after a layout pass on a screen tall enough for all of them. */
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 30000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { rv.getChildViewHolder(it).javaClass.simpleName != "LoadingViewHolder" }
    }

    /** A view laid out on a 1080-wide screen at its own height (2000 at least). */
    fun layout(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST))
        v.layout(0, 0, 1080, v.measuredHeight.coerceAtLeast(2000))
    }

    /** The main shell's Images timeline card of [handle]'s post, once it is there. */
    fun card(home: Activity, handle: String): View {
        assertTrue(idleUntil { shownCard(home, handle) != null })
        return shownCard(home, handle)!!
    }

    /** [handle]'s card as the Images timeline shows it now, or null: for a wait's condition, which must not wait
     *  itself, as [card] does (it holds the server's lock, so the app's calls could not be answered). */
    fun shownCard(home: Activity, handle: String): View? {
        val pager = home.findViewById<ViewPager>(R.id.viewpagerTimeline)
        val rv = (pager.adapter as FragmentPagerAdapter).getItem(0).requireView().findViewById<RecyclerView>(R.id.rvNewsFeed)
        return rows(rv).firstOrNull { it.findViewById<TextView>(R.id.txtFeedUserHandle)?.text?.toString() == handle }
    }

    /** Picks [title] in the popup menu shown last. */
    fun pickMenu(title: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    /** The dialog shown under [tag], once its view is there. */
    fun dialog(activity: Activity, tag: String): DialogFragment {
        val fm = (activity as FragmentActivity).supportFragmentManager
        assertTrue("no dialog $tag", idleUntil { fm.findFragmentByTag(tag)?.view != null })
        return fm.findFragmentByTag(tag) as DialogFragment
    }

    /** Clicks the first text view under [root] that shows [text]. */
    fun clickText(root: View, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.text?.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        (find(root) ?: error("no \"$text\" in ${texts(root)}")).performClick()
    }

    /** The texts of the visible views on screen, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Play services' own check, which wants their package signed by Google: Robolectric's device can hold no such
     *  package, so one that a test installs counts as theirs. A test class that uses it names it in its @Config. */
    @Implements(GooglePlayServicesUtilLight::class)
    class PlayServices {
        @ForType(GooglePlayServicesUtilLight::class)
        interface Check { @Static @Direct fun isGooglePlayServicesAvailable(context: Context, minVersion: Int): Int }

        companion object {
            @JvmStatic @Implementation
            fun isGooglePlayServicesAvailable(context: Context, minVersion: Int): Int =
                if (context.packageManager.getInstalledPackages(0).any { it.packageName == GOOGLE_PLAY_SERVICES_PACKAGE }) ConnectionResult.SUCCESS
                else reflector(Check::class.java).isGooglePlayServicesAvailable(context, minVersion)
        }
    }

    /** Play services' token service, which gives the picked account's token for the People API, or throws
     *  [refusal] when a test sets one. */
    @Implements(GoogleAccountCredential::class)
    class GoogleToken {
        @Implementation fun getToken(): String = refusal?.let { throw it } ?: "ya29.token-for-the-picked-account"

        companion object { var refusal: Exception? = null }
    }

    /** The People API (Google's servers): the transport the app's People client is built on answers with [people]
     *  as the account's connections list, a page of one person at a time, each page naming the next. */
    @Implements(AndroidHttp::class)
    class PeopleApi {
        companion object {
            var people = ListConnectionsResponse()

            @JvmStatic @Implementation
            fun newCompatibleTransport(): HttpTransport = object : MockHttpTransport() {
                override fun buildRequest(method: String, url: String) = MockLowLevelHttpRequest(url).also { request ->
                    val from = GenericUrl(url).getFirst("pageToken")?.toString()?.toInt() ?: 0
                    val all = people.connections.orEmpty()
                    val page = ListConnectionsResponse().setConnections(all.drop(from).take(1))
                        .setNextPageToken(if (from + 1 < all.size) "${from + 1}" else null)
                    request.response = MockLowLevelHttpResponse().setContent(JacksonFactory.getDefaultInstance().toString(page))
                }
            }
        }
    }

    /**
     * Google's sign-in host, which the contacts flows reach: Play services (see [PlayServices], [GoogleToken],
     * [PeopleApi]) with the Google account [account] on the device, whose contacts are [contacts] (name to e-mail,
     * null for none; each with a photo, as Google gives a default one, but [noPhoto]). Clicks [control] on [from]
     * and hands [account] back from the account picker it opens.
     */
    fun pickGoogleAccount(from: Activity, control: View, account: String, vararg contacts: Pair<String, String?>, noPhoto: String? = null) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = GOOGLE_PLAY_SERVICES_PACKAGE })
        shadowOf(AccountManager.get(app)).addAccount(Account(account, "com.google"))
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS)
        PeopleApi.people = ListConnectionsResponse().setConnections(contacts.map { (name, email) ->
            Person().setNames(listOf(Name().setDisplayName(name))).setEmailAddresses(email?.let { listOf(EmailAddress().setValue(it)) })
                .setPhotos(listOf(Photo().setUrl("https://lh3.googleusercontent.example/a/default-user")).takeIf { name != noPhoto })
        })
        control.performClick()
        var picker: Intent? = null
        assertTrue(idleUntil { picker = shadowOf(from).nextStartedActivityForResult?.intent; picker?.action == "com.google.android.gms.common.account.CHOOSE_ACCOUNT" })
        shadowOf(from).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account))
    }
}
