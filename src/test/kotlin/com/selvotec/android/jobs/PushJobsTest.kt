/*
 * Robolectric tests for push messages, links and contact sync, checked against the stub server's
 * store. push builds the app's messaging service and hands it FCM-style data. notifications reads
 * what was posted from the shadow NotificationManager, and tap sends the newest notification's
 * content intent and follows the app to the screen it opens. open resolves a link intent through
 * the package manager, as the system would, before building the activity. Seeded users are found
 * by handle, and PhoneBook stands in for the device contacts provider.
 */
package com.selvotec.android.jobs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.provider.ContactsContract
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import com.google.firebase.messaging.RemoteMessage
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.General.SignUpActivity
import com.selvotec.android.Activity.NewsFeed.Activity_Comment
import com.selvotec.android.Activity.NewsFeed.SearchPeopleActivity
import com.selvotec.android.Activity.NewsFeed.UserListActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.Account.ChatDetailActivity
import com.selvotec.android.Fragment.Wallet.WalletMainFragment
import com.selvotec.android.Fragment.changepin.MpinFragment
import com.selvotec.android.R
import com.selvotec.android.TestApp
import com.selvotec.android.firebase.SelvoTecFireBaseService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.Chat
import stubserver.ChatMsg
import stubserver.Comment
import stubserver.StubServer
import stubserver.User
import stubserver.matches
import java.time.Duration

/**
 * Same shadows as the other job tests. The Google token shadow's refusal field is changed by h10b.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestApp.PlayServices::class, TestApp.GoogleToken::class, TestApp.PeopleApi::class])
class PushJobsTest {

    /**
     * Runs after every test, including a failing one.
     */
    @After
    fun settle() = TestApp.settle()

    /**
     * H1: the token the messaging service receives before sign-in is sent with the login and kept
     * on the new session.
     */
    @Test
    fun h1_pushTokenIsKeptAndSentWithLogin() {
        TestApp.connect()
        Robolectric.buildService(SelvoTecFireBaseService::class.java).create().get().onNewToken("fcm-token-ann")
        TestApp.signIn("ann@example.com")
        val ann = user("ann")
        // Takes the most recent of the user's sessions in the store, and its pushToken must be the
        // one given above.
        assertEquals("fcm-token-ann", StubServer.store.sessions.values.last { it.userId == ann.id }.pushToken)
    }

    /**
     * H2: silent pushes update the chat badge, the new-posts button, the stored profile and the
     * notification badge, and post no notification.
     */
    @Test
    fun h2_silentPushesUpdateChatBadgeNewPostsAndProfile() {
        val home = TestApp.signIn("ben@example.com")
        val notificationBadge = home.findViewById<TextView>(R.id.txtNotificationCount)
        // Makes sure the notification badge does not already read "5+" before the preferences
        // push.
        assertTrue(notificationBadge.text.toString() != "5+")
        push("is_silent" to "1", "type" to "chat_count", "chat_count" to "3")
        push("is_silent" to "1", "type" to "post_create_followers_silent", "post_type" to "image")
        push("is_silent" to "1", "type" to "user_profile_update", "profile" to """{"first_name":"Benjamin","last_name":"Okafor"}""")
        // The preferences push carries notification_count 7, which the badge must show as "5+".
        push("is_silent" to "1", "type" to "user_preference_update", "preferences" to """{"activity_privacy_setting":0,"auto_askprice":0,
            "commenting_setting":1,"currency_preference":"USD","email_notification":1,"post_privacy_setting":0,"private_account":0,
            "push_notification":1,"user_active":1,"notification_count":7,"is_verify":0,"currency_rate":"1"}""")
        val badge = home.findViewById<TextView>(R.id.txtChatCount)
        assertTrue(TestApp.idleUntil { badge.visibility == View.VISIBLE })
        assertEquals("3", badge.text.toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.btnNewPost).visibility)
        // The profile push's first name must reach the encrypted preferences.
        assertEquals("Benjamin", AppPreferences.getEncryptedString(home, "first_name"))
        assertEquals("5+", notificationBadge.text.toString())
        // No silent push may post a notification.
        assertEquals(0, notifications().size)
    }

    @Test
    fun h3_tapLikeCommentFollowAndRequestNotifications() {
        val home = TestApp.signIn("cara@example.com")
        val (cara, ben) = user("cara") to user("ben")
        val post = StubServer.store.posts.values.first { it.creatorId == cara.id }
        // Adds a comment from ben on cara's post, so the comments screen has a text to look for.
        StubServer.store.comments["c1"] = Comment("c1", post.id, ben.id, "Lovely colours", "0")
        push("type" to "like", "post_id" to post.id, "sender_id" to ben.id, "message_title" to "New like", "message_body" to "@ben liked your post")
        // The notification title is taken from message_title.
        assertEquals("New like", notifications().last().extras.getString(Notification.EXTRA_TITLE))
        // Each tap uses the newest notification, which is the one just pushed.
        val detail = tap(home, PostDetailActivity::class.java)
        assertTrue(TestApp.idleUntil { TestApp.texts(detail.window.decorView).any { post.caption in it } })
        push("type" to "comment", "post_id" to post.id, "sender_id" to ben.id, "message_title" to "New comment", "message_body" to "@ben commented")
        val comments = tap(home, Activity_Comment::class.java)
        assertTrue(TestApp.idleUntil { "Lovely colours" in TestApp.texts(comments.window.decorView) })
        push("type" to "user_follows", "sender_id" to ben.id, "message_title" to "New follower", "message_body" to "@ben follows you")
        val profile = tap(home, PublicProfileActivity::class.java)
        assertTrue(TestApp.idleUntil { TestApp.texts(profile.window.decorView).any { "ben" in it } })
        push("type" to "user_follow_request", "sender_id" to ben.id, "message_title" to "Follow request", "message_body" to "@ben asked to follow you")
        tap(home, UserListActivity::class.java)
    }

    @Test
    fun h4_acceptFollowRequestFromTheNotification() {
        TestApp.signIn("dev@example.com")
        val (dev, fay) = user("dev") to user("fay")
        synchronized(StubServer.store) {
            // Under the store lock, dev becomes private and fay changes from follower to pending
            // requester, so the request push matches the stored state.
            dev.privateAccount = 1; dev.followers -= fay.id; fay.following -= dev.id; dev.requestsIn += fay.id
        }
        push("type" to "user_follow_request", "sender_id" to fay.id, "message_title" to "Follow request", "message_body" to "@fay asked to follow you")
        val n = notifications().last()
        // The request notification must have the actions Accept and Decline, in that order.
        assertEquals(listOf("Accept", "Decline"), n.actions.map { it.title.toString() })
        // Sends Accept's PendingIntent directly, without opening any screen.
        n.actions[0].actionIntent.send()
        assertTrue(TestApp.idleUntil { fay.id in dev.followers })
        assertTrue(dev.requestsIn.isEmpty())
        // After accepting, no notification is left.
        assertEquals(0, notifications().size)
    }

    @Test
    fun h5_walletNotificationOpensTheWalletBehindThePin() {
        val home = TestApp.signIn("eli@example.com")
        push("type" to "wallet_credit", "message_title" to "ITD received", "message_body" to "@ann sent you 5 ITD")
        // The wallet notification reopens the main shell, which shows the PIN screen before the
        // wallet.
        val main = tap(home, BottomNavigationActivity::class.java) as BottomNavigationActivity
        assertTrue(TestApp.idleUntil { main.navController.currentFrag is MpinFragment })
        val pin = (main.navController.currentFrag as MpinFragment).requireView()
        "123456".forEachIndexed { i, c ->
            pin.findViewById<EditText>(pin.resources.getIdentifier("edtMpin${i + 1}", "id", main.packageName)).setText(c.toString())
        }
        assertTrue(TestApp.idleUntil { main.navController.currentFrag is WalletMainFragment })
    }

    @Test
    fun h6_chatNotificationOpensTheChatAndIsQuietWhileItIsOpen() {
        val home = TestApp.signIn("fay@example.com")
        val (fay, ann) = user("fay") to user("ann")
        // The chat and its message are made under the store lock, because the signed-in app may be
        // reading the store at the same time.
        val chat = synchronized(StubServer.store) {
            Chat(StubServer.store.nextId(), ann.id, fay.id).also {
                StubServer.store.chats[it.id] = it
                it.messages += ChatMsg(StubServer.store.nextId(), it.id, ann.id, "Hi Fay, lunch today?")
            }
        }
        // The same push array is sent twice, once with the chat closed and once with it open.
        val chatPush = arrayOf("type" to "chat_sent", "chat_id" to chat.id, "sender_id" to ann.id, "sender_name" to "Ann Lee",
            "sender_handle" to "ann", "profile_image" to "", "is_verify" to "1", "message_title" to "Ann Lee", "message_body" to "Hi Fay, lunch today?")
        push(*chatPush)
        val conversation = tap(home, ChatDetailActivity::class.java)
        assertTrue(TestApp.idleUntil { "Hi Fay, lunch today?" in TestApp.texts(conversation.window.decorView) })
        assertEquals("Ann Lee", conversation.findViewById<TextView>(R.id.txtChatUserName).text.toString())
        // Counts the notifications while the chat is open.
        val shown = notifications().size
        push(*chatPush)
        // The repeated push must not add a notification.
        assertEquals(shown, notifications().size)
    }

    @Test
    fun h7_referralLinkFillsTheInviteCodeAtSignUp() {
        TestApp.connect()
        val code = user("ann").inviteCode
        val link = "https://www.service.example/api/invite/$code"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Puts DynamicLinkData into the intent under the extra key Firebase Dynamic Links reads,
        // so the app receives the invite link as a dynamic link.
        SafeParcelableSerializer.serializeToIntentExtra(DynamicLinkData(null, link, 0, 0L, null, null), intent,
            "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")
        val signUp = open(intent, SignUpActivity::class.java)
        val referral = signUp.findViewById<EditText>(R.id.edtReferral)
        // The sign-up referral field must fill with ann's invite code.
        assertTrue(TestApp.idleUntil { referral.text.toString() == code })
    }

    @Test
    fun h8_sharedPostLinkOpensThePost() {
        TestApp.signIn("ann@example.com")
        // Takes a post by ben whose type is "3".
        val post = StubServer.store.posts.values.first { it.creatorId == user("ben").id && it.type == "3" }
        val link = Uri.parse("https://www.service.example/api/post/${post.id}")
        val detail = open(Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE), PostDetailActivity::class.java)
        assertTrue(TestApp.idleUntil { TestApp.texts(detail.window.decorView).any { post.caption in it } })
    }

    @Test
    fun h9_phoneContactsAreSyncedAtStartAndFindFriends() {
        val home = TestApp.signIn("eli@example.com")
        // Registers PhoneBook under the contacts authority before launch, so the sync at start
        // reads from it.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        // Launches the app again so the start-up contact sync runs.
        TestApp.launch()
        val eli = user("eli")
        assertTrue(TestApp.idleUntil { StubServer.store.phoneBooks[eli.id] != null })
        // single fails unless exactly one contact was uploaded for eli.
        val entry = StubServer.store.phoneBooks[eli.id]!!.second.single()
        assertEquals("Ben Okafor" to "+1 555 0102", entry.name to entry.phone)
        // The uploaded entry must match ben's account.
        assertTrue(entry.matches(user("ben")))
        // Find people → Suggested lists the contact found, ben, once eli does not follow him
        synchronized(StubServer.store) { user("ben").followers -= eli.id; eli.following -= user("ben").id }
        home.findViewById<View>(R.id.ivAddPeople).performClick()
        val find = TestApp.follow(home, SearchPeopleActivity::class.java) as SearchPeopleActivity
        // The Suggested list sits inside the find-people screen's suggested fragment.
        val suggested = find.sugesstedPeopleFragment.suggestedUserListFragment.requireView().findViewById<RecyclerView>(R.id.rvUsersList)
        assertTrue(TestApp.idleUntil { TestApp.rows(suggested).any { "Ben Okafor" in TestApp.texts(it) } })
    }

    /** H10: Find people's "Find friends from Google contacts" goes through Google's account picker and People API
     *  (Google's), uploads the contacts, and the refreshed Suggested list starts with the one who has an account. */
    @Test
    fun h10_googleContactsImportFromFindPeople() {
        val home = TestApp.signIn("ann@example.com")
        val s = StubServer.store
        // Kai, made first and as followed as Noor, heads Suggested until Noor is matched from the contacts
        synchronized(s) { listOf(User(s.nextId(), "kai.r@mail.example.net", "kaiross", "password1", "Kai", "Ross"),
            User(s.nextId(), "noor.h@mail.example.net", "noorhaddad", "password1", "Noor", "Haddad")).forEach { it.emailVerified = true; s.users[it.id] = it } }
        home.findViewById<View>(R.id.ivAddPeople).performClick()
        val find = TestApp.follow(home, SearchPeopleActivity::class.java) as SearchPeopleActivity
        val contacts = find.sugesstedPeopleFragment
        val suggested = contacts.suggestedUserListFragment.requireView().findViewById<RecyclerView>(R.id.rvUsersList)
        // Returns the texts of the first Suggested row, or an empty list if there is none yet.
        val first = { TestApp.rows(suggested).firstOrNull()?.let { TestApp.texts(it) }.orEmpty() }
        assertTrue(TestApp.idleUntil { "Kai Ross" in first() })
        TestApp.pickGoogleAccount(find, contacts.requireView().findViewById(R.id.txtImportContacts), "ann.lee@gmail.com",
            "Noor Haddad" to "noor.h@mail.example.net", "Omar Price" to "omar@mail.example.net")
        // An upload by ann whose contents include the second contact's e-mail must reach the
        // store.
        assertTrue(TestApp.idleUntil { s.contactUploads.any { it.first == user("ann").id && "omar@mail.example.net" in it.second.toString() } })
        // Noor must move to the head of Suggested once matched from the contacts.
        assertTrue(TestApp.idleUntil { "Noor Haddad" in first() })
    }

    /** H10b: when Google refuses the contacts service, Find people says so, and nothing is uploaded. */
    @Test
    fun h10b_googleContactsServiceDisabled() {
        val home = TestApp.signIn("eli@example.com")
        home.findViewById<View>(R.id.ivAddPeople).performClick()
        val find = TestApp.follow(home, SearchPeopleActivity::class.java) as SearchPeopleActivity
        // Counts uploads before the attempt, so the check can show that nothing was added.
        val uploads = StubServer.store.contactUploads.size
        // Makes the Google token shadow refuse with a ServiceDisabled error.
        TestApp.GoogleToken.refusal = GoogleAuthException("ServiceDisabled")
        try {
            TestApp.pickGoogleAccount(find, find.sugesstedPeopleFragment.requireView().findViewById(R.id.txtImportContacts), "eli.w@gmail.com",
                "Noor Haddad" to "noor.h@mail.example.net")
            assertTrue(TestApp.idleUntil { onScreen(find, "Contact Service Disabled") })
            // Idles the main looper for another 600 ms, then checks the message is still there.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)) // no other message takes its place
            assertTrue(onScreen(find, "Contact Service Disabled"))
            assertEquals(uploads, StubServer.store.contactUploads.size)
        } finally {
            // refusal belongs to the shadow class, not one test, so it is cleared here even when
            // an assertion fails.
            TestApp.GoogleToken.refusal = null
        }
    }

    @Test
    fun h11_commentIsAnnouncedOnTheSocket() {
        val home = TestApp.signIn("ann@example.com")
        val post = StubServer.store.posts.values.first { it.creatorId == user("dev").id }
        // A comment push without a sender id still opens the comments screen.
        push("type" to "comment", "post_id" to post.id, "message_title" to "New comment", "message_body" to "@dev commented")
        val comments = tap(home, Activity_Comment::class.java)
        comments.findViewById<EditText>(R.id.edt_comment).setText("Great shot")
        comments.findViewById<View>(R.id.img_post_comment).performClick()
        assertTrue(TestApp.idleUntil { StubServer.store.comments.values.any { it.postId == post.id && it.text == "Great shot" } })
        // The store must record a "comment" socket event listing only this post's id. The list is
        // read under the store lock.
        assertTrue(TestApp.idleUntil { synchronized(StubServer.store) { StubServer.store.socketEvents.any { it.name == "comment" && it.postIds == listOf(post.id) } } })
    }

    // ---------- helpers (this group only) ----------

    private fun user(handle: String) = StubServer.store.byHandle(handle)!!

    /** Hands a data message to the app's messaging service as FCM does. */
    private fun push(vararg data: Pair<String, String>) {
        // Builds a new service instance for each push. The data pairs become the message's data
        // map.
        Robolectric.buildService(SelvoTecFireBaseService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("selvotec@fcm.googleapis.com").setData(mapOf(*data)).build())
        // The condition is always false, so this idles for the whole 500 timeout to let the
        // message be handled.
        TestApp.idleUntil(500) { false }
    }

    /**
     * Every notification the app has posted and not cancelled.
     */
    private fun notifications(): List<Notification> =
        shadowOf(TestApp.app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Taps the latest notification and follows the app to the screen of [cls] it opens. */
    private fun tap(from: Activity, cls: Class<out Activity>): Activity {
        // Sends the content intent of the newest notification.
        notifications().last().contentIntent.send()
        return TestApp.follow(from, cls)
    }

    /** Opens a link as the system does: the manifest's filters pick the activity. */
    private fun open(intent: Intent, cls: Class<out Activity>): Activity {
        // Resolves the intent as the system would. The "!!" fails if no activity handles it.
        val target = TestApp.app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        // The manifest must send the link to the expected class.
        assertEquals(cls.name, target)
        // Builds that activity with the link intent, now made explicit to the resolved class.
        return Robolectric.buildActivity(cls, intent.setClassName(TestApp.app, target)).setup().get()
    }
}

/** The phone's address book (the contacts provider) with one person: Ben, by number and e-mail. */
private class PhoneBook : ContentProvider() {
    /**
     * Returns true, so the provider counts as started.
     */
    override fun onCreate() = true
    /**
     * Returns one row for any query. DATA1 holds the e-mail when the Email URI is queried and the
     * phone number otherwise.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val row = mapOf(ContactsContract.Data.CONTACT_ID to 7L, ContactsContract.Data.DISPLAY_NAME to "Ben Okafor",
            ContactsContract.Data.DATA1 to if (uri == ContactsContract.CommonDataKinds.Email.CONTENT_URI) "ben@example.com" else "+1 555 0102")
        // Fills each requested column from the row map, and columns it does not know come back
        // null. projection must not be null, or "!!" throws.
        return MatrixCursor(projection).apply { addRow(projection!!.map { row[it] }) }
    }
    /**
     * Reports no MIME type for any Uri.
     */
    override fun getType(uri: Uri): String? = null
    /**
     * Inserts nothing and returns no Uri.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    /**
     * Deletes nothing and reports zero rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    /**
     * Updates nothing and reports zero rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
