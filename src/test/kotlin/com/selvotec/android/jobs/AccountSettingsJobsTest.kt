/*
 * Robolectric tests that drive the account and settings screens against the in-process stub server
 * and check both the screens and the server's store. Every test makes a fresh user in
 * StubServer.store with newUser, then reaches its screen through a chain of helpers: accountTab
 * signs in and opens the Account tab, settings opens the Settings menu item, and open taps one
 * Settings entry. Each step uses TestApp.follow to get the activity the previous tap started.
 * After each action a test waits with TestApp.idleUntil until the view or the stored user changes.
 * Some store edits run under synchronized(store), because the server works on the same objects.
 */
package com.selvotec.android.jobs

import android.app.Activity
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.selvotec.android.Activity.Account.Activity_EditProfile
import com.selvotec.android.Activity.Account.EmailActivity
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.Account.ReferralActivity
import com.selvotec.android.Activity.BonusTaskActivity
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.General.CountryStateCityActivity
import com.selvotec.android.Constants.SessionManager
import com.selvotec.android.R
import com.selvotec.android.TestApp
import com.selvotec.android.TestApp.rows
import com.selvotec.android.commons.widgets.ChipViewCreator
import com.selvotec.android.commons.widgets.ImageViewerDialog
import com.selvotec.android.utils.PriceConversion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.ActivityEntry
import stubserver.StubServer
import stubserver.User
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Runs every test on Robolectric and replaces the Play services, Google token and People API
 * classes with TestApp's shadows for the whole class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestApp.PlayServices::class, TestApp.GoogleToken::class, TestApp.PeopleApi::class])
class AccountSettingsJobsTest {

    /**
     * JUnit runs this after every test, including a failing one, so TestApp.settle always runs
     * between tests.
     */
    @After
    fun settle() = TestApp.settle()

    /**
     * This is a getter, so each use reads StubServer.store again instead of holding the value it
     * had when the test instance was built.
     */
    private val store get() = StubServer.store

    /** The stub server seeds its store when it starts: start it before [newUser] adds to it. */
    @Before
    fun startServer() { TestApp.baseUrl }

    /**
     * G1: my own profile on the Account tab shows my handle and my following count, and its avatar
     * and edit buttons each start their own screen.
     */
    @Test
    fun g1_myProfile() {
        val me = newUser()
        val home = accountTab(me)
        // The handle is shown with an "@" prefix, so the match is on "@" plus the stored handle.
        assertTrue(TestApp.idleUntil { onScreen(home, "@${me.handle}") })
        // Expects "6" because newUser makes the account follow every seeded user it selects, and
        // that selection is expected to hold six users.
        assertTrue(TestApp.idleUntil { home.findViewById<TextView>(R.id.txtNoOfFollowings).text == "6" })
        home.findViewById<View>(R.id.imgUser).performClick()
        // nextStarted returns a class name string, and it must be the image viewer's class name.
        assertEquals(ImageViewerDialog::class.java.name, nextStarted(home))
        home.findViewById<View>(R.id.ivEditProfile).performClick()
        assertEquals(Activity_EditProfile::class.java.name, nextStarted(home))
    }

    /** G2: someone's profile from my Following list shows their header. */
    @Test
    fun g2_someonesProfileWithPosts() {
        val profile = annsProfile()
        // Compares javaClass exactly, so a subclass of PublicProfileActivity would fail here.
        assertEquals(PublicProfileActivity::class.java, profile.javaClass)
        assertTrue(TestApp.idleUntil { onScreen(profile, "@ann") && onScreen(profile, "Hello, I am Ann") })
    }

    /** G3: the posts tabs of Ann's profile: Images holds her photo, Status her text post. */
    @Test
    fun g3_postsTabs() {
        val profile = annsProfile()
        // Each posts tab holds its own RecyclerView with the same id rvProfilePost, and
        // findViewById would return only the first. recyclerViews collects all of them, and the
        // test passes once exactly two of them hold one row each.
        assertTrue(TestApp.idleUntil { recyclerViews(profile.window.decorView, R.id.rvProfilePost).count { rows(it).size == 1 } == 2 })
    }

    /**
     * G4: the hashtag tab of another user's profile lists the tags that user owns, and one of them
     * contains "travel".
     */
    @Test
    fun g4_portfolioOwnedHashtags() {
        val profile = annsProfile()
        // Waits for the header before tapping the radio button. The result of this wait is not
        // asserted; the assertion that follows does the checking.
        TestApp.idleUntil { onScreen(profile, "@ann") }
        profile.findViewById<View>(R.id.rb_hashtag).performClick()
        // The hashtag list may not be inflated yet, so findViewById can return null. The "?.let"
        // and "== true" keep the condition false until the list exists and one row's text contains
        // "travel".
        assertTrue(TestApp.idleUntil { profile.findViewById<RecyclerView>(R.id.rvkeywordAccount)?.let { rv -> rows(rv).any { r -> TestApp.texts(r).any { "travel" in it } } } == true })
    }

    /**
     * G5: tapping the security settings title changes whether its section is shown.
     */
    @Test
    fun g5_settingsHubSections() {
        val settings = settings(newUser())
        val section = settings.findViewById<View>(R.id.securitysettings)
        val before = section.visibility
        settings.findViewById<View>(R.id.textsecuritysettings).performClick()
        // The condition is always false, so idleUntil runs for its whole 1_000 timeout. This gives
        // the toggle a fixed time to take effect.
        TestApp.idleUntil(1_000) { false }
        // Compares the visibility before and after the tap, so the test holds whether the section
        // starts shown or hidden.
        assertTrue(before != section.visibility)
    }

    @Test
    fun g6_privateAccountAndComments() {
        val me = newUser()
        val settings = settings(me)
        settings.findViewById<View>(R.id.switchPrivateAccount).performClick()
        // The switch sends the setting to the server. The test waits until the stored user's
        // privateAccount becomes 1.
        assertTrue(TestApp.idleUntil { me.privateAccount == 1 })
        assertEquals("Private", settings.findViewById<TextView>(R.id.switchPrivateAccount).text.toString())
        val comments = settings.findViewById<CompoundButton>(R.id.switchEnableCommenting)
        comments.performClick()
        // Works out the expected commentSetting from the switch's state after the tap (checked
        // gives 1, unchecked gives 0), so it does not depend on the starting value. It also waits
        // until the switch is enabled again.
        assertTrue(TestApp.idleUntil { comments.isEnabled && me.commentSetting == (if (comments.isChecked) 1 else 0) })
        // A second tap flips the switch back, and the same rule is checked in the other direction.
        comments.performClick()
        assertTrue(TestApp.idleUntil { comments.isEnabled && me.commentSetting == (if (comments.isChecked) 1 else 0) })
    }

    /**
     * G7: Edit Profile loads the stored first name, rejects a blank one, saves a new one, and
     * shows it when the screen is opened again.
     */
    @Test
    fun g7_editProfile() {
        val me = newUser()
        val settings = settings(me)
        settings.findViewById<View>(R.id.txt_edit_profile).performClick()
        val edit = TestApp.follow(settings)
        assertTrue(TestApp.idleUntil { edit.findViewById<TextView>(R.id.edtFname).text.toString() == me.firstName })
        edit.type(R.id.edtFname, "")
        edit.findViewById<View>(R.id.btnLogin).performClick()
        // This is asserted without waiting, so the empty-name error must be set at once when Save
        // is tapped, before anything is sent.
        assertEquals(edit.getString(R.string.error_field_mandatory), edit.findViewById<TextInputLayout>(R.id.ilFname).error)
        edit.type(R.id.edtFname, "Renamed")
        edit.findViewById<View>(R.id.btnLogin).performClick()
        // A successful save finishes the edit screen. The store is read only after that.
        assertTrue(TestApp.idleUntil { edit.isFinishing })
        assertEquals("Renamed", me.firstName)
        settings.findViewById<View>(R.id.txt_edit_profile).performClick()          // saved with no place: it reads empty
        val again = TestApp.follow(settings)
        assertTrue(TestApp.idleUntil { again.findViewById<TextView>(R.id.edtFname).text.toString() == "Renamed" })
        // All three place fields read as empty text, because newUser sets no country, state or
        // city.
        assertEquals(listOf("", "", ""), listOf(R.id.spincountry, R.id.spinstate, R.id.spincity).map { again.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun g8_pickCountryStateCity() {
        val me = newUser()
        val edit = open(me, R.id.txt_edit_profile)
        assertTrue(TestApp.idleUntil { edit.findViewById<TextView>(R.id.edtFname).text.isNotEmpty() })
        // The state field must refuse to open while no country is set. The error is placed on the
        // country input, as the next line checks.
        edit.findViewById<View>(R.id.spinstate).performClick()                     // no country yet
        assertEquals(edit.getString(R.string.err_country), edit.findViewById<TextInputLayout>(R.id.input_country).error)
        // Picks the first entry at each level in the order country, state, city. The order matters
        // because state needs a country, as the tap above shows.
        val place = listOf(R.id.spincountry, R.id.spinstate, R.id.spincity).map { pick(edit, it) }
        assertTrue(place.all { it.isNotEmpty() })
        edit.findViewById<View>(R.id.btnLogin).performClick()
        assertTrue(TestApp.idleUntil { edit.isFinishing })
        // The saved city id must be set and must not be "0".
        assertTrue(me.cityId.isNotEmpty() && me.cityId != "0")
    }

    /** G8b: a saved country/state/city; a new country (or state) picked without the levels below sends those as "0". */
    @Test
    fun g8b_newCountryOrStateClearsThePlaceBelow() {
        val me = newUser()
        val settings = settings(me)
        // Each Triple gives the field to change, the name expected at index 1 of its picker, and
        // the ids expected in the store. Changing the country gives "2","0","0": the new country,
        // and state and city cleared. Changing the state keeps country "1", sets state "12" and
        // clears the city.
        for ((field, picked, sent) in listOf(Triple(R.id.spincountry, "India", listOf("2", "0", "0")), Triple(R.id.spinstate, "New York", listOf("1", "12", "0")))) {
            // Resets the saved place at the start of each pass, under the store lock, so the
            // second pass starts from the same place as the first.
            synchronized(store) { me.countryId = "1"; me.stateId = "11"; me.cityId = "111" }  // United States, California, Los Angeles
            settings.findViewById<View>(R.id.txt_edit_profile).performClick()
            val edit = TestApp.follow(settings)
            // Waits until the saved city's name is shown, which means the form has loaded the
            // whole saved place before a field is changed.
            assertTrue(TestApp.idleUntil { edit.findViewById<TextView>(R.id.spincity).text.toString() == "Los Angeles" })
            // Uses index 1, not the default first entry, so the pick differs from the saved value.
            assertEquals(picked, pick(edit, field, 1))
            edit.findViewById<View>(R.id.btnLogin).performClick()
            assertTrue(TestApp.idleUntil { edit.isFinishing })
            assertEquals(sent, listOf(me.countryId, me.stateId, me.cityId))
        }
    }

    @Test
    fun g9_changePassword() {
        val me = newUser()
        val screen = open(me, R.id.txt_changepassword)
        // On this screen the submit button uses the id btnCurrencyPreferenceUpdate. Tapping it
        // with empty fields sets the old-password error at once, without a wait.
        screen.findViewById<View>(R.id.btnCurrencyPreferenceUpdate).performClick()
        assertEquals(screen.getString(R.string.oldpass_error), screen.findViewById<TextInputLayout>(R.id.iloldPassword).error)
        screen.type(R.id.edtoldPassword, "password1")
        screen.type(R.id.edtNewPassword, "password7")
        screen.type(R.id.edtConfirmNewPassword, "password7")
        screen.findViewById<View>(R.id.btnCurrencyPreferenceUpdate).performClick()
        assertTrue(TestApp.idleUntil { screen.isFinishing })
        // The stored user's password must equal the new one as typed.
        assertEquals("password7", me.password)
    }

    @Test
    fun g10_automaticAskPrice() {
        val me = newUser()
        val screen = open(me, R.id.txt_AutoaAsk)
        screen.type(R.id.etAskPrice, "")
        screen.findViewById<View>(R.id.btnSaveAskPrice).performClick()
        // An empty amount is not saved. The message "Invalid amount." appears somewhere on the
        // screen.
        assertTrue(TestApp.idleUntil { onScreen(screen, "Invalid amount.") })
        screen.type(R.id.etAskPrice, "75")
        screen.findViewById<View>(R.id.btnSaveAskPrice).performClick()
        // The typed text "75" must reach the store as the number 75.0.
        assertTrue(TestApp.idleUntil { me.autoAskPrice == 75.0 })
    }

    @Test
    fun g11_displayCurrency() {
        val me = newUser()
        val screen = open(me, R.id.txt_currencypreference)
        val spinner = screen.findViewById<Spinner>(R.id.spCurrencyCode)
        // Waits until the spinner holds more than one entry, which means the currency list has
        // been loaded.
        assertTrue(TestApp.idleUntil { (spinner.adapter?.count ?: 0) > 1 })
        // Selects the first entry whose text starts with "EUR". first throws
        // NoSuchElementException if there is none.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString().startsWith("EUR") })
        screen.findViewById<View>(R.id.btnCurrencyPreferenceUpdate).performClick()
        assertTrue(TestApp.idleUntil { me.currency == "EUR" })
        assertTrue(TestApp.idleUntil { PriceConversion.convert(screen, "100") == "92.00 EUR" }) // at the server's EUR rate
    }

    @Test
    fun g12_deactivateWithAReason() {
        val me = newUser()
        val screen = open(me, R.id.txt_Deactivateaccount)
        val rv = screen.findViewById<RecyclerView>(R.id.rvDeactivationReasons)
        // Tapping Deactivate before choosing a reason must show the prompt to select one.
        screen.findViewById<View>(R.id.btnDeActive).performClick()
        assertTrue(TestApp.idleUntil { onScreen(screen, "Please select one reason.") })
        // The reasons list must hold five rows. Row index 4 is the last one.
        assertTrue(TestApp.idleUntil { rows(rv).size == 5 })
        rows(rv)[4].findViewById<RadioButton>(R.id.rbDeactivateReason).performClick() // "Other": the user types why
        rows(rv)[4].findViewById<EditText>(R.id.etReason).setText("Moving on")
        screen.findViewById<View>(R.id.btnDeActive).performClick()
        // confirm taps the positive button of the dialog tagged "Deactivate".
        confirm(screen, "Deactivate")
        // Checks both sides: the stored user is no longer active, and the app's SessionManager no
        // longer reports a login.
        assertTrue(TestApp.idleUntil { !me.active && !SessionManager.getOrCreateInstance(screen).isLoggedIn() })
    }

    @Test
    fun g13_activityLog() {
        val me = newUser()
        // Takes any post created by the user with handle "ann". The "!!" fails the test if that
        // handle is not seeded.
        val post = store.posts.values.first { it.creatorId == store.byHandle("ann")!!.id }
        // Activity entries are added straight to the stored user before the log opens. The second
        // argument is the type the filter works on.
        me.activity += ActivityEntry("You liked a post", "like", post.id)
        me.activity += ActivityEntry("You commented on a post", "comment", post.id)
        val log = open(me, R.id.txt_activity_log)
        val rv = log.findViewById<RecyclerView>(R.id.rvActivityLog)
        assertTrue(TestApp.idleUntil { rows(rv).size == 2 })
        val spinner = log.findViewById<Spinner>(R.id.spFilter)
        // Matching "omment" finds the filter entry whether it reads "Comment" or "comment".
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString().contains("omment") })
        // After filtering, only the comment entry remains.
        assertTrue(TestApp.idleUntil { rows(rv).size == 1 && "You commented on a post" in TestApp.texts(rows(rv)[0]) })
        rows(rv)[0].performClick()
        // Tapping the entry must open a screen whose class name ends with PostDetailActivity.
        assertTrue(nextStarted(log).endsWith("PostDetailActivity"))
    }

    @Test
    fun g14_bookmarks() {
        val me = newUser()
        val post = store.posts.values.first { it.creatorId == store.byHandle("ben")!!.id }
        // The bookmark is put in the store directly, so the list shows exactly one post.
        post.bookmarks += me.id
        val screen = open(me, R.id.txt_bookmark)
        val rv = screen.findViewById<RecyclerView>(R.id.rvAccountPostList)
        assertTrue(TestApp.idleUntil { rows(rv).size == 1 })
        rows(rv)[0].findViewById<View>(R.id.ivUnBookmark).performClick()
        // Unbookmarking must remove the user from the post's bookmarks in the store and also empty
        // the list on screen.
        assertTrue(TestApp.idleUntil { me.id !in post.bookmarks && rows(rv).isEmpty() })
    }

    @Test
    fun g15_followedHashtags() {
        val me = newUser()
        val tag = store.keywordOrNew("music")
        // Both sides of the follow link are set, on the tag and on the user, before the screen
        // loads.
        tag.followers += me.id
        me.followedKeywords += tag.id
        val screen = open(me, R.id.txtFolloweKey)
        val rv = screen.findViewById<RecyclerView>(R.id.rvUsersList)
        assertTrue(TestApp.idleUntil { rows(rv).any { TestApp.texts(it).any { t -> t.contains("music") } } })
    }

    @Test
    fun g16_inviteAndEarn() {
        val me = newUser()
        val settings = settings(me)
        settings.findViewById<View>(R.id.txt_Refferal).performClick()
        val screen = synchronized(store) { // the invite text can't come yet: a share before it has none of it
            TestApp.follow(settings).also { it.findViewById<View>(R.id.img_whatsapp).performClick() }
        }
        // The first share, made while the lock was held, carries an empty text extra.
        assertEquals("", shadowOf(screen).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        // Once the lock is released the invite data loads. The list then has three items.
        assertTrue(TestApp.idleUntil { screen.findViewById<RecyclerView>(R.id.rvInviteEarn).adapter?.itemCount == 3 })
        screen.findViewById<View>(R.id.img_whatsapp).performClick()
        val shared = shadowOf(screen).nextStartedActivity
        // The share may come wrapped in a chooser. If it does, the inner intent from EXTRA_INTENT
        // is read; otherwise the started intent itself.
        val text = (shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: shared).getStringExtra(Intent.EXTRA_TEXT)
        // The share text must contain the user's invite code.
        assertTrue(text!!.contains(me.inviteCode))
    }

    /** G17: "Invite contacts by e-mail" goes through Google's account picker and People API (Google's) to "Send to",
     *  which lists the contacts that have an e-mail; Send mails the invite link. */
    @Test
    fun g17_inviteGoogleContactsByEmail() {
        val me = newUser()
        // The cast fails with ClassCastException if the Referral entry opens another screen.
        val screen = open(me, R.id.txt_Refferal) as ReferralActivity
        // Waits until the invite list has an adapter, so the screen has loaded before the account
        // picker is started.
        assertTrue(TestApp.idleUntil { screen.findViewById<RecyclerView>(R.id.rvInviteEarn).adapter != null })
        TestApp.pickGoogleAccount(screen, screen.findViewById(R.id.txt_invite_contacts), "mia.stone@gmail.com",
            "Noor Haddad" to "noor.h@mail.example.net", "Lena Park" to null, "Omar Price" to "omar@mail.example.net", noPhoto = "Noor Haddad")
        val sendTo = TestApp.follow(screen, EmailActivity::class.java)
        val contacts = rows(sendTo.findViewById(R.id.rvEmail))
        // The contact whose e-mail is null is left out. The other two keep their order from the
        // picker.
        assertEquals(listOf("noor.h@mail.example.net", "omar@mail.example.net"), contacts.map { it.findViewById<TextView>(R.id.txt_email).text.toString() })
        val send = contacts[1].findViewById<TextView>(R.id.txt_send)
        send.performClick()
        // After Send, the label must read "Sent " with a trailing space.
        assertTrue(TestApp.idleUntil { send.text == "Sent " })
        // single fails if there is no mail, or more than one, to that address. The body must end
        // with the user's invite path.
        assertTrue(store.mails.single { it.to == "omar@mail.example.net" }.body.endsWith("invite/${me.inviteCode}"))
    }

    /** G18: three hashtags, an ID document from the picker, a selfie from the camera (both the host's), then submit. */
    @Test
    fun g18_requestVerification() {
        val me = newUser()
        val screen = open(me, R.id.txt_request_verification)
        // Submitting before steps 1 and 2 must show the prompt to complete them.
        screen.findViewById<View>(R.id.btnSumitStep3).performClick()
        assertTrue(TestApp.idleUntil { onScreen(screen, "Please Complete Step 1 and Step 2.") })
        // Three space-separated tags with a trailing space are typed into the chip field's text
        // box.
        screen.findViewById<ChipViewCreator>(R.id.edtHashTag).autoCompleteTextView.setText("#art #food #tech ")
        screen.findViewById<View>(R.id.btnContinueStep1).performClick()
        screen.findViewById<View>(R.id.btnAttachedFile).performClick()
        val doc = File(screen.cacheDir, "passport.png").apply { writeBytes(png()) }
        // Answers the file-picker request the screen started with a file Uri to a small PNG in the
        // cache.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(doc)))
        screen.findViewById<View>(R.id.btnContinueStep2).performClick()
        val camera = ComponentName("com.android.camera", "com.android.camera.Camera")         // the device's camera app
        // Registers an activity for ACTION_IMAGE_CAPTURE in the default category, so the camera
        // intent has a handler to resolve to.
        shadowOf(screen.packageManager).apply { addActivityIfNotPresent(camera); addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) }) }
        screen.findViewById<View>(R.id.ImCamera).performClick()
        val shot = shadowOf(screen).nextStartedActivityForResult.intent
        // Writes a PNG into the app's external Pictures directory, using the last path segment of
        // the EXTRA_OUTPUT Uri the screen supplied as the file name.
        File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeBytes(png())
        // The result carries null data, because the photo is expected at the EXTRA_OUTPUT
        // location.
        shadowOf(screen).receiveResult(shot, Activity.RESULT_OK, null)
        screen.findViewById<View>(R.id.btnSumitStep3).performClick()
        assertTrue(TestApp.idleUntil { screen.isFinishing })
        // The tags are stored joined by commas, with a comma after each one, the last included.
        assertEquals("#art,#food,#tech,", me.verificationTags)
        // The store must hold three verification files for this user.
        assertEquals(3, store.verificationFiles[me.id]!!.size)
    }

    @Test
    fun g19_notificationPreferences() {
        val me = newUser()
        val screen = open(me, R.id.txt_notificationpreference)
        val email = screen.findViewById<CompoundButton>(R.id.cbEmailNotificationPreference)
        // Waits until the e-mail box is checked, which shows that the server's preferences have
        // been applied to the screen.
        assertTrue(TestApp.idleUntil { email.isChecked })
        // the push sub-type boxes open as the server holds them
        mapOf(R.id.cbTimeLinePreference to "push_notification_timeline", R.id.cbTrade to "push_notification_trade", R.id.cbAccount to "push_notification_account",
            R.id.cbPost to "push_notification_post").forEach { (id, type) -> assertEquals(type, me.notificationPrefs[type] == 1, screen.findViewById<CompoundButton>(id).isChecked) }
        // Tapping the trade box must make the stored trade preference 1.
        screen.findViewById<View>(R.id.cbTrade).performClick()
        assertTrue(TestApp.idleUntil { me.notificationPrefs["push_notification_trade"] == 1 })
        email.performClick()
        // Unchecking the e-mail box must make the stored "email" preference 0.
        assertTrue(TestApp.idleUntil { me.notificationPrefs["email"] == 0 })
    }

    /** G20: the first-time panel's tasks summary opens the bonus tasks: ITD available and claimed, each task, "done/total". */
    @Test
    fun g20_bonusTasks() {
        val me = newUser()
        // Marks the "like" task as done, so one of the seven tasks is complete.
        me.verbsDone += "like"
        val home = TestApp.signIn(me.email)
        val summary = home.findViewById<View>(R.id.incCompleteTask)
        // The first-time panel's task summary must become visible after sign-in.
        assertTrue(TestApp.idleUntil { summary.visibility == View.VISIBLE })
        summary.performClick()
        val tasks = TestApp.follow(home, BonusTaskActivity::class.java)
        // One task done out of seven is shown as "1/7".
        assertTrue(TestApp.idleUntil { tasks.findViewById<TextView>(R.id.txt_task_cnt).text == "1/7" })
        assertEquals("30.0", tasks.findViewById<TextView>(R.id.txt_available).text.toString())
        assertEquals("5.0", tasks.findViewById<TextView>(R.id.txt_claimed).text.toString())
        val rows = rows(tasks.findViewById(R.id.rv_bonus_task)).map { TestApp.texts(it) }
        // The first row's texts are its title and its ITD reward.
        assertEquals(listOf("Watch the intro video", "5 ITD"), rows[0])
        // The second row shows only its title.
        assertEquals(listOf("Like a post"), rows[1])
    }

    /**
     * G21: logging out from Settings, after confirming, removes the user's sessions on the server
     * and the login in the app.
     */
    @Test
    fun g21_logOut() {
        val me = newUser()
        val settings = settings(me)
        settings.findViewById<View>(R.id.txt_Logout).performClick()
        confirm(settings, "Logout")
        // The user must have no session left in the store, and the app's SessionManager must
        // report no login.
        assertTrue(TestApp.idleUntil { store.sessions.values.none { it.userId == me.id } && !SessionManager.getOrCreateInstance(settings).isLoggedIn() })
    }

    // ---- helpers (this group's) ----

    /** A new verified account (handle of 6+ letters, PIN set) that already follows the six seeded people. */
    private fun newUser(): User {
        // "member" plus nanoTime modulo 1_000_000. For example, nanoTime 123456789012 gives
        // "member789012". The handle therefore always has at least six letters.
        val handle = "member" + (System.nanoTime() % 1_000_000)
        // Arguments in order: id, e-mail, handle, password, first name, last name.
        val u = User(store.nextId(), "$handle@example.com", handle, "password1", "Mia", "Stone")
        u.emailVerified = true
        u.tpin = "123456"
        // Follows every stored user with an @example.com e-mail and a handle of at most four
        // characters, and sets both sides of each link. Users made by newUser have longer handles,
        // so they are never chosen.
        store.users.values.filter { it.email.endsWith("@example.com") && it.handle.length <= 4 }.forEach { u.following += it.id; it.followers += u.id }
        // The new user is added only after the follow links are set.
        store.users[u.id] = u
        return u
    }

    /** Opens Ann's profile from my Following list. */
    private fun annsProfile(): Activity {
        val home = accountTab(newUser())
        home.findViewById<View>(R.id.llFollowings).performClick()
        // The Following list opens in a new activity, which follow returns.
        val list = TestApp.follow(home)
        val rv = list.findViewById<RecyclerView>(R.id.rvUsersList)
        // check throws IllegalStateException if the row never appears.
        check(TestApp.idleUntil { rows(rv).any { "Ann Lee" in TestApp.texts(it) } })
        // Taps that row's name view, which opens the profile.
        rows(rv).first { "Ann Lee" in TestApp.texts(it) }.findViewById<View>(R.id.txtSearchUserName).performClick()
        return TestApp.follow(list)
    }

    /** Signs [me] in through the app into the main shell and opens the Account tab. */
    private fun accountTab(me: User): BottomNavigationActivity {
        val home = TestApp.signIn(me.email)
        // Opens the Account tab on the shell that signIn returned.
        TestApp.accountTab(home)
        return home
    }

    private fun settings(me: User): Activity {
        val home = accountTab(me)
        // Settings is opened from the options menu item menu_account_setting.
        shadowOf(home).clickMenuItem(R.id.menu_account_setting)
        return TestApp.follow(home)
    }

    /** Opens Settings and the screen behind its [entry]. */
    private fun open(me: User, entry: Int): Activity {
        val settings = settings(me)
        settings.findViewById<View>(entry).performClick()
        return TestApp.follow(settings)
    }

    /** Taps a place field of the profile form, picks the entry offered at [index] (the first by default) and hands the pick back. */
    private fun pick(edit: Activity, field: Int, index: Int = 0): String {
        edit.findViewById<View>(field).performClick()
        // The place picker is started for a result. Robolectric records that start instead of
        // running it.
        val started = shadowOf(edit).nextStartedActivityForResult
        // Builds the recorded picker activity by hand with the same intent, so its list can be
        // used.
        val picker = Robolectric.buildActivity(CountryStateCityActivity::class.java, started.intent).setup().get()
        val list = picker.findViewById<ListView>(R.id.listview)
        // Waits until the picker offers more than index entries, and fails with "no places"
        // otherwise.
        check(TestApp.idleUntil { (list.adapter?.count ?: 0) > index }) { "no places" }
        // Clicks the entry at index using a view from the adapter, as a real tap would.
        list.performItemClick(list.adapter.getView(index, null, list), index, 0)
        // Hands the picker's result code and intent back to the form as the answer to the original
        // request.
        shadowOf(edit).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Returns the text the form shows in the field after it handles the result.
        return edit.findViewById<TextView>(field).text.toString()
    }

    private fun confirm(activity: Activity, tag: String) {
        val fm = (activity as FragmentActivity).supportFragmentManager
        // Waits until a DialogFragment with this tag exists and has a view. Otherwise it fails
        // with "no <tag> dialog".
        check(TestApp.idleUntil { (fm.findFragmentByTag(tag) as? DialogFragment)?.view != null }) { "no $tag dialog" }
        // Taps the dialog's positive button.
        fm.findFragmentByTag(tag)!!.requireView().findViewById<View>(R.id.txtPositive).performClick()
    }

    /**
     * Encodes an 8x8 ARGB bitmap as PNG bytes. PNG is lossless, so the quality value of 100 has no
     * effect.
     */
    private fun png() = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /**
     * Depth-first search of the view tree, returning every RecyclerView with this id in child
     * order. A view that is neither a match nor a ViewGroup adds nothing.
     */
    private fun recyclerViews(v: View, id: Int): List<RecyclerView> =
        if (v is RecyclerView && v.id == id) listOf(v) else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { recyclerViews(g.getChildAt(it), id) } }.orEmpty()
}
