/*
 * Robolectric journeys through the account screens, driving real activities against StubServer,
 * whose in-memory store both answers the app and is checked afterwards. Each test launches the app
 * through TestApp, taps views, and follows started screens with nextStarted, nextFromApp or
 * TestApp.follow, while TestApp.idleUntil polls until a condition holds. Tests that change seeded
 * users or server flags put them back in finally blocks, so later tests see the seeded state. The
 * helpers at the bottom are the steps the journeys share.
 */
package com.selvotec.android.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.textfield.TextInputLayout
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.General.Activity_ForgotPassword
import com.selvotec.android.Activity.General.HomeActivity
import com.selvotec.android.Activity.General.LoginActivity
import com.selvotec.android.Activity.General.SignUpActivity
import com.selvotec.android.Activity.Mpin.MpinActivity
import com.selvotec.android.Activity.NewsFeed.Activity_addpeople
import com.selvotec.android.Activity.NewsFeed.UserListActivity
import com.selvotec.android.Activity.NotingShowActivity
import com.selvotec.android.Activity.ServerMaintenance
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.SessionManager
import com.selvotec.android.Fragment.General.TermsAndConditions
import com.selvotec.android.Fragment.Wallet.WalletMainFragment
import com.selvotec.android.Fragment.changepin.MpinFragment
import com.selvotec.android.R
import com.selvotec.android.TestApp
import com.selvotec.android.firebase.SelvoTecFireBaseService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.SEED_PASSWORD
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    @After
    fun settle() = TestApp.settle()

    /** SessionManager keeps the first context it gets for the process: each test's app needs its own.
     *  The stub server seeds its store when it starts: start it before a test reads the store. */
    @Before
    fun freshSession() { SessionManager.setInstance(null); TestApp.baseUrl }

    /** A1: a signed-in user reopening the app goes to the follow gate (fewer than 5 followed); the PIN-set and main-shell branches end a7 and a12. */
    @Test
    fun a1_openAppRoutesSignedInUser() {
        val login = openLogin()
        logIn(login, "ann@example.com")
        // Waits for the login to start its next screen, the sign that it succeeded, before
        // relaunching.
        nextStarted(login)
        assertEquals(Activity_addpeople::class.java.name, nextStarted(relaunch()))
    }

    @Test
    fun a2_updateTheAppWhenTold() {
        try {
            StubServer.store.latestAppVersion = 26                                  // optional: LATER goes on
            var splash = TestApp.launch() as FragmentActivity
            var dialog = updateDialog(splash)
            // The optional update dialog offers both buttons, in this order.
            assertEquals(listOf("UPDATE NOW", "LATER"), listOf(R.id.txtPositive, R.id.txtNegative).map { dialog.findViewById<android.widget.TextView>(it).text.toString() })
            dialog.findViewById<View>(R.id.txtNegative).performClick()
            assertEquals(HomeActivity::class.java.name, nextStarted(splash))
            StubServer.store.minAppVersion = 26                                     // forced: UPDATE NOW only
            splash = TestApp.launch() as FragmentActivity
            dialog = updateDialog(splash)
            assertEquals(View.GONE, dialog.findViewById<View>(R.id.txtNegative).visibility)
            dialog.findViewById<View>(R.id.txtPositive).performClick()
            // A forced update opens the store listing and closes the splash.
            assertEquals("market://details?id=com.selvotec.android", shadowOf(splash).nextStartedActivity.dataString)
            assertTrue(splash.isFinishing)
        } finally {
            // Restored even when an assertion fails, so later launches see the seeded version
            // values.
            StubServer.store.minAppVersion = 1
            StubServer.store.latestAppVersion = 25
        }
    }

    @Test
    fun a3_welcomeScreenChoosesSignInOrSignUp() {
        // Each tap is checked with nextStarted, which takes that start off the queue before the
        // next tap.
        val home = TestApp.follow(TestApp.launch())
        home.findViewById<View>(R.id.btn_signin).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(home))
        home.findViewById<View>(R.id.signup).performClick()
        assertEquals(SignUpActivity::class.java.name, nextStarted(home))
    }

    @Test
    fun a4_logInWithEmailAndPassword() {
        val login = openLogin()
        login.findViewById<View>(R.id.btnLogin).performClick()                      // empty e-mail
        // The empty e-mail is reported on the input layout, not on the text field.
        assertEquals(login.getString(R.string.error_field_mandatory), login.findViewById<TextInputLayout>(R.id.ilUsername).error)
        logIn(login, "ann@example.com", "wrongpass1")
        assertTrue(TestApp.idleUntil { onScreen(login, "Invalid email or password") })
        logIn(login, "ann@example.com")
        // Two follows from login reach UserListActivity, the follow gate.
        assertEquals(UserListActivity::class.java, TestApp.follow(TestApp.follow(login)).javaClass)  // the follow gate
        assertTrue(SessionManager.getOrCreateInstance(login).isLoggedIn())
    }

    @Test
    fun a5_reactivateOnLogin420() {
        // An inactive account makes this login take the reactivation path.
        StubServer.store.byEmail("fay@example.com")!!.active = false
        val login = openLogin()
        logIn(login, "fay@example.com")
        val dialog = TestApp.idleUntil { (login as FragmentActivity).supportFragmentManager.findFragmentByTag("DeactivateDialog")?.view != null }
        assertTrue(dialog)
        (login as FragmentActivity).supportFragmentManager.findFragmentByTag("DeactivateDialog")!!.requireView().findViewById<View>(R.id.txtPositive).performClick()
        assertEquals(Activity_addpeople::class.java.name, nextStarted(login))
        assertTrue(StubServer.store.byEmail("fay@example.com")!!.active)
    }

    @Test
    fun a6_signUp() {
        val signUp = openSignUp()
        signUp.findViewById<View>(R.id.btnSubmit).performClick()                    // empty form
        // The first check to fail on the empty form is the e-mail field.
        assertEquals(signUp.getString(R.string.error_field_mandatory), signUp.findViewById<TextInputLayout>(R.id.ilEmail).error)
        val email = submitSignUp(signUp)
        assertTrue(signUp.findViewById<View>(R.id.verifybutton) != null)           // on to the OTP screen
        val user = StubServer.store.byEmail(email)!!
        assertEquals(email.substringBefore('@'), user.handle)
        assertFalse(user.emailVerified)
    }

    @Test
    fun a7_verifySignUpOtpThenLogIn() {
        val signUp = openSignUp()
        val email = submitSignUp(signUp)
        enterOtp(signUp, "0000")                                                    // wrong code
        assertTrue(TestApp.idleUntil { onScreen(signUp, "The code is not valid") })
        // Read after the wrong try, so the wait below can tell when resend has produced a new
        // code.
        val first = StubServer.lastOtp(email)
        signUp.findViewById<View>(R.id.txt_resend_otp).performClick()
        assertTrue(TestApp.idleUntil { StubServer.lastOtp(email) != first })
        enterOtp(signUp, StubServer.lastOtp(email)!!)
        assertEquals(MpinActivity::class.java, TestApp.follow(signUp).javaClass)
        assertTrue(StubServer.store.byEmail(email)!!.emailVerified)
        // Verified but without a PIN, a reopened app goes to the PIN screen.
        assertEquals(MpinActivity::class.java.name, nextStarted(relaunch()))        // A1: reopened without a PIN
    }

    /** A7b: with no push token stored and Firebase's token request failing, the OTP step logs in with an empty token. */
    @Test
    fun a7b_verifySignUpOtpWithoutPushToken() {
        // Walks the welcome screen by hand instead of calling openSignUp, which would hand the app
        // a push token.
        val home = TestApp.follow(TestApp.launch())                                 // FCM has handed the app no token
        home.findViewById<View>(R.id.signup).performClick()
        val signUp = TestApp.follow(home)
        val email = submitSignUp(signUp)
        // check rather than assert: an empty stored token is this test's precondition, not its
        // result.
        check(AppPreferences.getEncryptedStringWithDefault(signUp, "firebase_token", "") == "")
        enterOtp(signUp, StubServer.lastOtp(email)!!)
        assertEquals(MpinActivity::class.java, TestApp.follow(signUp).javaClass)
    }

    @Test
    fun a8_forgotPasswordMailsAnOtp() {
        val forgot = openForgotPassword()
        // An address with no top-level domain gets the invalid-e-mail error on the layout.
        forgot.type(R.id.edtFPEmail, "eli@example")
        forgot.findViewById<View>(R.id.btnForgotPasswordSubmit).performClick()
        assertEquals(forgot.getString(R.string.err_msg_valid_email), forgot.findViewById<TextInputLayout>(R.id.ilFPEmail).error)
        requestResetCode(forgot, "eli@example.com")
        assertTrue(StubServer.lastOtp("eli@example.com") != null)
    }

    @Test
    fun a9_verifyForgotPasswordOtp() {
        val forgot = openForgotPassword()
        requestResetCode(forgot, "eli@example.com")
        // Same wrong-code path as in sign-up: the message appears and the OTP screen stays.
        enterOtp(forgot, "0000")
        assertTrue(TestApp.idleUntil { onScreen(forgot, "The code is not valid") })
        enterOtp(forgot, StubServer.lastOtp("eli@example.com")!!)
        assertTrue(TestApp.idleUntil { forgot.findViewById<View>(R.id.subbutton) != null })   // new-password screen
    }

    @Test
    fun a10_setNewPasswordThenBackToLogin() {
        val eli = StubServer.store.byEmail("eli@example.com")!!
        try {
            val forgot = openForgotPassword()
            requestResetCode(forgot, eli.email)
            enterOtp(forgot, StubServer.lastOtp(eli.email)!!)
            TestApp.idleUntil { forgot.findViewById<View>(R.id.subbutton) != null }
            forgot.type(R.id.edtNewPassword, "password2")
            // The confirmation differs in its last digit, so the first submit must fail with the
            // mismatch error.
            forgot.type(R.id.edtConfirmNewPassword, "password3")
            forgot.findViewById<View>(R.id.subbutton).performClick()
            assertEquals(forgot.getString(R.string.err_msg_match_password), forgot.findViewById<TextInputLayout>(R.id.ilConfirmNewPassword).error)
            forgot.type(R.id.edtConfirmNewPassword, "password2")
            forgot.findViewById<View>(R.id.subbutton).performClick()
            assertTrue(TestApp.idleUntil { forgot.findViewById<View>(R.id.startbutton) != null })
            // The store now holds the new password; finally resets it so other tests can log in
            // with SEED_PASSWORD.
            assertEquals("password2", eli.password)
            forgot.findViewById<View>(R.id.startbutton).performClick()
            assertEquals(LoginActivity::class.java.name, nextStarted(forgot))
        } finally {
            eli.password = SEED_PASSWORD
        }
    }

    /** A10b: the password-changed screen, recreated (as after a rotation), still shows its text and leads to the login screen. */
    @Test
    fun a10b_passwordChangedScreenSurvivesRecreation() {
        val eli = StubServer.store.byEmail("eli@example.com")!!
        try {
            val forgot = openForgotPassword()
            requestResetCode(forgot, eli.email)
            enterOtp(forgot, StubServer.lastOtp(eli.email)!!)
            check(TestApp.idleUntil { forgot.findViewById<View>(R.id.subbutton) != null })
            forgot.type(R.id.edtNewPassword, "password2")
            forgot.type(R.id.edtConfirmNewPassword, "password2")
            forgot.findViewById<View>(R.id.subbutton).performClick()
            check(TestApp.idleUntil { forgot.findViewById<View>(R.id.startbutton) != null })
            val state = Bundle()
            // Saves state as the system would before recreation, then builds a new instance from
            // the same intent and that bundle.
            InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(forgot, state)
            val again = Robolectric.buildActivity(forgot.javaClass, forgot.intent).setup(state).get()
            // The text is looked up in the recreated instance only.
            val shown = TestApp.idleUntil { onScreen(again, again.getString(R.string.f2_password_changed)) }
            assertTrue("no password-changed text in ${TestApp.texts(again.window.decorView)}", shown)
            again.findViewById<View>(R.id.startbutton).performClick()
            assertEquals(LoginActivity::class.java.name, nextStarted(again))
        } finally {
            eli.password = SEED_PASSWORD
        }
    }

    @Test
    fun a11_setFirstTransactionPin() {
        val (email, mpin) = signUpNewUser()
        // Twelve digits: the first six fill the PIN boxes and the last six the confirm boxes. Here
        // the confirmation ends in 65 instead of 56.
        enterDigits(mpin, "123456123465")
        mpin.findViewById<View>(R.id.save_btn_id).performClick()
        assertEquals(mpin.getString(R.string.err_msg_mpin_match), ShadowToast.getTextOfLatestToast())
        enterDigits(mpin, "123456123456")
        mpin.findViewById<View>(R.id.save_btn_id).performClick()
        // Success shows a dialog tagged "success", and its positive button leads on to the follow
        // gate.
        assertTrue(TestApp.idleUntil { (mpin as FragmentActivity).supportFragmentManager.findFragmentByTag("success")?.view != null })
        (mpin as FragmentActivity).supportFragmentManager.findFragmentByTag("success")!!.requireView().findViewById<View>(R.id.txtPositive).performClick()
        assertEquals(Activity_addpeople::class.java.name, nextStarted(mpin))
        // Only the six-digit PIN is stored.
        assertEquals("123456", StubServer.store.byEmail(email)!!.tpin)
    }

    @Test
    fun a12_followFiveAccountsBeforeEntering() {
        val dev = StubServer.store.byEmail("dev@example.com")!!
        // The seeded follows are kept so finally can undo exactly what this test adds.
        val before = dev.following.toSet()
        try {
            val login = openLogin()
            logIn(login, dev.email)
            val gate = TestApp.follow(TestApp.follow(login))
            // Leaving with only two accounts followed keeps the user on the gate and shows a
            // prompt.
            gate.onBackPressed()                                                    // only 2 followed
            assertTrue(TestApp.idleUntil { onScreen(gate, "Follow At least 5 People.") })
            followThree(gate, dev)
            gate.findViewById<View>(R.id.txtDoneFollow).performClick()
            assertEquals(BottomNavigationActivity::class.java.name, nextStarted(gate))
            // Two seeded follows plus three new ones make five.
            assertEquals(5, dev.following.size)
            assertEquals(BottomNavigationActivity::class.java.name, nextStarted(relaunch()))   // A1: reopened, main shell
        } finally {
            unfollowSince(dev, before)
        }
    }

    /** A17: the wallet's PIN session ends on the server; the next PIN-guarded call (428) puts the wallet back behind its PIN screen. */
    @Test
    fun a17_dropPinSessionOn428() {
        val ann = StubServer.store.byEmail("ann@example.com")!!
        val before = ann.following.toSet()
        try {
            // TestApp.signIn lands on the main shell; the wallet tab then asks for the PIN.
            val shell = TestApp.signIn(ann.email)
            shell.findViewById<View>(R.id.action_item_wallet).performClick()
            check(TestApp.idleUntil { shell.findViewById<View>(R.id.edtMpin1) != null })
            // One digit per box, taken from "123456" by index.
            listOf(R.id.edtMpin1, R.id.edtMpin2, R.id.edtMpin3, R.id.edtMpin4, R.id.edtMpin5, R.id.edtMpin6)
                .forEachIndexed { i, id -> shell.type(id, "123456"[i].toString()) }
            check(TestApp.idleUntil { shell.navController.currentFrag is WalletMainFragment })
            lateinit var rv: RecyclerView
            // The lateinit is assigned inside the poll. Returning false while the list is absent
            // keeps polling, and layoutAll makes the rows exist so row 0's card can be found.
            check(TestApp.idleUntil { rv = shell.findViewById(R.id.rvWalletTransaction) ?: return@idleUntil false; rv.layoutAll(); rv.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.cardTransaction) != null })
            // Zeroing pinVerifiedAt on every session of this user makes the next PIN-guarded call
            // answer 428.
            StubServer.store.sessions.values.filter { it.userId == ann.id }.forEach { it.pinVerifiedAt = 0 }   // the PIN session ends
            rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.cardTransaction).performClick()
            val details = TestApp.follow(shell)
            assertTrue(TestApp.idleUntil { details.isFinishing })
            // The details screen closes itself, and the shell falls back to MpinFragment.
            assertTrue(TestApp.idleUntil { shell.navController.currentFrag is MpinFragment })
        } finally {
            unfollowSince(ann, before)
        }
    }

    @Test
    fun a13_readTermsPage() {
        val signUp = openSignUp()
        signUp.findViewById<View>(R.id.termsOfAgreement).performClick()
        val terms = TestApp.follow(signUp)
        assertEquals(TermsAndConditions::class.java, terms.javaClass)
        // Checks both the page loaded into the WebView and the token header sent with it.
        val web = shadowOf(terms.findViewById<WebView>(R.id.webviewterms))
        assertEquals("https://www.socialapp.example/terms_and_conditions/mobile", web.lastLoadedUrl)
        assertEquals("5ca1ab1e0d3c0de1", web.lastAdditionalHttpHeaders["x-mac-token"])
    }

    @Test
    fun a14_serverMaintenanceNotice() {
        // The screen is captured while maintenance is on, and the flag is cleared before the
        // assertions run, so a failure cannot leave the server in maintenance.
        val screen = try {
            StubServer.maintenance = true
            TestApp.launch()
            nextFromApp()
        } finally {
            StubServer.maintenance = false
        }
        assertEquals(ServerMaintenance::class.java, screen.javaClass)
        screen.findViewById<View>(R.id.btnOK).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun a15_nothingToShowThenHome() {
        val post = StubServer.store.posts.values.first { it.creatorId == StubServer.store.byEmail("ben@example.com")!!.id }
        try {
            val login = openLogin()
            logIn(login, "ann@example.com")
            nextStarted(login)
            // The post is marked deleted only after the login, and finally restores it.
            post.deleted = true
            // Opens the post through a VIEW intent carrying its link, as a tapped link would.
            Robolectric.buildActivity(com.selvotec.android.Activity.Account.PostDetailActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service.example/post/${post.id}"))).setup()
            // The not-found screen is started from the application context, hence nextFromApp.
            val nothing = nextFromApp()
            assertEquals(NotingShowActivity::class.java, nothing.javaClass)
            assertTrue(TestApp.texts(nothing.window.decorView).any { it.contains("Click Here") })
        } finally {
            post.deleted = false
        }
    }

    /** A16: the stored token goes out on every call, is replaced when the server renews it, and a refused one logs out. */
    @Test
    fun a16_staySignedIn() {
        val ann = StubServer.store.byEmail("ann@example.com")!!
        val login = openLogin()
        logIn(login, ann.email)
        nextStarted(login)
        val token = AppPreferences.getEncryptedString(TestApp.app, "x-auth-token")
        assertEquals(ann.id, StubServer.store.sessions[token]!!.userId)
        // Moves the session's creation time back by 7200, which makes the stub renew it on the
        // next call.
        StubServer.store.sessions[token]!!.createdAt -= 7200                        // an old session
        TestApp.follow(relaunch())                                                  // the splash's calls carry it
        val renewed = AppPreferences.getEncryptedString(TestApp.app, "x-auth-token")
        assertNotEquals(token, renewed)
        assertEquals(ann.id, StubServer.store.sessions[renewed]!!.userId)
        // Both the renewed and the old token are dropped, so whichever one the app sends is
        // refused.
        StubServer.store.sessions.remove(renewed)                                   // refused from now on
        StubServer.store.sessions.remove(token)
        // Splash first, then the follow gate, whose list call is refused and sends the app to
        // login.
        TestApp.follow(TestApp.follow(relaunch()))                                  // the follow gate's list call
        assertEquals(LoginActivity::class.java, nextFromApp().javaClass)
        assertFalse(SessionManager.getOrCreateInstance(TestApp.app).isLoggedIn())
    }
}

// ---- shared steps (other groups may call or copy them) ----

/** Signs a NEW user up through the app: welcome → sign up → the mailed OTP → login. Returns its e-mail and the first-PIN screen it lands on. */
fun signUpNewUser(): Pair<String, Activity> {
    val signUp = openSignUp()
    val email = submitSignUp(signUp)
    // The code is read from the stub's mail record rather than typed from a real inbox.
    enterOtp(signUp, StubServer.lastOtp(email)!!)
    return email to TestApp.follow(signUp)
}

/** Launches the app and opens the sign-up form from the welcome screen. */
fun openSignUp(): Activity {
    val splash = TestApp.launch()
    // A fresh service instance receives a unique token, as on a first install, so the OTP login
    // has one to send. a7b depends on skipping this step.
    Robolectric.buildService(SelvoTecFireBaseService::class.java).create().get().onNewToken("fcm-" + System.nanoTime())  // FCM's first token
    val home = TestApp.follow(splash)
    home.findViewById<View>(R.id.signup).performClick()
    return TestApp.follow(home)
}

/** Launches the app and opens the login screen from the welcome screen. */
fun openLogin(): Activity {
    val home = TestApp.follow(TestApp.launch())
    home.findViewById<View>(R.id.btn_signin).performClick()
    return TestApp.follow(home)
}

fun logIn(login: Activity, email: String, password: String = SEED_PASSWORD) {
    login.type(R.id.edtUsername, email)
    login.type(R.id.edtPassword, password)
    login.findViewById<View>(R.id.btnLogin).performClick()
}

/** Fills the sign-up form for a new address (the user grants location), sends it and waits for the OTP screen. */
fun submitSignUp(signUp: Activity): String {
    // Gives a new handle on each run: nanoTime 123456789012345 yields "u789012345".
    val handle = "u" + (System.nanoTime() % 1_000_000_000)
    // Granted on the application, so any location permission check made during sign-up passes.
    shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    listOf(R.id.edtFname to "Test", R.id.edtlname to "User", R.id.edtEmail to "$handle@example.com", R.id.edtHandle to handle,
        R.id.edtPassword to "password1", R.id.edtConfirmPassword to "password1").forEach { (id, text) -> signUp.type(id, text) }
    signUp.findViewById<android.widget.CheckBox>(R.id.cb_termsAndConditions).isChecked = true
    signUp.findViewById<View>(R.id.btnSubmit).performClick()
    // Waits up to 20 seconds for the OTP screen and fails with "no OTP screen" otherwise.
    check(TestApp.idleUntil(20_000) { signUp.findViewById<View>(R.id.verifybutton) != null }) { "no OTP screen" }
    return "$handle@example.com"
}

/** Types a 4-digit code into the OTP boxes and presses verify. */
fun enterOtp(activity: Activity, code: String) {
    // code needs at least four characters; any extra ones are ignored.
    listOf(R.id.edtOtp1, R.id.edtOtp2, R.id.edtOtp3, R.id.edtOtp4).forEachIndexed { i, id -> activity.type(id, code[i].toString()) }
    activity.findViewById<View>(R.id.verifybutton).performClick()
}

/**
 * setText fires the field's TextWatchers, as typing would.
 */
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/**
 * Matches by substring across every text under the decor view.
 */
fun onScreen(activity: Activity, text: String) = TestApp.texts(activity.window.decorView).any { it.contains(text) }

/** The class name of the next activity [from] starts (waits for it). */
fun nextStarted(from: Activity): String {
    var next: Intent? = null
    // Each poll takes one intent off the queue of from. The intent must name an explicit
    // component, or the !! below fails.
    check(TestApp.idleUntil(15_000) { next = shadowOf(from).nextStartedActivity; next != null }) { "${from.javaClass.simpleName} started nothing" }
    return next!!.component!!.className
}

/** Relaunches the app after dropping the screens started so far but not shown (the started-activity queue is shared). */
fun relaunch(): Activity {
    // Each call removes one queued intent, so the loop empties the queue before the new launch.
    while (shadowOf(TestApp.app).nextStartedActivity != null) Unit
    return TestApp.launch()
}

/** Waits for an activity started from the application context (as the interceptor does) and shows it. */
fun nextFromApp(): Activity {
    var next: Intent? = null
    check(TestApp.idleUntil(15_000) { next = shadowOf(TestApp.app).nextStartedActivity; next != null }) { "the app started nothing" }
    // Robolectric does not start activities by itself, so the intent is built and set up here.
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
}

// ---- steps of this group only ----

private fun updateDialog(splash: FragmentActivity): View {
    // The update dialog is found under the tag "inviteCodeDialog".
    check(TestApp.idleUntil { splash.supportFragmentManager.findFragmentByTag("inviteCodeDialog")?.view != null }) { "no update dialog" }
    return splash.supportFragmentManager.findFragmentByTag("inviteCodeDialog")!!.requireView()
}

private fun openForgotPassword(): Activity {
    val login = openLogin()
    login.findViewById<View>(R.id.txtForgotPassword).performClick()
    // Asserts the class, so a wrong screen fails here and not in a later step.
    return TestApp.follow(login).also { assertEquals(Activity_ForgotPassword::class.java, it.javaClass) }
}

private fun requestResetCode(forgot: Activity, email: String) {
    forgot.type(R.id.edtFPEmail, email)
    forgot.findViewById<View>(R.id.btnForgotPasswordSubmit).performClick()
    check(TestApp.idleUntil { forgot.findViewById<View>(R.id.verifybutton) != null }) { "no OTP screen" }
}

/**
 * digits needs twelve characters: six for the PIN and six for the confirmation.
 */
private fun enterDigits(mpin: Activity, digits: String) =
    listOf(R.id.edtOtp1, R.id.edtOtp2, R.id.edtOtp3, R.id.edtOtp4, R.id.edtOtp5, R.id.edtOtp6,
        R.id.edtOtp11, R.id.edtOtp21, R.id.edtOtp31, R.id.edtOtp41, R.id.edtOtp51, R.id.edtOtp61)
        .forEachIndexed { i, id -> mpin.type(id, digits[i].toString()) }

/** In the follow gate, follows the first three accounts offered (the user already follows two). */
private fun followThree(gate: Activity, me: stubserver.User) {
    val rv = gate.findViewById<RecyclerView>(R.id.rvUsersList)
    val start = me.following.size
    repeat(3) {
        // Each round waits for a button for someone not yet followed, then for the store to count
        // one more follow. Starting from two, it waits for 3, 4 and 5.
        check(TestApp.idleUntil { rv.layoutAll(); followButtons(rv, me).isNotEmpty() }) { "no one to follow" }
        followButtons(rv, me).first().performClick()
        check(TestApp.idleUntil { me.following.size == start + it + 1 })
    }
    // The Done button must be visible before the caller taps it.
    check(TestApp.idleUntil { gate.findViewById<View>(R.id.txtDoneFollow).visibility == View.VISIBLE })
}

private fun unfollowSince(me: stubserver.User, before: Set<String>) {
    (me.following - before).forEach { id -> StubServer.store.user(id)?.followers?.remove(me.id) }
    me.following.retainAll(before)
}

private fun RecyclerView.layoutAll() {
    // Forces a measure and layout pass at 1080 by 5000 pixels, so the RecyclerView creates and
    // binds its rows without a real screen.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 5000)
}

/** The Follow buttons of the rows offered, passing over people the server already has [me] following. */
private fun followButtons(rv: RecyclerView, me: stubserver.User): List<View> = (0 until rv.childCount).map { rv.getChildAt(it) }
    .filter { row -> row.findViewById<android.widget.TextView>(R.id.txtSearchUserEmail)?.text?.let { StubServer.store.byHandle(it.toString())?.id !in me.following } == true }
    .mapNotNull { it.findViewById<View>(R.id.txtFollow) }.filter { it.visibility == View.VISIBLE }
