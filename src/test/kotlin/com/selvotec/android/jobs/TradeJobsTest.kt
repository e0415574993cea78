/*
 * Exercises the trading screens: the trade tab's market cards, the bid sent, received and history
 * lists, editing bids and asks, and the hashtag hub with search, bids, asks, purchases, analytics,
 * price slabs and management. Each test seeds StubServer.store directly, either with bids that
 * block funds in the bidder's wallet or with hashtags bought through buyItem. It then signs in and
 * navigates by way of tradeTab, openCard and tradeList. Assertions compare both the screen and the
 * store objects. The confirm helper presses a dialog's positive button and returns the fee percent
 * shown in its text, so tests can check a stored fee equals price × percent / 100. Before every
 * test the server is started and the saved session is replaced.
 */
package com.selvotec.android.jobs

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.selvotec.android.Activity.General.Activity_editbid
import com.selvotec.android.Constants.SessionManager
import com.selvotec.android.R
import com.selvotec.android.TestApp
import com.selvotec.android.TestApp.clickText
import com.selvotec.android.TestApp.layout
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import stubserver.buyItem
import stubserver.currentSlab
import stubserver.fee
import stubserver.Bid
import stubserver.StubServer
import stubserver.Tradable

/**
 * Tests are named d1 to d20 after the job they cover; d18_d19 covers two.
 */
@RunWith(RobolectricTestRunner::class)
class TradeJobsTest {

    /**
     * Runs before each test.
     */
    @Before
    fun startServer() {
        // Evaluated only for its side effect, which starts the stub server before the session
        // reset and before any store access.
        TestApp.baseUrl
        // A new process holds no session: drop the one a previous test's application kept.
        SessionManager.setInstance(SessionManager(TestApp.app))
    }

    /** Lets this test's calls and delayed work (the history filter's one-second wait) finish inside it. */
    @After
    fun settle() = TestApp.settle()

    @Test
    fun d1_tradeTabMarketCards() {
        // Two seeded bids, so ann has both sent and received bids.
        bid(post("ben@example.com"), "ann@example.com", 61.0)
        bid(post("ann@example.com"), "cara@example.com", 52.0)
        val rv = tradeTab("ann@example.com")
        val texts = TestApp.texts(rv)
        assertTrue(texts.toString(), texts.containsAll(listOf("Buy & Sell ITD", "Go to image market", "Go to hashtag market",
            "Manage your hashtags", "Buy hashtag now")))
        // the image and hashtag market cards: ann's own bids sent, bids received and trades; the hashtag cards: ann's
        // owned, last payout and lifetime earning, then sold, owners and current price
        val s = StubServer.store
        val ann = user("ann@example.com").id
        // The three image or hashtag market figures, computed from the store: the items ann has
        // bid on, the total bids on items she owns, and the trades on these items where she was
        // buyer or seller. For example, a bid on one item, two owned items with 1 and 0 bids and 3
        // trades give [1.0, 1.0, 3.0].
        fun mine(items: List<Tradable>) = listOf(items.count { ann in it.bids }.toDouble(), items.filter { it.ownerId == ann }.sumOf { it.bids.size }.toDouble(),
            s.trades.count { it.item in items && ann in listOf(it.buyerId, it.sellerId) }.toDouble())
        // The keywords owned by ann, which give the Manage card's figures.
        val owned = s.keywords.values.filter { it.ownerId == ann }
        // One owner id per owned keyword, duplicates kept, so its size counts hashtags sold and
        // its distinct size counts owners: [ann, ben, ann] gives 3 and 2.
        val owners = s.keywords.values.mapNotNull { it.ownerId }
        // maxOfOrNull falls back to 0.0 when ann owns none; the last Buy figure is the third part
        // of the store's currentSlab().
        listOf("Go to image market" to mine(s.posts.values.toList()), "Go to hashtag market" to mine(s.keywords.values.toList()),
            "Manage your hashtags" to listOf(owned.size.toDouble(), owned.maxOfOrNull { it.lastPayout } ?: 0.0, owned.sumOf { it.lifetimeEarning }),
            "Buy hashtag now" to listOf(owners.size.toDouble(), owners.distinct().size.toDouble(), s.currentSlab().third)).forEach { (action, figures) ->
            val card = TestApp.rows(rv).first { action in TestApp.texts(it) }
            // The expected figures go through the app's own formatter, so the string comparison is
            // exact; tvValue1..3 are read in order.
            assertEquals(figures.map { formatNumberTwoToFourDecimals(it) }, listOf(R.id.tvValue1, R.id.tvValue2, R.id.tvValue3).map { card.findViewById<TextView>(it).text.toString() })
        }
    }

    @Test
    fun d2_tradeScreenTabsWithCounts() {
        val benPost = post("ben@example.com")
        bid(benPost, "ann@example.com", 61.0)
        val rv = tradeTab("ann@example.com")
        // The image market screen starts as a separate activity.
        val trade = openCard(rv, "Go to image market")
        assertEquals("Trade Images", trade.findViewById<TextView>(R.id.lblTrade).text.toString())
        val pager = trade.findViewById<ViewPager>(R.id.viewpagerTrade)
        // The trade pager has three pages with these titles, in this order.
        assertEquals(listOf("Bid Received", "Bid Sent", "History"), (0..2).map { pager.adapter!!.getPageTitle(it).toString() })
        // Counted from the store, after the seeded bid.
        val sent = StubServer.store.posts.values.count { it.bids.containsKey(user("ann@example.com").id) }
        // the counts reach only tabs already shown: pull the Bid Sent list to refresh them, as a user does
        check(TestApp.idleUntil { trade.findViewById<View>(R.id.swipe_send) != null })
        val swipe = trade.findViewById<SwipeRefreshLayout>(R.id.swipe_send)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val count = trade.findViewById<TextView>(R.id.txt_sent_count)
        // The failure message shows both the shown and the expected count.
        assertTrue("${count.text} != $sent", TestApp.idleUntil { count.text.toString() == "$sent" })
    }

    @Test
    fun d3_bidsISent() {
        val caraPost = post("cara@example.com")
        // ann's only new bid is 63, which a row must show.
        bid(caraPost, "ann@example.com", 63.0)
        val sent = tradeList("ann@example.com", "Bid Sent", R.id.recycler_view_bid_sent)
        assertTrue(TestApp.texts(sent).toString(), TestApp.texts(sent).any { it.contains("63") })
        // Laid out again so a view holder exists at position 0.
        layout(sent)
        sent.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.img_trade_bid_sent).performClick()
        // Only checks that a post screen was started from the row image.
        assertTrue(TestApp.follow(sent.context as Activity).javaClass.simpleName.contains("Post"))
    }

    @Test
    fun d4_editOrWithdrawMyBid() {
        val devPost = post("dev@example.com")
        bid(devPost, "ann@example.com", 64.0)
        val sent = tradeList("ann@example.com", "Bid Sent", R.id.recycler_view_bid_sent)
        // The row's buttons work only after a real tap.
        val row = tap(sent, rowOf(sent, devPost.id))
        row.findViewById<View>(R.id.txtEditBid).performClick()
        val edit = TestApp.follow(sent.context as Activity)
        // The edit screen wires its buttons on load, so the current bid of 64 must show first.
        check(TestApp.idleUntil { edit.findViewById<TextView>(R.id.txt_my_bid).text.contains("64") })
        edit.findViewById<EditText>(R.id.edt_editbid).setText("")
        edit.findViewById<View>(R.id.btn_placebid).performClick()
        // An empty amount is refused with the mandatory-field toast, and the screen stays open.
        assertEquals(edit.getString(R.string.error_field_mandatory), ShadowToast.getTextOfLatestToast())
        edit.findViewById<EditText>(R.id.edt_editbid).setText("80")
        // The net line updates as the field changes, without pressing the button.
        assertTrue(TestApp.idleUntil { edit.findViewById<TextView>(R.id.nettxt).text.contains("84") })
        edit.findViewById<View>(R.id.btn_placebid).performClick()
        // A saved edit finishes the edit screen.
        assertTrue(TestApp.idleUntil { edit.isFinishing })
        val ann = user("ann@example.com")
        // The new amount replaces the old bid under ann's id.
        assertEquals(80.0, devPost.bids[ann.id]!!.amount, 0.0)
        // The same bound row is reused to open the edit screen a second time.
        row.findViewById<View>(R.id.txtEditBid).performClick()
        var withdraw = TestApp.follow(sent.context as Activity)
        // follow may return other started activities first; the loop keeps taking them until the
        // edit screen comes.
        while (withdraw !is Activity_editbid) withdraw = TestApp.follow(sent.context as Activity)
        check(TestApp.idleUntil { withdraw.findViewById<TextView>(R.id.txt_my_bid).text.contains("80") }) // its buttons are wired on load
        withdraw.findViewById<View>(R.id.btn_deletebid).performClick()
        // Withdrawing needs the dialog tagged deletedialog to be confirmed.
        confirm(withdraw, "deletedialog")
        assertTrue(TestApp.idleUntil { devPost.bids[ann.id] == null })
    }

    @Test
    fun d5_bidsReceivedAcceptTheHighest() {
        val fayPost = post("fay@example.com")
        bid(fayPost, "ben@example.com", 70.0)
        // 75 is the higher of the two bids, so eli should win.
        bid(fayPost, "eli@example.com", 75.0)
        val received = tradeList("fay@example.com", "Bid Received", R.id.recycler_view_bid_received)
        val row = tap(received, rowOf(received, fayPost.id))
        // The highest bid is shown formatted and suffixed " ITD".
        assertEquals(formatNumberTwoToFourDecimals(75.0) + " ITD", row.findViewById<TextView>(R.id.txtHighestBidPrice).text.toString())
        row.findViewById<View>(R.id.txtAcceptBid).performClick()
        confirm(received.context as Activity, "acceptbid")
        assertTrue(TestApp.idleUntil { fayPost.ownerId == user("eli@example.com").id })
        // Accepting clears every bid on the post, ben's losing 70 included.
        assertTrue(fayPost.bids.isEmpty())
    }

    @Test
    fun d6_editOrRemoveMyAsk() {
        // A text post of cara's: one with no media.
        val caraText = StubServer.store.posts.values.first { it.ownerId == user("cara@example.com").id && it.mediaId == null }
        // The bid gives the text post a row in cara's Bid Received list.
        bid(caraText, "dev@example.com", 20.0)
        val received = tradeList("cara@example.com", "Bid Received", R.id.recycler_view_bid_received)
        tap(received, rowOf(received, caraText.id)).findViewById<View>(R.id.txtEditAsk).performClick()
        val edit = TestApp.follow(received.context as Activity)
        edit.findViewById<EditText>(R.id.edt_setAsk).setText("77")
        edit.findViewById<View>(R.id.btn_setAsk).performClick()
        assertTrue(TestApp.idleUntil { edit.isFinishing })
        // The typed "77" becomes the stored ask of 77.0.
        assertEquals(77.0, caraText.askPrice, 0.0)
    }

    @Test
    fun d7_allCurrentBidsOnAnItem() {
        val eliPost = post("eli@example.com")
        bid(eliPost, "cara@example.com", 40.0)
        bid(eliPost, "ann@example.com", 65.0)
        val sent = tradeList("ann@example.com", "Bid Sent", R.id.recycler_view_bid_sent)
        // Laid out so the row for eli's post has a view holder.
        layout(sent)
        // The grey bid label opens a dialog listing every current bid on the item.
        sent.findViewHolderForAdapterPosition(rowOf(sent, eliPost.id))!!.itemView.findViewById<View>(R.id.txtMyBidpopupgray).performClick()
        assertTrue(TestApp.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val texts = TestApp.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        // Each bidder's handle must appear in some text of the dialog.
        assertTrue(texts.toString(), listOf("ann", "cara").all { h -> texts.any { it.contains(h) } })
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Clicking the list item at position 1 opens that bidder's public profile.
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals("PublicProfileActivity", TestApp.follow(sent.context as Activity).javaClass.simpleName)
    }

    @Test
    fun d8_tradeHistory() {
        val benText = StubServer.store.posts.values.first { it.ownerId == user("ben@example.com").id && it.mediaId == null }
        // dev buys ben's text post directly in the store, so a trade exists before any screen
        // loads.
        StubServer.store.buyItem(user("dev@example.com"), benText, "buynow")
        val history = tradeList("dev@example.com", "Trades", R.id.recycler_view_tradeHistory)
        // the period filter reloads the list a second after it opens
        assertTrue(TestApp.texts(history).toString(), TestApp.idleUntil { layout(history); TestApp.texts(history).any { it.contains("ben") } })
    }

    @Test
    fun d9_buyHashtagsHub() {
        val hub = openCard(tradeTab("ben@example.com"), "Buy hashtag now")
        val pager = hub.findViewById<ViewPager>(R.id.viewpagerTrade)
        // The hashtag hub's pager has four pages with these titles, in this order.
        assertEquals(listOf("Search", "Post", "Interactions", "Earnings"), (0..3).map { pager.adapter!!.getPageTitle(it).toString() })
    }

    @Test
    fun d10_searchTheHashtagMarket() {
        val hub = openCard(tradeTab("ben@example.com"), "Buy hashtag now")
        // A one-letter query is refused, so no result card shows.
        search(hub, "x", refused = true)
        assertEquals(View.GONE, hub.findViewById<View>(R.id.constSearchResult).visibility)
        search(hub, "dten")
        // A name no one owns is offered as Available.
        assertEquals("(Available)", hub.findViewById<TextView>(R.id.lblHashtagStatus).text.toString())
        search(hub, "travel")
        // An owned hashtag shows as Tradable.
        assertEquals("(Tradable)", hub.findViewById<TextView>(R.id.lblHashtagStatus).text.toString())
    }

    @Test
    fun d11_hashtagsRankedByPostsInteractionsEarnings() {
        val hub = openCard(tradeTab("ben@example.com"), "Buy hashtag now")
        // Moving to the Post page builds the ranking lists.
        hub.findViewById<ViewPager>(R.id.viewpagerTrade).currentItem = 1
        val rvs = mutableListOf<RecyclerView>()
        // Collects every RecyclerView with id rvHashtagTypes under a view, one per ranking.
        fun find(v: View) { if (v is RecyclerView && v.id == R.id.rvHashtagTypes) rvs += v else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) } }
        // The list is cleared on each poll so repeated searches do not add to it; all three
        // rankings must exist and hold items.
        check(TestApp.idleUntil { rvs.clear(); find(hub.window.decorView); rvs.size == 3 && rvs.all { (it.adapter?.itemCount ?: 0) > 0 } })
        rvs.forEach { layout(it) }
        // #travel must appear in the posts, interactions and earnings rankings alike.
        assertTrue(rvs.all { TestApp.texts(it).contains("#travel") })
    }

    @Test
    fun d12_bidOnAHashtag() {
        // cara owns the hashtag, so ben sees it as tradable.
        val k = owned("cara@example.com", "dtwelve")
        val hub = openCard(tradeTab("ben@example.com"), "Buy hashtag now")
        search(hub, "dtwelve")
        hub.findViewById<EditText>(R.id.edt_place_bid).setText("0")
        hub.findViewById<View>(R.id.btn_placebid).performClick()
        // A 0 bid is refused with the valid-amount toast.
        assertEquals(hub.getString(R.string.enter_valid_amount), ShadowToast.getTextOfLatestToast())
        hub.findViewById<EditText>(R.id.edt_place_bid).setText("30")
        hub.findViewById<View>(R.id.btn_placebid).performClick()
        // The returned percent is the fee rate the confirm dialog states.
        val pct = confirm(hub, "confirm")
        assertTrue(TestApp.idleUntil { k.bids[user("ben@example.com").id]?.amount == 30.0 })
        // The stored fee must be the stated share of the bid: with 2.5% on 30 it is 0.75.
        assertEquals(30.0 * pct / 100, k.bids[user("ben@example.com").id]!!.fee, 1e-9)
        // After bidding, the button offers to edit the bid.
        assertTrue(TestApp.idleUntil { hub.findViewById<TextView>(R.id.btn_placebid).text == "Edit Bid" })
    }

    @Test
    fun d13_setMyHashtagsAsk() {
        val k = owned("dev@example.com", "dthirteen")
        val hub = openCard(tradeTab("dev@example.com"), "Buy hashtag now")
        search(hub, "dthirteen")
        // The owner gets Set Ask instead of a bid.
        assertEquals("Set Ask", hub.findViewById<TextView>(R.id.btn_Set_Ask).text.toString())
        hub.findViewById<EditText>(R.id.edt_place_bid).setText("90")
        hub.findViewById<View>(R.id.btn_Set_Ask).performClick()
        assertTrue(TestApp.idleUntil { k.askPrice == 90.0 })
        // Once set, the ask button offers to edit it.
        assertTrue(TestApp.idleUntil { hub.findViewById<TextView>(R.id.btn_Set_Ask).text == "Edit Ask" })
    }

    @Test
    fun d14_acceptTheHighestBidOnMyHashtag() {
        val k = owned("eli@example.com", "dfourteen")
        // The bid blocks fay's funds just as a real bid would.
        bid(k, "fay@example.com", 45.0)
        val hub = openCard(tradeTab("eli@example.com"), "Buy hashtag now")
        search(hub, "dfourteen")
        hub.findViewById<View>(R.id.btn_accept_bid).performClick()
        val pct = confirm(hub, "acceptbid")
        assertTrue(TestApp.idleUntil { k.ownerId == user("fay@example.com").id })
        // The seller's fee is recorded as receiverFee on the newest trade, the last one in the
        // list.
        assertEquals(45.0 * pct / 100, StubServer.store.trades.last().receiverFee, 1e-9)
    }

    @Test
    fun d15_buyAHashtagAtItsAsk() {
        val k = owned("fay@example.com", "dfifteen")
        // The ask is set directly on the store's keyword.
        k.askPrice = 33.0
        val hub = openCard(tradeTab("ann@example.com"), "Buy hashtag now")
        search(hub, "dfifteen")
        hub.findViewById<View>(R.id.btn_buy_bid).performClick()
        val pct = confirm(hub, "acceptbid")
        assertTrue(TestApp.idleUntil { k.ownerId == user("ann@example.com").id })
        // The buyer's fee is recorded as senderFee, here 33 × percent / 100.
        assertEquals(33.0 * pct / 100, StubServer.store.trades.last().senderFee, 1e-9)
    }

    @Test
    fun d16_analyticsOfAnUnsoldHashtagBuyItNew() {
        val hub = openCard(tradeTab("ben@example.com"), "Buy hashtag now")
        search(hub, "dsixteen")
        // An unsold hashtag offers Buy Now, which opens its analytics screen.
        hub.findViewById<View>(R.id.btnBuyNowNew).performClick()
        val analytics = TestApp.follow(hub)
        // the buy button is wired when the analytics arrive: wait for the ask price they show
        check(TestApp.idleUntil { analytics.findViewById<TextView>(R.id.tvAskPrice).text.isNotBlank() })
        analytics.findViewById<View>(R.id.btnBuyNow).performClick()
        val pct = confirm(analytics, "acceptbid")
        // After the purchase, the app moves on to the screen for managing hashtags.
        assertEquals("ManageHashtagActivity", TestApp.follow(analytics).javaClass.simpleName)
        assertEquals(user("ben@example.com").id, StubServer.store.keyword("dsixteen")!!.ownerId)
        // The fee is checked against the trade's own price, since the slab price is not fixed
        // here.
        StubServer.store.trades.last().let { assertEquals(it.price * pct / 100, it.senderFee, 1e-9) }
    }

    @Test
    fun d17_hashtagPriceSlabs() {
        val hub = openCard(tradeTab("ben@example.com"), "Buy hashtag now")
        // The price slab control appears only after the hub loads.
        check(TestApp.idleUntil { hub.findViewById<View>(R.id.priceSlabs) != null })
        hub.findViewById<View>(R.id.priceSlabs).performClick()
        val slabs = TestApp.follow(hub)
        val rv = slabs.findViewById<RecyclerView>(R.id.rv_details)
        // The slab screen lists five slabs.
        assertTrue(TestApp.idleUntil { rv.adapter?.itemCount == 5 })
        assertTrue(slabs.findViewById<TextView>(R.id.tv_current_price).text.isNotBlank())
    }

    @Test
    fun d18_d19_manageMyHashtagsAndOpenOne() {
        val s = StubServer.store
        val ann = user("ann@example.com")
        // two hashtags bought from ben, so lifetime earning (sum) and last payout (largest) differ
        listOf("deighteena" to 100.0, "deighteenb" to 50.0).forEach { (n, p) ->
            val k = s.keywordOrNew(n); s.buyItem(user("ben@example.com"), k, "buynow"); k.askPrice = p; s.buyItem(ann, k, "buynow")
        }
        // Read after seeding, so it includes both new hashtags and any ann already held.
        val owned = s.keywords.values.filter { it.ownerId == ann.id }
        val manage = openCard(tradeTab("ann@example.com"), "Manage your hashtags")
        val rv = manage.findViewById<RecyclerView>(R.id.rvkeywordAccount)
        // Waits until the list shows every owned hashtag.
        check(TestApp.idleUntil { rv.adapter?.itemCount == owned.size })
        assertEquals("${owned.size}", manage.findViewById<TextView>(R.id.txt_owned).text.toString())
        // Lifetime earning sums over all owned hashtags, while last payout below takes the largest
        // single value, or 0.0.
        assertEquals(formatNumberTwoToFourDecimals(owned.sumOf { it.lifetimeEarning }) + " ITD", manage.findViewById<TextView>(R.id.txt_lifetimeearning).text.toString())
        assertEquals(formatNumberTwoToFourDecimals(owned.maxOfOrNull { it.lastPayout } ?: 0.0) + " ITD", manage.findViewById<TextView>(R.id.txt_lastpayout).text.toString())
        layout(rv)
        // The first row opens that hashtag's detail screen.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.consHashtag).performClick()
        val panel = TestApp.follow(manage)
        assertEquals("ManageHashtagDetailedActivity", panel.javaClass.simpleName)
        // The detail screen fills in the hashtag's name once loaded.
        assertTrue(TestApp.idleUntil { panel.findViewById<TextView>(R.id.lblHashtagName).text.isNotBlank() })
    }

    @Test
    fun d20_stats() {
        val settings = TestApp.openSettings(TestApp.signIn("ann@example.com"))
        // Stats are reached from the settings screen.
        settings.findViewById<View>(R.id.txt_selvotec_stats).performClick()
        val stats = TestApp.follow(settings)
        val list = stats.findViewById<android.widget.ExpandableListView>(R.id.expandTopTrade)
        check(TestApp.idleUntil { (list.expandableListAdapter?.groupCount ?: 0) > 0 })
        // Laid out so group rows exist before their texts are read.
        layout(list)
        assertTrue(TestApp.texts(list).toString(), TestApp.texts(list).contains("Most Traded Posts"))
    }

    // ---------- helpers (this group only) ----------

    private fun user(email: String) = StubServer.store.users.values.first { it.email == email }

    /**
     * A post by owner, not creator, that is not deleted and has media: not a text post.
     */
    private fun post(email: String) = StubServer.store.posts.values.first { !it.deleted && it.ownerId == user(email).id && it.mediaId != null }

    /** Another user's open bid, held in their wallet as the server's placebid does. */
    private fun bid(item: Tradable, email: String, amount: Double) {
        // Only the store changes; no request goes through the app.
        val u = user(email)
        val f = fee(amount, item)
        // A missing ITD entry counts as 0.0; a 61.0 bid with a 1.5 fee adds 62.5 to the blocked
        // amount.
        u.walletBlocked["ITD"] = (u.walletBlocked["ITD"] ?: 0.0) + amount + f
        // Keyed by bidder, so a second call for the same user replaces that bid in the map.
        item.bids[u.id] = Bid(u.id, amount, f)
    }

    /** The trade tab (tab 1) of the main shell: its market cards, laid out. */
    private fun tradeTab(email: String): RecyclerView {
        // Signs in, then switches to the trade item of the bottom bar.
        val main = TestApp.signIn(email)
        main.findViewById<View>(R.id.action_item_trade).performClick()
        lateinit var rv: RecyclerView
        check(TestApp.idleUntil {
            // Captures the market list into rv while polling; check throws if it never appears
            // with items.
            main.findViewById<RecyclerView>(R.id.rvSocialMarket)?.also { rv = it }?.adapter?.itemCount ?: 0 > 0
        })
        // Laid out so its rows can be read and clicked.
        layout(rv)
        return rv
    }

    private fun openCard(rv: RecyclerView, text: String): Activity {
        // Clicks the view showing the text, then returns the activity it started.
        clickText(rv, text)
        return TestApp.follow(rv.context as Activity)
    }

    private fun tradeList(email: String, card: String, listId: Int): RecyclerView {
        val trade = openCard(tradeTab(email), card)
        val rv = trade.findViewById<RecyclerView>(listId)
        // check fails with "empty <card> list" if the list never fills.
        check(TestApp.idleUntil { (rv.adapter?.itemCount ?: 0) > 0 }) { "empty $card list" }
        layout(rv)
        return rv
    }

    /** The list row of one post or hashtag (by its trade id), read from the adapter's data. */
    private fun rowOf(rv: RecyclerView, id: String): Int {
        // Reflection calls the adapter's getPosts, so any adapter with that getter works here.
        val posts = rv.adapter!!.javaClass.getMethod("getPosts").invoke(rv.adapter) as List<*>
        // Each item's getPost_id is compared as a string; check fails with "no row <id>" if none
        // matches.
        return posts.indexOfFirst { it != null && it.javaClass.getMethod("getPost_id").invoke(it)?.toString() == id }.also { check(it >= 0) { "no row $id" } }
    }

    /** A hashtag bought at its slab price by [email] (server-side set-up). */
    private fun owned(email: String, name: String) = StubServer.store.keywordOrNew(name).also { StubServer.store.buyItem(user(email), it, "buynow") }

    /** Types a query in the hub's Search tab and submits it; waits for the trade card it loads (its buttons are wired
     *  then), or for the answer of a [refused] query. */
    private fun search(hub: Activity, q: String, refused: Boolean = false) {
        lateinit var sv: androidx.appcompat.widget.SearchView
        // Waits until the search view exists, keeping it in sv.
        check(TestApp.idleUntil { hub.findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView)?.also { sv = it } != null })
        // submit = true fires the query listener at once, as the keyboard's search key would.
        sv.setQuery(q, true)
        // A refused query loads no card, so the test only lets pending work finish.
        if (refused) TestApp.settle()
        else check(TestApp.idleUntil { hub.findViewById<TextView>(R.id.lblHashtagName).text.toString().equals("#$q", true) }) { "no card for #$q" }
    }

    /** Presses the positive button of a confirm dialog fragment shown under [tag]; gives the fee % its text states (0 if none). */
    private fun confirm(a: Activity, tag: String): Double {
        // Searches the manager and then the child managers of added fragments, depth first, for
        // the tag.
        fun find(fm: FragmentManager): Fragment? = fm.findFragmentByTag(tag) ?: fm.fragments.firstNotNullOfOrNull { if (it.isAdded) find(it.childFragmentManager) else null }
        var d: Fragment? = null
        // Waits until the dialog fragment exists and has a view, keeping it in d.
        check(TestApp.idleUntil { find((a as FragmentActivity).supportFragmentManager).also { d = it }?.view != null }) { "no dialog $tag" }
        // The conversion text is read before the click; an absent label gives an empty string.
        val text = d!!.requireView().findViewById<TextView>(R.id.lbl_conversion)?.text?.toString().orEmpty()
        d!!.requireView().findViewById<View>(R.id.txtPositive).performClick()
        // Takes the number before "% Fees": "2.5% Fees" gives 2.5, and no match gives 0.0.
        return Regex("([\\d.]+)% Fees").find(text)?.groupValues?.get(1)?.toDouble() ?: 0.0
    }

    /** A finger tap on a list row (the trade lists bind their row buttons on a tap). */
    private fun tap(rv: RecyclerView, position: Int): View {
        // Laid out so a view holder exists at the position.
        layout(rv)
        val row = rv.findViewHolderForAdapterPosition(position)!!.itemView
        // 5 pixels in from the row's left edge at its vertical middle: a row at top 200 with
        // height 100 is tapped at y 250.
        val x = row.left + 5f; val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        // Down and up go to the list at the same point, 50 ms apart, which reads as a tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The tapped row is returned so its now-bound buttons can be clicked.
        return row
    }
}
