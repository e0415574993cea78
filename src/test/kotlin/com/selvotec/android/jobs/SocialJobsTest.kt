/*
 * Robolectric UI tests of the app's social features, driven against an in-process stub server
 * whose store the tests edit and read directly. These features are Explore search, people lists,
 * follow requests, blocks, mutes, referrals, profiles, hashtag pages, comments, post detail, the
 * video timeline and screens recreated after rotation. Each test signs in a seeded user, clicks
 * through real activities and uses TestApp's idleUntil to poll the store or the view tree until
 * the server's answer has arrived. The store outlives each test, so restoreServer undoes the
 * shared state the tests change, and the private helpers at the end hold the navigation steps that
 * several tests share.
 */
package com.selvotec.android.jobs

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.Account.ReferralActivity
import com.selvotec.android.Activity.Account.StatsActivity
import com.selvotec.android.Activity.NewsFeed.Activity_Comment
import com.selvotec.android.Activity.NewsFeed.PostOwnerActivity
import com.selvotec.android.Activity.NewsFeed.SearchPeopleActivity
import com.selvotec.android.Activity.NewsFeed.VideoTimeLineActivity
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.NewsFeed.TrendingActivity
import com.selvotec.android.Activity.NewsFeed.UserListActivity
import com.selvotec.android.R
import com.selvotec.android.TestApp
import com.selvotec.android.TestApp.card
import com.selvotec.android.TestApp.pickMenu
import com.selvotec.android.TestApp.rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.Comment
import stubserver.Post
import stubserver.StubServer
import stubserver.User

@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {

    /**
     * A getter, not a stored value, so every use reads StubServer.store at that moment.
     */
    private val store get() = StubServer.store

    /** The server lives as long as the JVM: put back what these tests change (privacy, blocks, mutes, requests, seeded follows, comments, videos). */
    @Before
    fun startServer() {
        // The value is discarded; the property is read only for what its getter sets up before
        // each test.
        TestApp.baseUrl
    }

    @After
    fun restoreServer() {
        // Settles pending work first, so that late answers from the test cannot write into the
        // store after it has been reset.
        TestApp.settle()
        // The six seeded users; user() fails fast with a null assertion if any handle is missing.
        val seeded = listOf("ann", "ben", "cara", "dev", "eli", "fay").map { user(it) }
        seeded.forEach { it.privateAccount = 0; it.blocked.clear(); it.muted.clear(); it.requestsIn.clear() }
        // Rebuilds the seeded follow ring: user i follows the next two users, wrapping at 6. For
        // example, ann (0) follows ben (1) and cara (2), and fay (5) follows ann (0) and ben (1),
        // which is what b26 and b27 rely on.
        seeded.forEachIndexed { i, u -> (1..2).map { seeded[(i + it) % 6] }.forEach { t -> t.followers += u.id; u.following += t.id } }
        // b43 turns hashtag trading off; the other hashtag tests expect it on.
        store.hashtagTrading = true
        store.comments.clear()
        // Type "2" posts are the videos that tapVideoFoundInExplore adds.
        store.posts.values.removeIf { it.type == "2" } // a video would be ben's first feed card
    }

    @Test
    fun b22_trendingGridOpensAPost() {
        // Opens Explore as ann; page 0 of its pager holds the trending staggered grid.
        val explore = explore(signedIn("ann"))
        val grid = list(page(explore, 0), R.id.recySearchStaggered)
        rows(grid)[0].findViewById<View>(R.id.ivPostGridImage).performClick()
        // Only the name of the started activity is checked; the detail screen itself is not built
        // here.
        assertEquals("PostDetailActivity", started(explore))
    }

    @Test
    fun b23_searchPeople() {
        val explore = explore(signedIn("ann"))
        search(explore, "cara")
        val people = list(page(explore, 1), R.id.rvUsersList)
        // Exactly one row must match. Checking only for "Cara Diaz" would also pass if the
        // unfiltered list were still showing.
        assertTrue(TestApp.idleUntil { rows(people).map { TestApp.texts(it) }.let { r -> r.size == 1 && "Cara Diaz" in r[0] } })
        search(explore, "nobody-like-this")
        // A query that matches no one must replace the list with the empty-state text on the
        // people page.
        assertTrue(TestApp.idleUntil { "No users found" in TestApp.texts(page(explore, 1).requireView()) })
    }

    @Test
    fun b24_searchHashtagsAndOpenOne() {
        val explore = explore(signedIn("ben"))
        search(explore, "trav")
        val tags = list(page(explore, 2), R.id.rvUsersList)
        // Every row must contain the query, so a late unfiltered load would fail the wait.
        assertTrue(TestApp.idleUntil { rows(tags).let { r -> r.isNotEmpty() && r.all { row -> TestApp.texts(row).any { "trav" in it } } } })
        rows(tags)[0].findViewById<View>(R.id.txtKeywordName).performClick()
        val next = shadowOf(explore).nextStartedActivity
        // Tapping a hashtag row starts HashtagActivity, and the tag name travels in the
        // "hastagName" extra, spelled as the code reads it.
        assertEquals("HashtagActivity", next.component!!.className.substringAfterLast('.'))
        assertEquals("travel", next.getStringExtra("hastagName"))
    }

    @Test
    fun b25_searchPosts() {
        val explore = explore(signedIn("cara"))
        search(explore, "food")
        // Page 3 is the posts search page. Its list id differs from the people and hashtag pages.
        val posts = list(page(explore, 3), R.id.rvTrendingPosts)
        assertTrue(TestApp.idleUntil { rows(posts).isNotEmpty() && rows(posts).all { r -> TestApp.texts(r).any { "food" in it } } })
    }

    @Test
    fun b26_findPeopleSuggestedFollowersFollowing() {
        val home = signedIn("ann")
        // gus is created after sign-in but before the screen opens, so he should appear among the
        // suggestions when they load.
        newUser("gus", "Gus", "Ivers")
        home.findViewById<View>(R.id.ivAddPeople).performClick()
        val find = TestApp.follow(home, SearchPeopleActivity::class.java) as SearchPeopleActivity
        // Flattens the texts of every row in a fragment's user list, so a name can be found in any
        // row.
        fun names(f: Fragment) = rows(f.requireView().findViewById(R.id.rvUsersList)).flatMap { TestApp.texts(it) }
        assertTrue(TestApp.idleUntil { "Gus Ivers" in names(find.sugesstedPeopleFragment.suggestedUserListFragment) })
        assertTrue(TestApp.idleUntil { "Fay Wong" in names(find.followersFragment) }) // fay follows ann
        // ann follows ben through the seeded ring.
        assertTrue(TestApp.idleUntil { "Ben Okafor" in names(find.followingsFragment) })
    }

    @Test
    fun b27_followersOfAUser() {
        val home = signedIn("ben")
        // The followers count sits on the Account tab, so the tab must be shown before its view is
        // clicked.
        TestApp.accountTab(home)
        home.findViewById<View>(R.id.llFollowers).performClick()
        val users = TestApp.follow(home, UserListActivity::class.java)
        val rv = users.findViewById<RecyclerView>(R.id.rvUsersList)
        // ann follows ben in the seeded ring, so she is one of his followers.
        assertTrue(TestApp.idleUntil { rows(rv).map { TestApp.texts(it) }.any { "Ann Lee" in it } })
        // The list screen is reused for several lists, and its toolbar title tells which one it
        // shows.
        assertEquals("Followers", (users as UserListActivity).findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar_likeshare).title)
    }

    @Test
    fun b28_whoLikedAndSharedAPost() {
        val post = photoOf("ben")
        // likes maps a user id to a number; only the key matters for the list of who liked.
        post.likes[user("cara").id] = 1L
        // shares takes a pair of user id and number, so dev becomes the one sharer.
        post.shares += user("dev").id to 1L
        val home = signedIn("ann")
        // ann follows ben, so his photo card is in her feed.
        val card = card(home, "@ben")
        card.findViewById<View>(R.id.txtFeedLikeCount).performClick()
        val likes = TestApp.follow(home, UserListActivity::class.java)
        assertTrue(TestApp.idleUntil { rows(likes.findViewById(R.id.rvUsersList)).any { "Cara Diaz" in TestApp.texts(it) } })
        card.findViewById<View>(R.id.txtFeedShareCount).performClick()
        // Each count opens its own UserListActivity; follow waits for the newest one started from
        // home.
        val shares = TestApp.follow(home, UserListActivity::class.java)
        assertTrue(TestApp.idleUntil { rows(shares.findViewById(R.id.rvUsersList)).any { "Dev Patel" in TestApp.texts(it) } })
    }

    @Test
    fun b29_acceptAndDeclineFollowRequests() {
        val ann = user("ann")
        // Made private before sign-in, so the find-people screen loads with the requests section.
        ann.privateAccount = 1
        val home = signedIn("ann")
        val hal = newUser("hal", "Hal", "Kim"); val ian = newUser("ian", "Ian", "Jones")
        // Two pending requests go in directly, with no follow attempt through the app.
        ann.requestsIn += hal.id; ann.requestsIn += ian.id
        home.findViewById<View>(R.id.ivAddPeople).performClick()
        val find = TestApp.follow(home, SearchPeopleActivity::class.java)
        val seeAll = find.findViewById<View>(R.id.tvSeeAllRequests)
        // The "see all" link appears only once the requests have loaded.
        assertTrue(TestApp.idleUntil { seeAll.visibility == View.VISIBLE })
        seeAll.performClick()
        val requests = TestApp.follow(find, UserListActivity::class.java)
        val rv = requests.findViewById<RecyclerView>(R.id.rvUsersList)
        assertTrue(TestApp.idleUntil { rows(rv).size == 2 })
        row(rv, "Hal Kim").findViewById<View>(R.id.cardAccept).performClick()
        assertTrue(TestApp.idleUntil { ann.followers.contains(hal.id) })
        // Accepting moves hal into ann's followers and must also drop his row, leaving only ian.
        assertTrue(TestApp.idleUntil { rows(rv).size == 1 })
        row(rv, "Ian Jones").findViewById<View>(R.id.cardDecline).performClick()
        // Declining clears the request without adding ian as a follower.
        assertTrue(TestApp.idleUntil { ann.requestsIn.isEmpty() && !ann.followers.contains(ian.id) })
    }

    @Test
    fun b30_blockedUsersAndUnblock() {
        val home = signedIn("ann")
        // The block is added after sign-in, before the list opens, so the list's first load must
        // already show dev.
        val ann = user("ann"); ann.blocked += user("dev").id
        val list = settingsList(home, R.id.txt_BlockedUser)
        val rv = list.findViewById<RecyclerView>(R.id.rvUsersList)
        assertTrue(TestApp.idleUntil { rows(rv).any { "Dev Patel" in TestApp.texts(it) } })
        row(rv, "Dev Patel").findViewById<View>(R.id.txtUnblock).performClick()
        assertTrue(TestApp.idleUntil { ann.blocked.isEmpty() })
        // Unblocking must both clear the store entry and remove the row from the open list.
        assertTrue(TestApp.idleUntil { rows(rv).isEmpty() })
    }

    @Test
    fun b31_mutedUsersAndUnmute() {
        val home = signedIn("ann")
        // ben is muted straight in the store, so the muted list starts with one entry.
        val ann = user("ann"); ann.muted += user("ben").id
        val list = settingsList(home, R.id.rlMutedUsers)
        val rv = list.findViewById<RecyclerView>(R.id.rvUsersList)
        assertTrue(TestApp.idleUntil { rows(rv).any { "Ben Okafor" in TestApp.texts(it) } })
        // The unmute control is an icon in the row, unlike the text control that unblocks.
        row(rv, "Ben Okafor").findViewById<View>(R.id.ivUnMuteUser).performClick()
        assertTrue(TestApp.idleUntil { ann.muted.isEmpty() })
        assertTrue(TestApp.idleUntil { rows(rv).isEmpty() })
    }

    @Test
    fun b32_referralUsersPerLevel() {
        val home = signedIn("eli")
        // joe is referred directly by eli and should appear under the first referral level.
        newUser("joe", "Joe", "Lund").referredBy = user("eli").id
        TestApp.accountTab(home)
        // The referral screen is reached from the Account tab's options menu, so the tab must be
        // shown first.
        shadowOf(home).clickMenuItem(R.id.menu_account_referral)
        val referral = TestApp.follow(home, ReferralActivity::class.java)
        val levels = referral.findViewById<RecyclerView>(R.id.rvInviteEarn)
        // The referral screen lists three levels, and the first row holds direct referrals.
        assertTrue(TestApp.idleUntil { rows(levels).size == 3 })
        rows(levels)[0].findViewById<View>(R.id.rlUsers).performClick()
        val users = TestApp.follow(referral, UserListActivity::class.java)
        assertTrue(TestApp.idleUntil { rows(users.findViewById(R.id.rvUsersList)).any { "Joe Lund" in TestApp.texts(it) } })
    }

    @Test
    fun b33_followUnfollowAndRequestFromAProfile() {
        val dev = user("dev"); val fay = user("fay")
        // fay is private, but dev already follows her through the seeded ring (3 follows 4 and 5),
        // so her profile opens as followed.
        fay.privateAccount = 1
        val profile = profileOf(signedIn("dev"), "fay")
        // An open profile unfollows through its menu, not through the button.
        shadowOf(profile).clickMenuItem(R.id.menu_account_un_follow) // an open profile follows through its menu
        assertTrue(TestApp.idleUntil { !dev.following.contains(fay.id) })
        val button = profile.findViewById<View>(R.id.btnFollowUnFollow) // a private one through its button
        val follow = button.findViewById<View>(R.id.txtFollow)
        // Once unfollowed, the private profile shows the follow text inside the follow/unfollow
        // button.
        assertTrue(TestApp.idleUntil { button.visibility == View.VISIBLE && follow.visibility == View.VISIBLE })
        follow.performClick()
        // On a private account, a follow becomes a pending request rather than a follower.
        assertTrue(TestApp.idleUntil { fay.requestsIn.contains(dev.id) })
        val requested = button.findViewById<View>(R.id.txtRequested)
        assertTrue(TestApp.idleUntil { requested.visibility == View.VISIBLE })
        requested.performClick() // cancels the request
        // Tapping "requested" withdraws the request from fay's incoming set.
        assertTrue(TestApp.idleUntil { !fay.requestsIn.contains(dev.id) })
    }

    @Test
    fun b34_blockAndUnblockFromAProfile() {
        // cara follows dev in the seeded ring, which is why profileOf can reach him from her
        // Following list.
        val profile = profileOf(signedIn("cara"), "dev")
        val cara = user("cara"); val dev = user("dev")
        shadowOf(profile).clickMenuItem(R.id.menu_account_block)
        // A block must also drop cara's follow of dev.
        assertTrue(TestApp.idleUntil { cara.blocked.contains(dev.id) && !cara.following.contains(dev.id) })
        assertTrue(TestApp.idleUntil { onScreen(profile, "@dev is blocked") }) // the menu flips on the answer
        // The unblock item is picked once the screen shows the blocked state, after the menu has
        // flipped.
        shadowOf(profile).clickMenuItem(R.id.menu_account_unblock)
        assertTrue(TestApp.idleUntil { !cara.blocked.contains(dev.id) })
    }

    @Test
    fun b35_muteAndUnmute() {
        val ben = user("ben"); val cara = user("cara")
        val home = signedIn("ben")
        // ben follows cara, so her card is in his feed; its more icon opens a popup that pickMenu
        // chooses from.
        card(home, "@cara").findViewById<View>(R.id.ivFeedMore).performClick()
        pickMenu("Mute")
        assertTrue(TestApp.idleUntil { ben.muted.contains(cara.id) })
        // Reached from ben's Following list, as cara is still followed and only muted.
        val profile = profileOf(home, "cara")
        shadowOf(profile).clickMenuItem(R.id.menu_account_un_mute)
        assertTrue(TestApp.idleUntil { !ben.muted.contains(cara.id) })
        assertTrue(TestApp.idleUntil { onScreen(profile, "@cara is unmuted") }) // the menu flips on the answer
        shadowOf(profile).clickMenuItem(R.id.menu_account_mute)
        assertTrue(TestApp.idleUntil { ben.muted.contains(cara.id) })
    }

    @Test
    fun b36_followAndUnfollowAHashtag() {
        // Reaches the hashtag page through an Explore search, so the keyword must exist in the
        // store.
        val page = hashtagPage(signedIn("ben"), "food")
        val food = store.keyword("food")!!
        val follow = page.findViewById<View>(R.id.btnFollowUnFollow).findViewById<View>(R.id.txtFollow)
        // Waits for both the title and the follow state, since the follow text becomes visible
        // only after the page has loaded.
        assertTrue(TestApp.idleUntil { page.findViewById<TextView>(R.id.tvTitle).text.toString() == "#food" && follow.visibility == View.VISIBLE })
        follow.performClick()
        assertTrue(TestApp.idleUntil { food.followers.contains(user("ben").id) })
        // The same button holds separate follow and unfollow views, and the unfollow one becomes
        // visible after the follow lands.
        val unfollow = page.findViewById<View>(R.id.btnFollowUnFollow).findViewById<View>(R.id.txtUnFollow)
        assertTrue(TestApp.idleUntil { unfollow.visibility == View.VISIBLE })
        unfollow.performClick()
        assertTrue(TestApp.idleUntil { !food.followers.contains(user("ben").id) })
    }

    @Test
    fun b37_readCommentsAndReplies() {
        val post = photoOf("ben")
        val top = comment(post, "cara", "Lovely colours")
        // A reply links to its parent through the parent id; the default "0" marks a top-level
        // comment.
        comment(post, "dev", "Agreed", top.id)
        val screen = comments(signedIn("ann"), "@ben")
        assertTrue(TestApp.idleUntil { "Lovely colours" in shown(screen) })
        // Replies start collapsed behind a "View more replies" link.
        assertTrue("View more replies" in shown(screen))
        // The link sits inside an expandable list, so it is clicked by its text rather than by id.
        TestApp.clickText(screen.findViewById(R.id.expand_comments), "View more replies")
        assertTrue(TestApp.idleUntil { "Agreed" in shown(screen) })
        // With one top-level comment, the first txtUserName found is cara's, and tapping it opens
        // a profile.
        screen.findViewById<View>(R.id.txtUserName).performClick()
        assertEquals("PublicProfileActivity", started(screen))
    }

    @Test
    fun b38_addAComment() {
        val post = photoOf("ben")
        val screen = comments(signedIn("ann"), "@ben")
        val before = store.comments.size
        // Sending with an empty field must not create a comment.
        screen.findViewById<View>(R.id.img_post_comment).performClick() // empty: nothing goes
        // The condition never holds, so this just waits out the limit and gives any stray request
        // time to land before the count is compared.
        TestApp.idleUntil(500) { false }
        assertEquals(before, store.comments.size)
        screen.findViewById<EditText>(R.id.edt_comment).setText("Nice shot")
        screen.findViewById<View>(R.id.img_post_comment).performClick()
        assertTrue(TestApp.idleUntil { store.comments.values.any { it.postId == post.id && it.text == "Nice shot" && it.userId == user("ann").id } })
    }

    @Test
    fun b39_replyToAComment() {
        val post = photoOf("ben")
        val top = comment(post, "cara", "First!")
        val screen = comments(signedIn("ann"), "@ben")
        assertTrue(TestApp.idleUntil { "First!" in shown(screen) })
        // Tapping reply on the only comment switches the input to reply mode for that comment.
        screen.findViewById<View>(R.id.txtReply).performClick()
        screen.findViewById<EditText>(R.id.edt_comment).setText("@cara welcome")
        screen.findViewById<View>(R.id.img_post_comment).performClick()
        // The reply is stored with the tapped comment as its parent.
        assertTrue(TestApp.idleUntil { store.comments.values.any { it.parentId == top.id && it.text == "@cara welcome" } })
        assertTrue(TestApp.idleUntil { "@cara welcome" in shown(screen) })
        screen.findViewById<EditText>(R.id.edt_comment).setText("Thanks all") // a comment of its own after the reply
        screen.findViewById<View>(R.id.img_post_comment).performClick()
        // The next send after a reply is top-level again (parent "0"), so reply mode does not
        // persist.
        assertTrue(TestApp.idleUntil { store.comments.values.any { it.postId == post.id && it.text == "Thanks all" && it.parentId == "0" } })
    }

    @Test
    fun b40_editAndDeleteAComment() {
        val post = photoOf("ben")
        // A comment by the signed-in user, so the edit and delete controls are shown for it.
        val mine = comment(post, "ann", "Typo here")
        val screen = comments(signedIn("ann"), "@ben")
        assertTrue(TestApp.idleUntil { "Typo here" in shown(screen) })
        screen.findViewById<View>(R.id.txtEdit).performClick()
        screen.findViewById<EditText>(R.id.edt_comment).setText("Fixed")
        screen.findViewById<View>(R.id.img_post_comment).performClick()
        // An edit changes the text of the existing comment in place and does not add a new one.
        assertTrue(TestApp.idleUntil { mine.text == "Fixed" })
        assertTrue(TestApp.idleUntil { "Fixed" in shown(screen) })
        screen.findViewById<View>(R.id.txtDelete).performClick()
        // Delete marks the comment as deleted in the store rather than removing it from the map.
        assertTrue(TestApp.idleUntil { mine.deleted })
        assertTrue(TestApp.idleUntil { "Fixed" !in shown(screen) })
    }

    /** B40b: an edit of a comment deleted elsewhere meanwhile is refused, and the screen says why. */
    @Test
    fun b40b_editOfACommentDeletedElsewhere() {
        val mine = comment(photoOf("cara"), "ann", "Soon gone")
        val screen = comments(signedIn("ann"), "@cara")
        assertTrue(TestApp.idleUntil { "Soon gone" in shown(screen) })
        mine.deleted = true
        screen.findViewById<View>(R.id.txtEdit).performClick()
        screen.findViewById<EditText>(R.id.edt_comment).setText("Still here?")
        screen.findViewById<View>(R.id.img_post_comment).performClick()
        assertTrue(TestApp.idleUntil { onScreen(screen, "The comment was deleted") })
    }

    @Test
    fun b38_commentOnAPrivateAccountOpensItsProfile() {
        // The screen opens while ann may still comment; the privacy change comes after, so only
        // the send finds ben closed.
        val screen = comments(signedIn("ann"), "@ben")
        user("ben").privateAccount = 1
        user("ben").followers -= user("ann").id
        screen.findViewById<EditText>(R.id.edt_comment).setText("Hello?")
        screen.findViewById<View>(R.id.img_post_comment).performClick()
        // Polls until the send starts an activity, and keeps that intent.
        val next = shadowOf(screen).let { s -> var i: android.content.Intent? = null; TestApp.idleUntil { i = s.nextStartedActivity; i != null }; i!! }
        // The redirect carries the post owner's handle, with its "@", in the target_user_id extra.
        assertEquals("@ben", next.getStringExtra("target_user_id"))
    }

    @Test
    fun b41_viewOnePost() {
        val explore = explore(signedIn("dev"))
        val grid = list(page(explore, 0), R.id.recySearchStaggered)
        rows(grid)[0].findViewById<View>(R.id.ivPostGridImage).performClick()
        val detail = TestApp.follow(explore, PostDetailActivity::class.java)
        // Any text starting with "@" shows that the post's owner has loaded into the detail
        // screen.
        assertTrue(TestApp.idleUntil { TestApp.texts(detail.window.decorView).any { it.startsWith("@") } })
        // a private account's post opens its owner's profile instead
        val post = photoOf("fay")
        user("fay").privateAccount = 1
        // dev follows fay in the seeded ring, so removing him is what makes her post hidden from
        // him.
        user("fay").followers -= user("dev").id
        // A second detail screen is built straight from the post-id intent; loading a hidden post
        // must open its owner's profile instead.
        val hidden = Robolectric.buildActivity(detail.javaClass, PostDetailActivity.newIntentWithPostId(detail, post.id)).setup().get()
        assertEquals("PublicProfileActivity", started(hidden))
    }

    @Test
    fun b42_tradableHashtagPage() {
        val page = hashtagPage(signedIn("ben"), "travel")
        // The user name field on a tradable hashtag page shows its owner's handle, ann for travel.
        assertTrue(TestApp.idleUntil { page.findViewById<TextView>(R.id.txtUserName).text.toString() == "@ann" })
        assertEquals("#travel", page.findViewById<TextView>(R.id.tvTitle).text.toString())
        val grid = page.findViewById<RecyclerView>(R.id.rvProfilePost)
        assertTrue(TestApp.idleUntil { rows(grid).isNotEmpty() })
        // The ask price area must show 150 somewhere in its texts.
        assertTrue(TestApp.texts(page.findViewById(R.id.text_ask_price)).any { "150" in it })
    }

    @Test
    fun b43_nonTradingHashtagPage() {
        // Restored to true by restoreServer.
        store.hashtagTrading = false
        val page = hashtagPage(signedIn("ben"), "music")
        // With trading off, the hashtag opens a different activity class.
        assertEquals("HashtagNonTradeActivity", page.javaClass.simpleName)
        assertTrue(TestApp.idleUntil { rows(page.findViewById(R.id.rvProfilePost)).isNotEmpty() })
        // On the non-trading page the same user name field shows the tag itself, not an owner.
        assertTrue(TestApp.idleUntil { page.findViewById<TextView>(R.id.txtUserName).text.toString() == "#music" })
        page.findViewById<View>(R.id.btnFollowUnFollow).findViewById<View>(R.id.txtFollow).performClick()
        assertTrue(TestApp.idleUntil { store.keyword("music")!!.followers.contains(user("ben").id) })
    }

    @Test
    fun b44_pinAndUnpinAPostOnMyHashtag() {
        val travel = store.keyword("travel")!!
        // ann owns travel, so the pin controls appear on her own hashtag's posts.
        val page = hashtagPage(signedIn("ann"), "travel")
        val grid = page.findViewById<RecyclerView>(R.id.rvProfilePost)
        assertTrue(TestApp.idleUntil { rows(grid).any { it.findViewById<View>(R.id.ivPin).visibility == View.VISIBLE } })
        rows(grid)[0].findViewById<View>(R.id.ivPin).performClick()
        // Starts empty and holds the pinned post's id once a pin lands.
        assertTrue(TestApp.idleUntil { travel.pinPostId.isNotEmpty() })
        val pinned = travel.pinPostId
        // An alpha of 1 on the first row marks the pinned post, moved to the top of the grid.
        assertTrue(TestApp.idleUntil { rows(grid).firstOrNull()?.findViewById<View>(R.id.ivPin)?.alpha == 1f })
        rows(grid)[0].findViewById<View>(R.id.ivPin).performClick()
        // Tapping the pin of the pinned post clears or changes the id; either way it no longer
        // equals the pinned one.
        assertTrue(TestApp.idleUntil { travel.pinPostId != pinned })
    }

    @Test
    fun b45_ownersOfAHashtagAndOfAPost() {
        val home = signedIn("ben")
        // ben follows ann, so her card is in his feed; its owner count opens the post's owners.
        card(home, "@ann").findViewById<View>(R.id.txtFeedOwnerCount).performClick() // a post's owners
        val postOwners = TestApp.follow(home, PostOwnerActivity::class.java)
        // Accepts either the handle or the display name, since only one of them may be in the row.
        assertTrue(TestApp.idleUntil { rows(postOwners.findViewById(R.id.rvPostOwners)).any { r -> TestApp.texts(r).any { "ann" in it || "Ann" in it } } })
        val page = hashtagPage(home, "travel") // a hashtag's owners
        assertTrue(TestApp.idleUntil { page.findViewById<TextView>(R.id.txtUserName).text.toString() == "@ann" })
        // The owner's image on a tradable hashtag page opens the list of the hashtag's owners.
        page.findViewById<View>(R.id.imgUser).performClick()
        val owners = TestApp.follow(page, PostOwnerActivity::class.java)
        val rv = owners.findViewById<RecyclerView>(R.id.rvPostOwners)
        assertTrue(TestApp.idleUntil { rows(rv).any { "@ann" in TestApp.texts(it) || "Ann Lee" in TestApp.texts(it) } })
    }

    @Test
    fun b46_fullScreenVideoTimeline() {
        // Ann's Explore search taps ben's video; the activity that opens is started from Explore.
        val explore = tapVideoFoundInExplore()
        val timeline = TestApp.follow(explore, VideoTimeLineActivity::class.java)
        assertEquals("VideoTimeLineActivity", timeline.javaClass.simpleName)
        val rv = timeline.findViewById<RecyclerView>(R.id.rvNewsFeed)
        assertTrue(TestApp.idleUntil { rows(rv).isNotEmpty() })
        val cover = rows(rv)[0].findViewById<View>(R.id.ivMediaCoverImage)
        // The cover's parent frame is where the player view is added on top of the cover.
        val frame = cover.parent as ViewGroup
        // Waits a full second so that any autoplay would have started before the check.
        TestApp.idleUntil(1_000) { false }
        assertEquals(View.VISIBLE, cover.visibility) // nothing plays by itself on load
        // the user drags the list and lets go: the row most in view plays
        listOf(MotionEvent.ACTION_DOWN to 800f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)
            .forEachIndexed { i, (action, y) -> rv.dispatchTouchEvent(MotionEvent.obtain(0, 50L * i, action, 540f, y, 0)) }
        // The four events go at 0, 50, 100 and 150 ms, at x 540 and y from 800 down to 400, making
        // a 400-pixel drag up. Once released, the player must be the frame's last child and be
        // playing.
        assertTrue(TestApp.idleUntil { (frame.getChildAt(frame.childCount - 1) as? VideoView)?.isPlaying == true })
        // When the video plays the cover is made invisible, not gone.
        assertEquals(View.INVISIBLE, cover.visibility)
    }

    @Test
    fun b47_searchAfterRotatingExploreAndFindPeople() {
        val home = signedIn("ann")
        // Explore, turned once its first lists show: a query reaches the people page it shows
        home.findViewById<View>(R.id.ivSearch).performClick()
        // Rotates Explore only after its people page (1) and posts page (3) show rows, so their
        // loads cannot land after the turn.
        val explore = rotated(home, TrendingActivity::class.java) { rows(it, 1).isNotEmpty() && rows(it, 3, R.id.rvTrendingPosts).isNotEmpty() }
        // The search view is reached through runCatching, since it is not yet usable right after
        // the recreate.
        assertTrue(TestApp.idleUntil { rows(explore, 1).isNotEmpty() && rows(explore, 3, R.id.rvTrendingPosts).isNotEmpty() && runCatching { explore.searchView }.isSuccess })
        explore.searchView.setQuery("cara", true)
        // After the turn the query must reach the recreated people page, which must show exactly
        // one result.
        assertTrue(TestApp.idleUntil { rows(explore, 1).map { TestApp.texts(it) }.let { r -> r.size == 1 && "Cara Diaz" in r[0] } })
        // Find people, turned likewise: a query reaches the Following page it shows (ann follows ben, cara, ...)
        home.findViewById<View>(R.id.ivAddPeople).performClick()
        // Page 2 is the Following page. ann follows ben and cara in the ring, so more than one row
        // means it has loaded.
        val find = rotated(home, SearchPeopleActivity::class.java) { rows(it, 2).size > 1 }
        assertTrue(TestApp.idleUntil { rows(find, 2).size > 1 && runCatching { find.searchView }.isSuccess })
        find.searchView.setQuery("ben", true)
        // Filtering leaves only ben.
        assertTrue(TestApp.idleUntil { rows(find, 2).map { TestApp.texts(it) }.let { r -> r.size == 1 && "Ben Okafor" in r[0] } })
    }

    @Test
    fun b48_videoTimelineAfterRotationShowsOneTimeline() {
        val explore = tapVideoFoundInExplore()
        // Counts rvNewsFeed lists that are actually visible, so one left over from before the turn
        // would show up as a second list.
        val timeline = rotated(explore, VideoTimeLineActivity::class.java) { shownLists(it, R.id.rvNewsFeed).any { rv -> rows(rv as RecyclerView).isNotEmpty() } }
        assertTrue(TestApp.idleUntil { shownLists(timeline, R.id.rvNewsFeed).any { rows(it as RecyclerView).isNotEmpty() } })
        // Exactly one visible timeline list after the recreate.
        assertEquals(1, shownLists(timeline, R.id.rvNewsFeed).size)
    }

    @Test
    fun b49_statsAfterRotationShowItsListOnce() {
        val settings = TestApp.openSettings(signedIn("ann"))
        settings.findViewById<View>(R.id.txt_selvotec_stats).performClick()
        // A list counts as loaded when its expandable adapter has at least one group; a missing
        // adapter counts as zero.
        val loaded = { a: Activity -> shownLists(a, R.id.expandTopTrade).any { (it as ExpandableListView).expandableListAdapter?.groupCount ?: 0 > 0 } }
        val stats = rotated(settings, StatsActivity::class.java, loaded)
        assertTrue(TestApp.idleUntil { loaded(stats) })
        val lists = shownLists(stats, R.id.expandTopTrade)
        assertEquals(1, lists.size)
        // The list is laid out before reading, as its rows exist only after layout.
        TestApp.layout(lists[0])
        // The failure message prints the texts found, to show what the list held instead.
        assertTrue(TestApp.texts(lists[0]).toString(), "Most Traded Posts" in TestApp.texts(lists[0]))
    }

    // ---- helpers (this group's) ----

    private fun user(handle: String): User = store.byHandle(handle)!!

    /**
     * Returns an existing user with that handle, so a user the store keeps from an earlier test is
     * reused as is.
     */
    private fun newUser(handle: String, first: String, last: String): User {
        store.byHandle(handle)?.let { return it }
        // The email follows the same pattern that signedIn uses, so a new user can sign in the
        // same way.
        val u = User(store.nextId(), "$handle@example.com", handle, "password1", first, last)
        // Marked verified directly in the store.
        u.emailVerified = true
        store.users[u.id] = u
        return u
    }

    /**
     * The first type "1" post by that user. It throws if none exists, and its order depends on the
     * store's map.
     */
    private fun photoOf(handle: String) = store.posts.values.first { it.creatorId == user(handle).id && it.type == "1" }

    /**
     * Writes the comment straight into the store with a fresh id; parent "0" makes it top-level.
     */
    private fun comment(post: Post, handle: String, text: String, parent: String = "0") =
        Comment(store.nextId(), post.id, user(handle).id, text, parent).also { store.comments[it.id] = it }

    /**
     * Polls until [from] starts an activity and returns its simple class name; the wait fails the
     * test if nothing starts.
     */
    private fun started(from: Activity): String {
        var next: android.content.Intent? = null
        assertTrue(TestApp.idleUntil { next = shadowOf(from).nextStartedActivity; next != null })
        return next!!.component!!.className.substringAfterLast('.')
    }

    /**
     * Signs in with the seeded email pattern and returns the home activity TestApp gives back.
     */
    private fun signedIn(handle: String) = TestApp.signIn("$handle@example.com")

    /** Opens Explore (the feed's search icon). */
    private fun explore(home: Activity): TrendingActivity {
        // The search icon on the home feed starts TrendingActivity, which follow then returns.
        home.findViewById<View>(R.id.ivSearch).performClick()
        return TestApp.follow(home, TrendingActivity::class.java) as TrendingActivity
    }

    /**
     * Gets a page by asking the pager's adapter for item [index]; the caller must pass a real page
     * index.
     */
    private fun page(activity: Activity, index: Int): Fragment =
        (activity.findViewById<ViewPager>(R.id.viewpagerSearchPeople).adapter as FragmentPagerAdapter).getItem(index)

    /**
     * Waits for the fragment's view, then for its list to show rows, so the caller gets a list
     * that has already loaded.
     */
    private fun list(fragment: Fragment, id: Int): RecyclerView {
        assertTrue(TestApp.idleUntil { fragment.view != null })
        val rv = fragment.requireView().findViewById<RecyclerView>(id)
        assertTrue(TestApp.idleUntil { rows(rv).isNotEmpty() })
        return rv
    }

    /** Types [query] in the Explore search box, as a user would. */
    private fun search(explore: TrendingActivity, query: String) {
        // The search view is only usable once the activity has set it up, so it is read through
        // runCatching until that works.
        assertTrue(TestApp.idleUntil { runCatching { explore.searchView }.isSuccess })
        // the people and posts pages show their first lists before the user types (a late one would mix into the results)
        list(page(explore, 1), R.id.rvUsersList); list(page(explore, 3), R.id.rvTrendingPosts)
        // Submitting the query triggers the same search as the keyboard's search action.
        explore.searchView.setQuery(query, true)
    }

    /** Opens Settings from the Account tab and the user list behind [entry]. */
    private fun settingsList(home: BottomNavigationActivity, entry: Int): Activity {
        // Settings is opened by TestApp; [entry] is the id of the row that leads to the list.
        val settings = TestApp.openSettings(home)
        settings.findViewById<View>(entry).performClick()
        // Every entry used here leads to a UserListActivity.
        return TestApp.follow(settings, UserListActivity::class.java)
    }

    /** Opens [other]'s profile from the Following list of the Account tab. */
    private fun profileOf(home: BottomNavigationActivity, other: String): Activity {
        // Goes through the Following list, so [other] must be followed by the signed-in user.
        TestApp.accountTab(home)
        home.findViewById<View>(R.id.llFollowings).performClick()
        val list = TestApp.follow(home, UserListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rvUsersList)
        // Rows show full names, so the row is found by the user's name, not the handle.
        val name = user(other).name
        assertTrue(TestApp.idleUntil { rows(rv).any { name in TestApp.texts(it) } })
        // Tapping the name in the row opens the public profile.
        row(rv, name).findViewById<View>(R.id.txtSearchUserName).performClick()
        val profile = TestApp.follow(list, PublicProfileActivity::class.java)
        // Returns only once the profile text includes "@" and the handle, that is, once the
        // profile has loaded.
        assertTrue(TestApp.idleUntil { TestApp.texts(profile.window.decorView).any { "@$other" in it } })
        return profile
    }

    /** Searches [tag] in Explore → Hashtag and opens it. */
    private fun hashtagPage(home: Activity, tag: String): Activity {
        val explore = explore(home)
        search(explore, tag)
        val tags = list(page(explore, 2), R.id.rvUsersList)
        // Exactly one tag row must match, so the tap below opens the intended tag.
        assertTrue(TestApp.idleUntil { rows(tags).size == 1 })
        rows(tags)[0].findViewById<View>(R.id.txtKeywordName).performClick()
        // Returns whichever activity is started, since the hashtag page's class depends on whether
        // trading is on.
        return TestApp.follow(explore)
    }

    /** Opens the comments of the Images card of [author]. */
    private fun comments(home: Activity, author: String): Activity {
        // The card is the one TestApp finds by author handle; its comment icon opens the comment
        // screen.
        card(home, author).findViewById<View>(R.id.ivFeedComment).performClick()
        return TestApp.follow(home, Activity_Comment::class.java)
    }

    /** The texts of the comments list, laid out tall enough that every row is there. */
    private fun shown(screen: Activity): List<String> {
        val list = screen.findViewById<ExpandableListView>(R.id.expand_comments)
        // A 1080 by 30000 exact measure gives the list room to build every row, because an
        // expandable list only creates the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 30000)
        return TestApp.texts(list)
    }

    /** Ben's video post, found by ann's Explore search and tapped; returns Explore, which starts the video timeline. */
    private fun tapVideoFoundInExplore(): Activity {
        val ben = user("ben")
        // A type "2" video post by ben that reuses his photo's media id as "video/mp4". Its
        // caption holds "clip", so the search below finds only this post.
        val video = Post(store.nextId(), ben.id, "2", "My #sport clip", listOf("sport"), 1, 1, photoOf("ben").mediaId, "video/mp4")
        // The owner is set to ben, like the creator.
        video.ownerId = ben.id
        store.posts[video.id] = video
        val explore = explore(signedIn("ann"))
        search(explore, "clip")
        val posts = list(page(explore, 3), R.id.rvTrendingPosts)
        // Exactly one post result, so row 0 is the video.
        assertTrue(TestApp.idleUntil { rows(posts).size == 1 })
        // The post's image is tapped, not its row.
        rows(posts)[0].findViewById<View>(R.id.imgFeedPost).performClick()
        return explore
    }

    /** Waits for [from] to start [cls] and shows it; once [ready] holds, turns the device (the activity is
     *  recreated from its saved state) and returns the new one. */
    private fun <T : Activity> rotated(from: Activity, cls: Class<T>, ready: (T) -> Boolean): T {
        var next: android.content.Intent? = null
        // Polls until [from] has started an intent for [cls]. Other started intents are consumed
        // and skipped.
        assertTrue(TestApp.idleUntil { next = shadowOf(from).nextStartedActivity; next?.component?.className == cls.name })
        // Builds the target activity from that intent by hand, so it can later be recreated.
        val screen = Robolectric.buildActivity(cls, next).setup()
        assertTrue(TestApp.idleUntil { ready(screen.get()) })
        TestApp.settle() // the loads its lists started answer before the turn
        // recreate() runs the save and restore path that a rotation goes through, and get()
        // returns the new instance.
        return screen.recreate().get()
    }

    /** The rows of list [id] on page [index] of [activity]'s tabs, as the pager shows that page. */
    private fun rows(activity: Activity, index: Int, id: Int = R.id.rvUsersList): List<View> {
        val pager = activity.findViewById<ViewPager>(R.id.viewpagerSearchPeople)
        // FragmentPagerAdapter tags each page it adds as "android:switcher:" plus the pager id and
        // the item position.
        val tag = "android:switcher:${pager.id}:$index" // the name the pager gives the page it shows
        val rv = (activity as FragmentActivity).supportFragmentManager.findFragmentByTag(tag)?.view?.findViewById<RecyclerView>(id)
        // An empty list when the page is not attached yet or has no list with that id, so callers
        // can poll.
        return rv?.let { rows(it) } ?: emptyList()
    }

    /** The views [id] under [activity]'s content that are on screen (themselves and all around them visible). */
    private fun shownLists(activity: Activity, id: Int): List<View> {
        // A view that is not visible hides its whole subtree, so the walk stops there. A matching
        // view is kept, and its children are searched as well.
        fun walk(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList() else
            listOfNotNull(v.takeIf { it.id == id }) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        // Starts at the content root, so only the activity's own layout is searched.
        return walk(activity.findViewById(android.R.id.content))
    }

    /**
     * The first row whose texts include [text]; it throws if no row matches.
     */
    private fun row(rv: RecyclerView, text: String) = rows(rv).first { text in TestApp.texts(it) }
}
