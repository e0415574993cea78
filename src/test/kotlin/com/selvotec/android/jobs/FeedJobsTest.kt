/*
 * Drives the signed-in main shell against the in-process stub server, covering tabs, feed
 * timelines, post actions, first-time tasks, notifications and chats. Each test seeds or reads
 * StubServer.store, signs a user in through TestApp, clicks real views, then polls with
 * TestApp.idleUntil until the screen or the store shows the change. Store objects such as posts,
 * users and chats are held by reference, so assertions on them see the server's own mutations.
 * Some test writes are wrapped in synchronized(store). Private helpers locate the pager's
 * timelines, pick tabs, seed and open chats, and search a view tree for a view of a given class.
 */
package com.selvotec.android.jobs

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.NewsFeed.Activity_Notification
import com.selvotec.android.Activity.NewsFeed.ChatListActivity
import com.selvotec.android.Activity.NewsFeed.UserListActivity
import com.selvotec.android.Adapter.FtueFragment
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.Account.ChatDetailActivity
import com.selvotec.android.Fragment.Feed.FragmentFeed
import com.selvotec.android.Model.VerbEnum
import com.selvotec.android.R
import com.selvotec.android.TestApp
import com.selvotec.android.TestApp.card
import com.selvotec.android.TestApp.dialog
import com.selvotec.android.TestApp.pickMenu
import com.selvotec.android.TestApp.rows
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.Bid
import stubserver.Chat
import stubserver.ChatMsg
import stubserver.Post
import stubserver.StubServer
import stubserver.User

/**
 * All tests share one store, so data a test adds is either removed again or made from a user or
 * post that no other test asserts on.
 */
@RunWith(RobolectricTestRunner::class)
class FeedJobsTest {

    /**
     * Runs after every test as its last step.
     */
    @After
    fun settle() = TestApp.settle()

    /**
     * The value of baseUrl is thrown away; it is evaluated only for its side effect, so every read
     * of store passes through it before StubServer.store is returned.
     */
    private val store get() = TestApp.baseUrl.let { StubServer.store } // the server starts (seeded) on first use

    @Test
    fun b1_mainShellTabsAndHistory() {
        // signIn returns the shell activity with the feed fragment as its first destination.
        val home = TestApp.signIn("ann@example.com")
        assertTrue(home.navController.currentFrag is FragmentFeed)
        // Moving the timeline pager off page 0 gives the re-selection below something to reset.
        pickTab(home, 1)
        tab(home, R.id.action_item_feed) // re-selecting the feed goes back to its first timeline
        assertEquals(0, pager(home).currentItem)
        tab(home, R.id.action_item_trade)
        assertEquals("MarketPlaceFragment", home.navController.currentFrag!!.javaClass.simpleName)
        // Opening the wallet makes trade the previous tab, so the first back below must land
        // there.
        tab(home, R.id.action_item_wallet)
        home.onBackPressed()
        // Back returns to the previous tab instead of leaving, and the bottom bar's selection must
        // follow it.
        TestApp.idleUntil { home.navController.currentFrag!!.javaClass.simpleName == "MarketPlaceFragment" }
        assertEquals(R.id.action_item_trade, home.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigationView).selectedItemId)
        home.onBackPressed()
        // A second back walks one more step of the tab history, back to the feed.
        TestApp.idleUntil { home.navController.currentFrag is FragmentFeed }
        home.onBackPressed() // the feed is at its top: back leaves
        assertTrue(home.isFinishing)
    }

    @Test
    fun b2_browseHomeFeedTimelines() {
        // A video post by ben, owned by its creator and given the next store id so it is the
        // newest.
        val clip = Post(store.nextId(), user("ben").id, "2", "A #clip", listOf("clip"), 1, 1, null, "video/mp4").also { it.ownerId = it.creatorId }
        // Added under the store's monitor, as the removal further down also is.
        synchronized(store) { store.posts[clip.id] = clip }
        val home = TestApp.signIn("ann@example.com")
        val images = timeline(home, 0)
        // ann's Images timeline must hold cards from both people she follows in the seed data.
        assertTrue(handles(images).containsAll(listOf("@ben", "@cara")))
        // ben's video, the newest post, shows as a video card
        assertEquals(View.VISIBLE, rows(images)[0].findViewById<View>(R.id.ivFeedVideo).visibility)
        // The check is done while the clip is first; removing it right after keeps photoOf("ben")
        // and card lookups in other tests unchanged.
        synchronized(store) { store.posts.remove(clip.id) } // the other tests' first card of ben is his photo
        pickTab(home, 1)
        // Page 1 is the Status timeline, whose text posts include one starting "Thoughts on".
        val status = timeline(home, 1)
        assertTrue(TestApp.texts(status).any { it.startsWith("Thoughts on") })
        // a new-post push shows the button; it reloads the timeline
        EventBus.getDefault().post(FragmentFeed.PostUpdated(true, "image"))
        val newPosts = home.findViewById<View>(R.id.btnNewPost)
        assertTrue(TestApp.idleUntil { newPosts.visibility == View.VISIBLE })
        newPosts.performClick()
        // Clicking the button must both jump back to page 0 and reload the Images list; the wait
        // covers both.
        TestApp.idleUntil { pager(home).currentItem == 0 && rows(images).isNotEmpty() }
        assertEquals(View.GONE, newPosts.visibility)
        assertEquals(0, pager(home).currentItem)
    }

    @Test
    fun b3_tradesTimelineOpensHashtag() {
        val home = TestApp.signIn("ann@example.com")
        // Page 2 is the Trades timeline.
        pickTab(home, 2)
        val trades = timeline(home, 2)
        val row = rows(trades).first { TestApp.texts(it).contains("#travel") }
        row.findViewById<View>(R.id.txtHashtagName).performClick()
        val next = shadowOf(home).nextStartedActivity
        // Only the target class name and the extra are checked; nothing is launched in the test.
        assertTrue(next.component!!.className.contains("Hashtag"))
        // The extra key must match exactly as it is written here, including its spelling.
        assertEquals("travel", next.getStringExtra("hastagName"))
    }

    @Test
    fun b4_balanceBannerAndBurnCountdown() {
        // fay is used because her seeded ITD balance is checked against the banner.
        val home = TestApp.signIn("fay@example.com")
        val fay = user("fay")
        val balance = home.findViewById<TextView>(R.id.txt_itd_bal)
        // The banner groups thousands with commas and the store holds a Double, so both sides are
        // normalised: for example 1234.56 available gives "1234", and "1,234" on screen also
        // becomes "1234".
        assertTrue(TestApp.idleUntil { balance.text.toString().replace(",", "") == fay.available("ITD").toLong().toString() })
        val burn = home.findViewById<TextView>(R.id.txt_nextburnValue)
        // The countdown must be in two-digit hours, minutes and seconds, such as "05:03:09".
        assertTrue(TestApp.idleUntil { burn.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) })
    }

    @Test
    fun b5_likeAndUnlikeAPost() {
        val home = TestApp.signIn("ann@example.com")
        val ann = user("ann")
        // The card is found through TestApp by its handle text on the shown feed.
        val card = card(home, "@ben")
        val post = photoOf("ben")
        card.findViewById<View>(R.id.ivFeedLike).performClick()
        // A like is stored as ann's id in the post's likes map.
        assertTrue(TestApp.idleUntil { post.likes.containsKey(ann.id) })
        // The card is looked up again since the list may rebind it; its count must equal the
        // store's like map size.
        assertTrue(TestApp.idleUntil { TestApp.shownCard(home, "@ben")?.findViewById<TextView>(R.id.txtFeedLikeCount)?.text == "${post.likes.size}" })
        // A second tap on the freshly found card removes the like.
        card(home, "@ben").findViewById<View>(R.id.ivFeedLike).performClick()
        assertTrue(TestApp.idleUntil { !post.likes.containsKey(ann.id) })
    }

    @Test
    fun b6_shareRepostAndLinks() {
        val home = TestApp.signIn("ann@example.com")
        val post = photoOf("cara")
        card(home, "@cara").findViewById<View>(R.id.ivFeedShare).performClick()
        // Each share menu entry is reached by reopening the card's share menu first.
        pickMenu("Share in the app")
        // An in-app share is recorded as a pair whose first element is the sharer's id.
        assertTrue(TestApp.idleUntil { post.shares.any { it.first == user("ann").id } })
        card(home, "@cara").findViewById<View>(R.id.ivFeedShare).performClick()
        pickMenu("Copy Link")
        val clip = (home.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied link must contain the post's id.
        assertTrue(clip.getItemAt(0).text.contains(post.id))
        card(home, "@cara").findViewById<View>(R.id.ivFeedShare).performClick()
        pickMenu("Share Link")
        val chooser = shadowOf(home).nextStartedActivity
        // Share Link starts a system chooser rather than copying anything.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    }

    @Test
    fun b7_bookmarkAndUnbookmark() {
        val home = TestApp.signIn("ben@example.com")
        val post = photoOf("cara")
        card(home, "@cara").findViewById<View>(R.id.ivFeedMore).performClick()
        pickMenu("Bookmark")
        // screen collects every text in the window, so the confirmation is found wherever it is
        // drawn.
        assertTrue(TestApp.idleUntil { screen(home).contains("Post saved") })
        // Read without waiting: this relies on "Post saved" appearing only after the server stored
        // the bookmark.
        assertTrue(post.bookmarks.contains(user("ben").id))
        card(home, "@cara").findViewById<View>(R.id.ivFeedMore).performClick()
        pickMenu("Remove Bookmark")
        assertTrue(TestApp.idleUntil { !post.bookmarks.contains(user("ben").id) })
    }

    @Test
    fun b8_reportAPostWithAReason() {
        val home = TestApp.signIn("ben@example.com")
        val post = photoOf("dev")
        card(home, "@dev").findViewById<View>(R.id.ivFeedMore).performClick()
        pickMenu("Report Post")
        // The report dialog is a fragment found by its tag.
        val dialog = dialog(home, "report_post")
        val reasons = dialog.requireView().findViewById<RecyclerView>(R.id.rvExtraReasons)
        // The reasons are loaded into the dialog's list; six rows are expected before any choice.
        assertTrue(TestApp.idleUntil { rows(reasons).size == 6 })
        dialog.requireView().findViewById<View>(R.id.txtPositive).performClick() // no reason picked
        assertTrue(TestApp.idleUntil { screen(home).contains("Please choose a reason") })
        rows(reasons)[5].findViewById<View>(R.id.rbDeactivateReason).performClick() // "Other": the user types why
        rows(reasons)[5].findViewById<EditText>(R.id.etReason).setText("Copied from my page")
        dialog.requireView().findViewById<View>(R.id.txtPositive).performClick()
        // Row index 5 is sent as reason 6, together with the typed text and the reporter's id.
        assertTrue(TestApp.idleUntil { post.reports.any { it == Triple(user("ben").id, 6, "Copied from my page") } })
    }

    @Test
    fun b9_deleteMyPost() {
        val home = TestApp.signIn("fay@example.com")
        val post = photoOf("fay")
        card(home, "@fay").findViewById<View>(R.id.ivFeedMore).performClick()
        pickMenu("Delete Post")
        // Deletion goes through a confirm dialog tagged delete_post.
        dialog(home, "delete_post").requireView().findViewById<View>(R.id.txtPositive).performClick()
        // The server flags the post as deleted instead of removing it from the map.
        assertTrue(TestApp.idleUntil { post.deleted })
        val feed = timeline(home, 0)
        // Requiring a non-empty list stops a list that is still reloading from passing the "@fay"
        // check.
        assertTrue(TestApp.idleUntil { handles(feed).let { it.isNotEmpty() && "@fay" !in it } })
    }

    @Test
    fun b10_placeABidFromTheCard() {
        // dev bids on ann's photo.
        val home = TestApp.signIn("dev@example.com")
        val post = photoOf("ann")
        val card = card(home, "@ann")
        // The trade control opens the bid panel inside the card itself.
        card.findViewById<View>(R.id.txtFeedTrade).performClick()
        card.findViewById<View>(R.id.btn_placebid).performClick() // no amount
        assertTrue(TestApp.idleUntil { screen(home).contains("Please enter a valid amount") })
        card.findViewById<EditText>(R.id.edt_place_bid).setText("7")
        card.findViewById<View>(R.id.btn_placebid).performClick()
        // A valid amount still needs the place_bid dialog to be confirmed before anything is sent.
        dialog(home, "place_bid").requireView().findViewById<View>(R.id.txtPositive).performClick()
        // The text "7" must reach the store as the bid amount 7.0 under dev's id.
        assertTrue(TestApp.idleUntil { post.bids[user("dev").id]?.amount == 7.0 })
        // Once a bid exists the same button offers editing it.
        assertTrue(TestApp.idleUntil { TestApp.shownCard(home, "@ann")?.findViewById<TextView>(R.id.btn_placebid)?.text == "Edit Bid" })
    }

    @Test
    fun b11_buyAPostAtItsAsk() {
        val home = TestApp.signIn("cara@example.com")
        // cara buys dev's photo at its ask.
        val post = photoOf("dev")
        val card = card(home, "@dev")
        card.findViewById<View>(R.id.txtFeedTrade).performClick()
        card.findViewById<View>(R.id.btn_buy_bid).performClick()
        dialog(home, "trade_action").requireView().findViewById<View>(R.id.txtPositive).performClick()
        // Buying moves ownership to the buyer.
        assertTrue(TestApp.idleUntil { post.ownerId == user("cara").id })
    }

    @Test
    fun b12_setMyAskPrice() {
        // ben is both creator and owner of this photo, so the card offers Set Ask.
        val home = TestApp.signIn("ben@example.com")
        val post = photoOf("ben")
        val card = card(home, "@ben")
        card.findViewById<View>(R.id.txtFeedTrade).performClick()
        card.findViewById<EditText>(R.id.edt_place_bid).setText("75")
        card.findViewById<View>(R.id.btn_Set_Ask).performClick()
        // The typed "75" is stored as the ask price 75.0.
        assertTrue(TestApp.idleUntil { post.askPrice == 75.0 })
    }

    @Test
    fun b13_acceptTheHighestBid() {
        // The bid is seeded before sign-in, so the card loads with it already present.
        val post = photoOf("eli")
        val fay = user("fay")
        // A 20.0 bid with a 0.0 fee, which is why exactly 20.0 is blocked in fay's wallet.
        post.bids[fay.id] = Bid(fay.id, 20.0, 0.0)
        // The !! requires fay's wallet to already have an ITD entry.
        fay.walletBlocked["ITD"] = fay.walletBlocked["ITD"]!! + 20.0
        val home = TestApp.signIn("eli@example.com")
        val card = card(home, "@eli")
        card.findViewById<View>(R.id.txtFeedTrade).performClick()
        card.findViewById<View>(R.id.btn_accept_bid).performClick()
        dialog(home, "trade_action").requireView().findViewById<View>(R.id.txtPositive).performClick()
        // Accepting hands the post to the bidder.
        assertTrue(TestApp.idleUntil { post.ownerId == fay.id })
    }

    @Test
    fun b14_firstTimePanelAndSkipAll() {
        val home = TestApp.signIn("cara@example.com")
        // The follow is removed in both directions so fay becomes someone to suggest to cara.
        synchronized(store) { user("fay").followers -= user("cara").id; user("cara").following -= user("fay").id }
        val header = home.findViewById<TextView>(R.id.b1Header)
        // The first-time panel greets the user by first name.
        assertTrue(TestApp.idleUntil { header.text == "Welcome, Cara" })
        // The banners are the first RecyclerView found anywhere under bannerLayout.
        val banners = findView(home.findViewById(R.id.bannerLayout), RecyclerView::class.java) as RecyclerView
        assertTrue(TestApp.idleUntil { rows(banners).isNotEmpty() })
        // the follow task lists the people suggested to cara: fay, whom she does not follow
        val follow = (banners.adapter as FtueFragment.FirstTimeAdapter).items.indexOfFirst { it.verb == VerbEnum.follow }
        // Scrolling lays out that row so it can be found among the list's children.
        banners.scrollToPosition(follow)
        rows(banners).first { banners.getChildAdapterPosition(it) == follow }.findViewById<View>(R.id.myBannerImage).performClick()
        // The suggested-people list opens with fay's full name in it.
        assertTrue(TestApp.idleUntil { home.findViewById<RecyclerView>(R.id.rvUsersList)?.let { rv -> rows(rv).any { "Fay Wong" in TestApp.texts(it) } } == true })
        home.findViewById<View>(R.id.tvTasksSkip).performClick()
        // Skip All asks first, in a dialog tagged SkipDialog.
        dialog(home, "SkipDialog").requireView().findViewById<View>(R.id.txtPositive).performClick()
        assertTrue(TestApp.idleUntil { user("cara").ftueSkipped })
        // The server flag alone is not enough; the tasks card must also hide.
        assertTrue(TestApp.idleUntil { home.findViewById<View>(R.id.cardTasks).visibility == View.GONE })
    }

    @Test
    fun b15_watchTheIntroVideo() {
        val home = TestApp.signIn("dev@example.com")
        val banners = findView(home.findViewById(R.id.bannerLayout), RecyclerView::class.java) as RecyclerView
        // The wait is for the row at adapter position 0 to be laid out, not just any row.
        assertTrue(TestApp.idleUntil { rows(banners).any { banners.getChildAdapterPosition(it) == 0 } })
        // the server lists the "watch" task first
        rows(banners).first { banners.getChildAdapterPosition(it) == 0 }.findViewById<View>(R.id.myBannerImage).performClick()
        // Opening the task shows a thumbnail inside the tasks container.
        assertTrue(TestApp.idleUntil { home.findViewById<View>(R.id.container_tasks).findViewById<View>(R.id.ivVideoThumb) != null })
        val player = com.google.android.youtube.player.YouTubePlayerView::class.java
        // The !! fails if no player view is in the container.
        val view = findView(home.findViewById(R.id.container_tasks), player)!!
        view.performClick()
        // A longer 15_000 limit, since the watch task is credited only after the player is used.
        assertTrue(TestApp.idleUntil(15_000) { "watch" in user("dev").verbsDone })
    }

    @Test
    fun b16_notificationsListOpensThePost() {
        val ann = user("ann")
        val post = photoOf("ann")
        // Seeded before sign-in so ann opens the list with at least one notification.
        store.notify(ann.id, "@ben liked your post", "post", post.id)
        val home = TestApp.signIn("ann@example.com")
        home.findViewById<View>(R.id.ivNotification).performClick()
        val list = TestApp.follow(home, Activity_Notification::class.java)
        // all is true on an empty list, so this relies on the notification seeded above; opening
        // the list must mark every one of ann's as read.
        assertTrue(TestApp.idleUntil { store.notifications.filter { it.userId == ann.id }.all { it.read } })
        val rv = list.findViewById<RecyclerView>(R.id.rvNotifications)
        assertTrue(TestApp.idleUntil { rows(rv).any { "@ben liked your post" in TestApp.texts(it) } })
        rows(rv).first { "@ben liked your post" in TestApp.texts(it) }.performClick()
        val next = shadowOf(list).nextStartedActivity
        // Only the simple name is compared: for example ".Activity.PostDetailActivity" becomes
        // "PostDetailActivity".
        assertEquals("PostDetailActivity", next.component!!.shortClassName.substringAfterLast('.'))
    }

    @Test
    fun b17_chatListWithBadge() {
        // The chat helper also adds one to dev's unread count in the store.
        chat("ben", "dev", "Hi Dev")
        val home = TestApp.signIn("dev@example.com")
        // a chat push stores the count and tells the feed
        AppPreferences.setInt(home, "chat_count", 1)
        EventBus.getDefault().post(FragmentFeed.ChatCount(true))
        val badge = home.findViewById<TextView>(R.id.txtChatCount)
        // The badge must show the stored count of 1.
        assertTrue(TestApp.idleUntil { badge.visibility == View.VISIBLE && badge.text == "1" })
        home.findViewById<View>(R.id.ivFeedChat).performClick()
        val list = TestApp.follow(home, ChatListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recycler_view_chat)
        assertTrue(TestApp.idleUntil { rows(rv).any { "Hi Dev" in TestApp.texts(it) } })
        // Opening the list must clear the unread count on the server and hide the badge.
        assertTrue(TestApp.idleUntil { user("dev").unreadChats == 0 && badge.visibility == View.GONE })
    }

    @Test
    fun b18_openAConversation() {
        chat("cara", "eli", "Hello Eli")
        val detail = openChat("eli", "Hello Eli")
        val rv = detail.findViewById<RecyclerView>(R.id.rvChat)
        assertTrue(TestApp.idleUntil { rows(rv).any { TestApp.texts(it).contains("Hello Eli") } })
        // The header shows the other party, the sender here.
        assertEquals("@cara", detail.findViewById<TextView>(R.id.txtChatUserHandle).text.toString())
    }

    @Test
    fun b19_sendAChatMessage() {
        val c = chat("eli", "ann", "Are you there?")
        val detail = openChat("ann", "Are you there?")
        val send = detail.findViewById<View>(R.id.btnSendChat)
        send.performClick() // empty: nothing goes
        // A condition that never holds, so the wait runs its full 500 limit and gives a wrongly
        // sent empty message time to land.
        TestApp.idleUntil(500) { false }
        // Only the seeded message may be present.
        assertEquals(1, c.messages.size)
        detail.findViewById<EditText>(R.id.edtChatMessage).setText("Yes, here")
        send.performClick()
        // The sent message is stored under ann's id as sender.
        assertTrue(TestApp.idleUntil { c.messages.any { it.text == "Yes, here" && it.userId == user("ann").id } })
        assertTrue(TestApp.idleUntil { rows(detail.findViewById(R.id.rvChat)).any { "Yes, here" in TestApp.texts(it) } })
    }

    @Test
    fun b20_chatMenuClearEmailBlock() {
        // a newcomer writes, so blocking him takes no follow from the seeded people
        val gus = User(store.nextId(), "gus@example.com", "gusgrey", "password1", "Gus", "Grey").also { store.users[it.id] = it }
        // gus writes first, so fay sees him as the other party.
        val c = chat(gus.handle, "fay", "Buy my post")
        val detail = openChat("fay", "Buy my post")
        val fay = user("fay")
        shadowOf(detail).clickMenuItem(R.id.menu_chat_email)
        // Emailing the chat sends fay a mail containing its messages.
        assertTrue(TestApp.idleUntil { store.mails.any { it.to == fay.email && "Buy my post" in it.body } })
        shadowOf(detail).clickMenuItem(R.id.menu_chat_clear)
        assertTrue(TestApp.idleUntil { c.clearedAt[fay.id] == 1L })
        shadowOf(detail).clickMenuItem(R.id.menu_chat_block)
        // Blocking from the chat menu adds gus to fay's block list.
        assertTrue(TestApp.idleUntil { fay.blocked.contains(gus.id) })
    }

    @Test
    fun b21_startAChatWithSomeoneIFollow() {
        val home = TestApp.signIn("ann@example.com")
        home.findViewById<View>(R.id.ivFeedChat).performClick()
        val list = TestApp.follow(home, ChatListActivity::class.java)
        // The list appears under whichever side started it.
        shadowOf(list).clickMenuItem(1) // "New chat"
        // The people list offers only users ann may start a chat with.
        val people = TestApp.follow(list, UserListActivity::class.java)
        val rv = people.findViewById<RecyclerView>(R.id.rvUsersList)
        assertTrue(TestApp.idleUntil { rows(rv).any { "Ben Okafor" in TestApp.texts(it) } })
        rows(rv).first { "Ben Okafor" in TestApp.texts(it) }.performClick()
        val detail = TestApp.follow(people, ChatDetailActivity::class.java)
        val ann = user("ann"); val ben = user("ben")
        // A set comparison, so the check holds whichever of ann and ben is stored as a or b.
        assertTrue(TestApp.idleUntil { store.chats.values.any { setOf(it.a, it.b) == setOf(ann.id, ben.id) } })
        assertEquals("@ben", detail.findViewById<TextView>(R.id.txtChatUserHandle).text.toString())
    }

    // ---- helpers (this group's) ----

    private fun user(handle: String): User = store.byHandle(handle)!!

    /**
     * Matches on creator, not owner, so a photo is still found after a trade moves it; it throws
     * NoSuchElementException if the user made none.
     */
    private fun photoOf(handle: String) = store.posts.values.first { it.creatorId == user(handle).id && it.type == "1" }

    /**
     * Seeds a chat started by from with one message from them; nothing is sent through the app.
     */
    private fun chat(from: String, to: String, text: String): Chat {
        val a = user(from); val b = user(to)
        val c = Chat(store.nextId(), a.id, b.id)
        c.messages += ChatMsg(store.nextId(), c.id, a.id, text)
        store.chats[c.id] = c
        // The recipient's unread count rises so their badge and list treat it as new.
        b.unreadChats++
        return c
    }

    /** Signs [handle] in, opens the chat list and the row showing [lastMessage]. */
    private fun openChat(handle: String, lastMessage: String): Activity {
        val home = TestApp.signIn("$handle@example.com")
        home.findViewById<View>(R.id.ivFeedChat).performClick()
        val list = TestApp.follow(home, ChatListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recycler_view_chat)
        assertTrue(TestApp.idleUntil { rows(rv).any { lastMessage in TestApp.texts(it) } })
        rows(rv).first { lastMessage in TestApp.texts(it) }.performClick()
        return TestApp.follow(list, ChatDetailActivity::class.java)
    }

    /**
     * Switches a bottom-bar tab and then idles for the full 2_000, since the condition never holds
     * and there is no single view to wait on.
     */
    private fun tab(home: BottomNavigationActivity, id: Int) {
        home.findViewById<View>(id).performClick()
        TestApp.idleUntil(2_000) { false }
    }

    private fun pager(home: Activity) = home.findViewById<ViewPager>(R.id.viewpagerTimeline)

    /**
     * Clicks the tab's own view and waits for the pager to reach that page.
     */
    private fun pickTab(home: Activity, index: Int) {
        home.findViewById<TabLayout>(R.id.tabsTimeline).getTabAt(index)!!.view.performClick()
        TestApp.idleUntil { pager(home).currentItem == index }
    }

    /** The timeline list of the feed page [index] (0 Images, 1 Status, 2 Trades), once it has rows. */
    private fun timeline(home: Activity, index: Int): RecyclerView {
        // Relies on the app's getItem returning the page fragment already shown; requireView
        // throws IllegalStateException if that fragment has no view.
        val page = (pager(home).adapter as FragmentPagerAdapter).getItem(index)
        val rv = page.requireView().findViewById<RecyclerView>(R.id.rvNewsFeed)
        // Every caller gets a list that already has rows.
        assertTrue(TestApp.idleUntil { rows(rv).isNotEmpty() })
        return rv
    }

    /**
     * The handle text of each laid-out row, in screen order.
     */
    private fun handles(rv: RecyclerView) = rows(rv).map { it.findViewById<TextView>(R.id.txtFeedUserHandle).text.toString() }

    /**
     * All texts under the activity's decor view, joined with newlines, so one contains check
     * matches a message anywhere on it.
     */
    private fun screen(activity: Activity) = TestApp.texts(activity.window.decorView).joinToString("\n")

    /**
     * A depth-first, pre-order search returning the first view of the given class, or the root
     * itself if it matches.
     */
    private fun findView(root: View, type: Class<*>): View? = when {
        type.isInstance(root) -> root
        // The sequence is lazy, so the search stops at the first child subtree that yields a
        // match.
        root is android.view.ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { findView(root.getChildAt(it), type) }.firstOrNull()
        else -> null
    }
}
