/*
 * Robolectric tests that drive the exchange screens against an in-process stub server. Each test
 * writes its starting state straight into StubServer.store while holding the store's lock, then
 * signs in through TestApp and navigates by clicks. The route is the trade tab, then the exchange
 * landing, then the market pager or the transfer screen. Every check on the UI polls
 * TestApp.idleUntil until the screen shows a value computed from the same store. landing()
 * underlies market() and transferScreen(), and tradesTab() builds on market().
 */
package com.selvotec.android.jobs

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selvotec.android.Activity.Exchange.ExchangeActivity
import com.selvotec.android.Activity.ExchangeLandingActivity
import com.selvotec.android.Activity.Exchange.TradeHistoryDetailActivity
import com.selvotec.android.Activity.TradeITDActivity
import com.selvotec.android.Activity.TradeITDListActivity
import com.selvotec.android.Adapter.BuyOrdersExpandableAdapter
import com.selvotec.android.Adapter.ExchangeBuyerAdapter
import com.selvotec.android.Adapter.TradeHistoryAdapter2
import com.selvotec.android.Fragment.changepin.MpinFragment
import com.selvotec.android.Fragment.exchange.BuyersFragment
import com.selvotec.android.Fragment.exchange.ExchangeOrdersFragment
import com.selvotec.android.Fragment.exchange.ExchangeTradesFragment
import com.selvotec.android.Model.Exchange.Orders
import com.selvotec.android.R
import com.selvotec.android.TestApp
import com.selvotec.android.TestApp.layout
import com.selvotec.android.utils.formatNumberDefault
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.Order
import stubserver.StubServer
import stubserver.Transfer
import stubserver.openOrders
import stubserver.release
import stubserver.settle

/**
 * The Robolectric runner gives each test a fresh application and activities, while the store
 * outside it holds the data.
 */
@RunWith(RobolectricTestRunner::class)
class ExchangeJobsTest {

    @After
    fun settle() = TestApp.settle()

    // Sell orders sit above 0.05 USDC and buy orders below it, so the orders of one test never match another's.

    @Test
    fun f1_exchangeLanding() {
        // Funding happens before the app opens, so the landing's first balance fetch already sees
        // the 40 ITD.
        fund("ann@example.com", "ITD", 40.0)
        val landing = landing("ann@example.com")
        val ann = user("ann@example.com")
        // The screen loads asynchronously, so the test polls until the exchange balance text
        // equals the store's exAvailable value formatted the same way.
        assertTrue(TestApp.idleUntil { text(landing, R.id.txt_itd_exchange) == ann.exAvailable("ITD").formatNumberDefault() })
        // Once the exchange balance has loaded, the app-wallet balance is asserted directly
        // without waiting.
        assertEquals(ann.available("ITD").formatNumberDefault(), text(landing, R.id.txt_itd_selvotec))
        assertEquals("${StubServer.store.lastRate.formatNumberDefault()} ${landing.getString(R.string.dollar)}", text(landing, R.id.txt_last_traded_price))
        // Clicking the tip first checks that it does not open a screen that would change what the
        // credits click starts.
        landing.findViewById<View>(R.id.txt_transfer_fund_tip).performClick()
        landing.findViewById<View>(R.id.ll_usd_credits).performClick()
        val next = shadowOf(landing).nextStartedActivity
        assertEquals(TradeITDActivity::class.java.name, next.component!!.className)
        // getBooleanExtra defaults to true here, so the check fails both when "flag" is missing
        // and when it is true.
        assertFalse(next.getBooleanExtra("flag", true))
    }

    @Test
    fun f2_marketTabsWithPriceAndBalanceHeader() {
        // The helper adds 12.5 ITD to the exchange balance that the header is expected to show.
        fund("ben@example.com", "ITD", 12.5)
        // linearBuy opens the market on the Sellers page, which is pager index 1.
        val market = market("ben@example.com", R.id.linearBuy)
        val pager = market.findViewById<ViewPager>(R.id.viewpagerExchange)
        assertEquals(1, pager.currentItem)
        // Reads the titles of all five pages, 0 to 4, from the pager adapter in order.
        assertEquals(listOf("Buyers", "Sellers", "Trades", "Orders", "History"), (0..4).map { pager.adapter!!.getPageTitle(it).toString() })
        val header = frag<ExchangeOrdersFragment>(market).requireView()
        val ben = user("ben@example.com")
        // The header sits in the orders fragment's view, so the test waits for that fragment to
        // attach before reading it.
        assertTrue(TestApp.idleUntil { text(header, R.id.lblExchange1value) == ben.exAvailable("ITD").formatNumberDefault() })
        assertTrue(text(header, R.id.txtOrderPrice).startsWith("Price: "))
    }

    @Test
    fun f3_sellOrderBookByPrice() {
        // Two users' sell orders at 0.071 must collapse into one price group with order_count 2.
        order("ben@example.com", "sell", 0.071, 10.0)
        order("cara@example.com", "sell", 0.071, 5.0)
        // Adds 25 more distinct prices, 0.300 to 0.324, so the book spans more than one page of 10
        // prices.
        repeat(25) { order("ben@example.com", "sell", 0.3 + it / 1000.0, 1.0) }
        val market = market("dev@example.com", R.id.linearBuy)
        val list = frag<ExchangeOrdersFragment>(market).requireView().findViewById<ExpandableListView>(R.id.expandSellOrder)
        val adapter = list.expandableListAdapter as BuyOrdersExpandableAdapter
        var g = -1
        // The lambda assigns g on each poll, so g holds the group's index once it appears. Prices
        // are compared as the strings the adapter holds.
        assertTrue(TestApp.idleUntil { g = adapter.groups.indexOfFirst { it.price == "0.071" }; g >= 0 })
        assertEquals(2, adapter.groups[g].order_count)
        // A null convertView makes the adapter build a fresh row, and clicking it loads that
        // price's orders as children.
        adapter.getGroupView(g, false, null, list).performClick()
        assertTrue(TestApp.idleUntil { adapter.getChildrenCount(g) == 2 })
        // scrolling to the end loads every page (10 prices a page)
        val prices = StubServer.store.openOrders("ITD_USDC", "sell").map { it.price }.distinct().size
        // Each poll lays the list out again, so reaching its end can load the next page until
        // every price group is present.
        assertTrue(TestApp.idleUntil { layout(list); adapter.groups.size == prices })
    }

    @Test
    fun f4_buyFromSellOrders() {
        // Two sellers offer 4 and 6 ITD at 0.061, so buying the level costs 0.61 USDC.
        val o1 = order("ben@example.com", "sell", 0.061, 4.0)
        val o2 = order("cara@example.com", "sell", 0.061, 6.0)
        // Five USDC covers the 0.61 cost.
        fund("eli@example.com", "USDC", 5.0)
        val eli = user("eli@example.com")
        // Snapshots the exchange ITD before buying, as the baseline for the fee check.
        val itd = eli.exchange["ITD"]!!
        val market = market("eli@example.com", R.id.linearBuy)
        val list = frag<ExchangeOrdersFragment>(market).requireView().findViewById<ExpandableListView>(R.id.expandSellOrder)
        val adapter = list.expandableListAdapter as BuyOrdersExpandableAdapter
        var g = -1
        // check rather than assert, because a missing group means the precondition failed, not the
        // behaviour under test.
        check(TestApp.idleUntil { g = adapter.groups.indexOfFirst { it.price == "0.061" }; g >= 0 })
        // The buy button inside the group row acts on the whole 0.061 price level, which covers
        // both orders.
        adapter.getGroupView(g, false, null, list).findViewById<View>(R.id.txtOrderBuy).performClick()
        confirm(market, "buyDialog")
        assertTrue(TestApp.idleUntil { o1.status == "filled" && o2.status == "filled" })
        // Expects 10 ITD less a 0.2% fee, which is 9.98 ITD more than the baseline, within 1e-9.
        assertEquals(itd + 10.0 * (1 - 0.002), eli.exchange["ITD"]!!, 1e-9)
    }

    @Test
    fun f5_placeSellOrder() {
        fund("fay@example.com", "ITD", 20.0)
        val market = market("fay@example.com", R.id.linearBuy)
        // Opens the sell-order dialog from the orders fragment's place-order label.
        frag<ExchangeOrdersFragment>(market).requireView().findViewById<View>(R.id.lblPlaceOrder).performClick()
        val dialog = dialog(market, "SellOrder").requireView()
        // Only the price is filled in, so the first submit must be rejected.
        dialog.findViewById<EditText>(R.id.edtOrderAmt).setText("0.095")
        dialog.findViewById<View>(R.id.txtPositive).performClick()
        // The quantity field must carry the mandatory-field error, taken from resources rather
        // than hard-coded.
        assertEquals(market.getString(R.string.error_field_mandatory), dialog.findViewById<EditText>(R.id.edtOrderQty).error.toString())
        dialog.findViewById<EditText>(R.id.edtOrderQty).setText("3")
        dialog.findViewById<View>(R.id.txtPositive).performClick()
        val fay = user("fay@example.com")
        // The order must reach the store with the typed price and quantity and status "open".
        assertTrue(TestApp.idleUntil { StubServer.store.orders.any { it.userId == fay.id && it.side == "sell" && it.price == 0.095 && it.quantity == 3.0 && it.status == "open" } })
    }

    @Test
    fun f6_buyOrderBookAndPlaceBuyOrder() {
        // A resting buy at 0.041 sits below 0.05, per the price split above.
        order("ben@example.com", "buy", 0.041, 7.0)
        // Two USDC covers the later buy of 5 ITD at 0.042, which costs 0.21 USDC.
        fund("cara@example.com", "USDC", 2.0)
        val market = market("cara@example.com", R.id.btnGoMarket)
        // btnGoMarket opens the market on the Buyers page, index 0.
        assertEquals(0, market.findViewById<ViewPager>(R.id.viewpagerExchange).currentItem)
        val buyers = frag<BuyersFragment>(market).requireView()
        val adapter = buyers.findViewById<ExpandableListView>(R.id.expandSellOrder).expandableListAdapter as ExchangeBuyerAdapter
        assertTrue(TestApp.idleUntil { adapter.orderList.any { it.price == "0.041" } })
        buyers.findViewById<View>(R.id.lblPlaceOrder).performClick()
        val dialog = dialog(market, "BuyOrder").requireView()
        dialog.findViewById<EditText>(R.id.edtOrderAmt).setText("0.042")
        dialog.findViewById<EditText>(R.id.edtOrderQty).setText("5")
        dialog.findViewById<View>(R.id.txtPositive).performClick()
        val cara = user("cara@example.com")
        assertTrue(TestApp.idleUntil { StubServer.store.orders.any { it.userId == cara.id && it.side == "buy" && it.price == 0.042 && it.status == "open" } })
        // The new order must show up in the already-open buyers list, not only on the server.
        assertTrue(TestApp.idleUntil { adapter.orderList.any { it.price == "0.042" } })
    }

    @Test
    fun f7_sellIntoBuyOrders() {
        // Buy orders of 3 and 2 ITD at 0.031 give one level of 5 ITD, which ann's 10 ITD covers.
        val o1 = order("dev@example.com", "buy", 0.031, 3.0)
        val o2 = order("eli@example.com", "buy", 0.031, 2.0)
        fund("ann@example.com", "ITD", 10.0)
        val market = market("ann@example.com", R.id.btnGoMarket)
        val list = frag<BuyersFragment>(market).requireView().findViewById<ExpandableListView>(R.id.expandSellOrder)
        val adapter = list.expandableListAdapter as ExchangeBuyerAdapter
        var g = -1
        check(TestApp.idleUntil { g = adapter.orderList.indexOfFirst { it.price == "0.031" }; g >= 0 })
        // This adapter's getGroupView returns a nullable view, hence the !!. The sell button acts
        // on the whole level.
        adapter.getGroupView(g, false, null, list)!!.findViewById<View>(R.id.txtOrderSell).performClick()
        confirm(market, "sellDialog")
        // Both resting buy orders must end up "filled".
        assertTrue(TestApp.idleUntil { o1.status == "filled" && o2.status == "filled" })
    }

    @Test
    fun f8_marketTrades() {
        // ben is the buyer, so his trade row is expected to read "BUY".
        trade("ben@example.com", "cara@example.com", 0.055, 2.0)
        val ben = user("ben@example.com")
        val rv = tradesTab("ben@example.com", 2, "MARKET_TRADE")
        // Counts fills in which ben is on either side, matching the order or being matched.
        val fills = StubServer.store.fills.count { it.order.userId == ben.id || it.matched.userId == ben.id }
        // The first page holds at most 10 rows, so the expected count is capped at 10.
        assertTrue(TestApp.idleUntil { rv.adapter!!.itemCount == minOf(fills, 10) })
        val i = rowOf(rv) { it.price == "0.055" }
        assertEquals("BUY", rowText(rv, i, R.id.tvExchangeType))
        // The price is shown with four decimals, so 0.055 appears as "0.0550".
        assertEquals("0.0550", rowText(rv, i, R.id.tvPrice))
    }

    @Test
    fun f9_myOpenOrders() {
        val o = order("cara@example.com", "sell", 0.088, 1.5)
        val cara = user("cara@example.com")
        val rv = tradesTab("cara@example.com", 3, "ORDERS")
        // Open orders include partly filled ones, so "partial" is counted alongside "open".
        val open = StubServer.store.orders.count { it.userId == cara.id && (it.status == "open" || it.status == "partial") }
        assertTrue(TestApp.idleUntil { rv.adapter!!.itemCount == minOf(open, 10) })
        val i = rowOf(rv) { it.id == o.id }
        // The quantity 1.5 is shown with four decimals as "1.5000".
        assertEquals("1.5000", rowText(rv, i, R.id.tvQuantity))
        // Only orders that can still be cancelled are expected to show the cancel button.
        assertEquals(View.VISIBLE, row(rv, i).findViewById<View>(R.id.tvCancle).visibility)
    }

    @Test
    fun f10_cancelAnOpenOrder() {
        val o = order("dev@example.com", "sell", 0.089, 2.0)
        val dev = user("dev@example.com")
        val rv = tradesTab("dev@example.com", 3, "ORDERS")
        row(rv, rowOf(rv) { it.id == o.id }).findViewById<View>(R.id.tvCancle).performClick()
        // The cancel dialog belongs to the activity that hosts the list, which is reached through
        // the RecyclerView's context.
        confirm(rv.context as Activity, "CANCEL ORDER")
        assertTrue(TestApp.idleUntil { o.status == "cancelled" })
        // Checks that dev's blocked ITD now equals the remaining amount of his still-open sell
        // orders, so the cancelled order's 2 ITD is no longer held.
        assertEquals(0.0, dev.exchangeBlocked["ITD"]!! - StubServer.store.openOrders("ITD_USDC", "sell").filter { it.userId == dev.id }.sumOf { it.remaining }, 1e-9)
        val open = StubServer.store.orders.count { it.userId == dev.id && (it.status == "open" || it.status == "partial") }
        // The list must refresh to the smaller open-order count.
        assertTrue(TestApp.idleUntil { rv.adapter!!.itemCount == minOf(open, 10) })
    }

    @Test
    fun f11_myTradeHistory() {
        // eli buys 4 ITD at 0.052 from fay, and the returned buy order is the row looked up below.
        val o = trade("eli@example.com", "fay@example.com", 0.052, 4.0)
        val eli = user("eli@example.com")
        val rv = tradesTab("eli@example.com", 4, "HISTORY")
        // History holds finished orders, either filled or cancelled.
        val done = StubServer.store.orders.count { it.userId == eli.id && (it.status == "filled" || it.status == "cancelled") }
        assertTrue(TestApp.idleUntil { rv.adapter!!.itemCount == minOf(done, 10) })
        val i = rowOf(rv) { it.id == o.id }
        assertEquals("BUY", rowText(rv, i, R.id.tvExchangeType))
        assertEquals("4.0000", rowText(rv, i, R.id.tvQuantity))
    }

    @Test
    fun f12_tradeDetail() {
        // fay buys 10 ITD at 0.054 from ben, which sets up the detail's gross and net values.
        val bought = trade("fay@example.com", "ben@example.com", 0.054, 10.0)
        val cancelled = order("fay@example.com", "sell", 0.093, 1.0)
        // Releases the order's held funds and marks it cancelled under the store lock, giving a
        // cancelled sell without going through the UI.
        synchronized(StubServer.store) { StubServer.store.release(cancelled); cancelled.status = "cancelled" }
        val rv = tradesTab("fay@example.com", 4, "HISTORY")
        // Clicks the order's row and returns the detail activity it opens.
        fun detail(o: Order): Activity {
            row(rv, rowOf(rv) { it.id == o.id }).findViewById<View>(R.id.cl_trades_history).performClick()
            return TestApp.follow(rv.context as Activity, TradeHistoryDetailActivity::class.java)
        }
        val buy = detail(bought)
        assertEquals("BUY", text(buy, R.id.txtType))
        // Gross is price times quantity, 0.054 × 10 = 0.54 USDC, shown as "0.5400".
        assertEquals("0.5400 ${buy.getString(R.string.usdc)}", text(buy, R.id.txtGrossFees))
        // Net is the quantity less the 0.2% fee, 10 × 0.998 = 9.98 ITD, shown as "9.9800".
        assertEquals("9.9800 ${buy.getString(R.string.itd)}", text(buy, R.id.txtNetPrice))
        // A cancelled sell order's detail reads "SOLD - CANCELLED".
        assertEquals("SOLD - CANCELLED", text(detail(cancelled), R.id.txtType))
    }

    @Test
    fun f13_transferScreen() {
        // USDC is funded so the exchange balance checked after the currency switch has something
        // to show.
        fund("ann@example.com", "USDC", 3.0)
        val screen = transferScreen("ann@example.com")
        val ann = user("ann@example.com")
        // The second balance is the exchange wallet and the first is the app wallet, both
        // formatted with two to four decimals.
        assertTrue(TestApp.idleUntil { text(screen, R.id.lbl_second_bal) == formatNumberTwoToFourDecimals(ann.exAvailable("ITD")) })
        assertEquals(formatNumberTwoToFourDecimals(ann.available("ITD")), text(screen, R.id.lbl_first_bal))
        assertEquals("Transfer ITD", text(screen, R.id.btn_transfer))
        // Choosing USDC must relabel the button and load the exchange USDC balance.
        screen.findViewById<View>(R.id.rb_usdc).performClick()
        assertEquals("Transfer USDC", text(screen, R.id.btn_transfer))
        assertEquals(formatNumberTwoToFourDecimals(ann.exAvailable("USDC")), text(screen, R.id.lbl_second_bal))
        // The switch swaps the sides, which puts the exchange wallet first.
        screen.findViewById<View>(R.id.img_switch).performClick()
        assertEquals("Exchange Wallet", text(screen, R.id.lbl_first_wallet))
        assertEquals(formatNumberTwoToFourDecimals(ann.exAvailable("USDC")), text(screen, R.id.lbl_first_bal))
    }

    @Test
    fun e2_f14_transferToExchangeAfterPinDialog() {
        // ben is not funded, because the test reads his balances after the screen has loaded.
        val screen = transferScreen("ben@example.com")
        val ben = user("ben@example.com")
        // Waits for the balances to load, so the empty-quantity click below is not handled before
        // the screen is ready.
        check(TestApp.idleUntil { text(screen, R.id.lbl_first_bal).isNotEmpty() })
        screen.findViewById<View>(R.id.btn_transfer).performClick()
        // Searches every text under the window's decor view, since the message's host view is not
        // fixed here.
        assertTrue(TestApp.idleUntil { TestApp.texts(screen.window.decorView).contains("Please enter quantity") })
        // Snapshots both balances as the baselines for the later arithmetic.
        val (wallet, exchange) = ben.available("ITD") to ben.exchange["ITD"]!!
        screen.findViewById<EditText>(R.id.txt_quantity).setText("5")
        screen.findViewById<View>(R.id.btn_transfer).performClick()
        lateinit var pin: MpinFragment
        // The PIN fragment is added after a valid quantity, and the test waits until its view
        // exists.
        check(TestApp.idleUntil { (screen as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MpinFragment>().firstOrNull()?.also { pin = it }?.view != null })
        typePin(pin, "000000")
        val error = pin.requireView().findViewById<TextView>(R.id.txt_tpin_error)
        // The error view is shown asynchronously after the wrong PIN, so the test polls for it.
        assertTrue(TestApp.idleUntil { error.visibility == View.VISIBLE })
        assertEquals("Incorrect PIN", error.text.toString())
        // A rejected PIN must leave the exchange balance untouched.
        assertEquals(exchange, ben.exchange["ITD"]!!, 1e-9)
        // The test expects this PIN to be accepted and the 5 ITD to move.
        typePin(pin, "123456")
        // The exchange balance must rise by exactly 5 and the wallet balance fall by 5.
        assertTrue(TestApp.idleUntil { Math.abs(ben.exchange["ITD"]!! - exchange - 5.0) < 1e-9 })
        assertEquals(wallet - 5.0, ben.available("ITD"), 1e-9)
        assertTrue(TestApp.idleUntil { text(screen, R.id.lbl_second_bal) == formatNumberTwoToFourDecimals(ben.exAvailable("ITD")) })
    }

    @Test
    fun f15_transferHistory() {
        val cara = user("cara@example.com")
        synchronized(StubServer.store) {
            // Adds two deposits of 3.0 and 4.0 ITD to cara's transfer history, each with a fresh
            // id from the store.
            repeat(2) { StubServer.store.transfers += Transfer(StubServer.store.nextInt(), cara.id, 3.0 + it, "ITD", "deposit", "wallet", 0.0, "App wallet to exchange") }
        }
        val screen = transferScreen("cara@example.com")
        // The "see all" link becomes visible only once the history has loaded.
        check(TestApp.idleUntil { screen.findViewById<View>(R.id.txt_see_all).visibility == View.VISIBLE })
        screen.findViewById<View>(R.id.txt_see_all).performClick()
        val list = TestApp.follow(screen, TradeITDListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rv_transaction_history)
        val count = StubServer.store.transfers.count { it.userId == cara.id && it.currency == "ITD" }
        // The history list's first page is capped at 10 rows.
        assertTrue(TestApp.idleUntil { rv.adapter?.itemCount == minOf(count, 10) })
        // Lays the list out so the view holder at position 0 exists.
        layout(rv)
        // The first row's source-currency column shows the app's name.
        assertEquals(list.getString(R.string.app_name), text(rv.findViewHolderForAdapterPosition(0)!!.itemView, R.id.txt_first_cur))
    }

    // ---------- helpers (this group only) ----------

    /** A seeded user (the stub server is started first, as the tests set up its state before the app runs). */
    private fun user(email: String) = TestApp.baseUrl.let { StubServer.store.users.values.first { it.email == email } }

    /**
     * Reads a text view's text from an activity. The overload below does the same from any view.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Adds [amount] to the user's exchange wallet (server-side set-up). */
    private fun fund(email: String, cur: String, amount: Double) = synchronized(StubServer.store) {
        // The !! requires the user to already have an entry for that currency.
        user(email).exchange[cur] = user(email).exchange[cur]!! + amount
    }

    /** An open order resting in the book, its funds held as the server's placeorder does (server-side set-up). */
    private fun order(email: String, side: String, price: Double, qty: Double): Order = synchronized(StubServer.store) {
        // Every helper order trades ITD against USDC, so the held currency depends only on the
        // side.
        val u = user(email)
        val cur = if (side == "buy") "USDC" else "ITD"
        // A buy holds price × qty USDC, so 0.041 × 7 holds 0.287. A sell holds qty ITD.
        val held = if (side == "buy") price * qty else qty
        u.exchange[cur] = u.exchange[cur]!! + held
        // The same amount is added to both the balance and the blocked balance, so the seller
        // needs no prior funding.
        u.exchangeBlocked[cur] = u.exchangeBlocked[cur]!! + held
        Order(StubServer.store.nextInt(), u.id, "ITD_USDC", side, price, qty).also { StubServer.store.orders += it }
    }

    /** A settled trade: [buyer]'s buy order filled by [seller]'s sell order; returns the buy order. */
    private fun trade(buyer: String, seller: String, price: Double, qty: Double): Order {
        // The sell is placed first, then the buy, and settle fills them against each other for the
        // full quantity.
        val sell = order(seller, "sell", price, qty)
        val buy = order(buyer, "buy", price, qty)
        synchronized(StubServer.store) { StubServer.store.settle(buy, sell, qty) }
        return buy
    }

    /** Signs in, opens the trade tab and its "Go to exchange" card: the exchange landing. */
    private fun landing(email: String): Activity {
        // Signs in and opens the main activity.
        val main = TestApp.signIn(email)
        main.findViewById<View>(R.id.action_item_trade).performClick()
        lateinit var rv: RecyclerView
        // Elvis binds tighter than the comparison, so a missing adapter counts as 0 items and the
        // loop keeps polling.
        check(TestApp.idleUntil { main.findViewById<RecyclerView>(R.id.rvSocialMarket)?.also { rv = it }?.adapter?.itemCount ?: 0 > 0 })
        // Lays out the list so its cards have child views to search.
        layout(rv)
        // Depth-first search for the first TextView reading exactly "Go to exchange".
        fun find(v: View): View? = when {
            v is TextView && v.text?.toString() == "Go to exchange" -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        (find(rv) ?: error("no exchange card in ${TestApp.texts(rv)}")).performClick()
        // Follows the activity the click started and returns it.
        return TestApp.follow(main, ExchangeLandingActivity::class.java)
    }

    /** The exchange market opened from the landing by [button] (linearBuy: Sellers tab, btnGoMarket: Buyers tab). */
    private fun market(email: String, button: Int): Activity {
        val landing = landing(email)
        // The button decides which market page opens, as described above.
        landing.findViewById<View>(button).performClick()
        return TestApp.follow(landing, ExchangeActivity::class.java)
    }

    /** The list of the trades tab at [tab] (Trades 2, Orders 3, History 4), selected as a user taps it. */
    private fun tradesTab(email: String, tab: Int, flag: String): RecyclerView {
        // Every trades tab is reached through the Sellers entry, then selected on the tab layout.
        val market = market(email, R.id.linearBuy)
        market.findViewById<TabLayout>(R.id.tabsExchangeTrade).getTabAt(tab)!!.select()
        lateinit var f: ExchangeTradesFragment
        // Several ExchangeTradesFragment instances can coexist, so the boolean argument named by
        // flag picks the one for this tab. Each instance must have arguments.
        check(TestApp.idleUntil {
            (market as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<ExchangeTradesFragment>()
                .firstOrNull { it.arguments!!.getBoolean(flag) && it.view != null }?.also { f = it } != null
        })
        return f.requireView().findViewById(R.id.rv_exchange_trade_history)
    }

    private fun transferScreen(email: String): Activity {
        // Robolectric's spinner calls onItemSelected on every setSelection, even to the position it has, which a
        // device never does (the screen's own listener sets the position it was given): use the real Spinner.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        val landing = landing(email)
        // The ITD credits card opens the transfer screen.
        landing.findViewById<View>(R.id.ll_itd_credits).performClick()
        return TestApp.follow(landing, TradeITDActivity::class.java)
    }

    /**
     * Finds the PIN boxes by resource name, edtMpin1 onward. Digit i goes into box i + 1, so
     * "123456" fills six boxes.
     */
    private fun typePin(pin: MpinFragment, digits: String) = digits.forEachIndexed { i, c ->
        pin.requireView().findViewById<EditText>(pin.resources.getIdentifier("edtMpin${i + 1}", "id", pin.requireContext().packageName)).setText(c.toString())
    }

    /**
     * reified lets filterIsInstance check the class at run time. The first matching fragment with
     * a view is returned.
     */
    private inline fun <reified T : Fragment> frag(a: Activity): T {
        lateinit var f: T
        check(TestApp.idleUntil { (a as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()?.also { f = it }?.view != null })
        return f
    }

    private fun dialog(a: Activity, tag: String): Fragment {
        var d: Fragment? = null
        // The lambda assigns d on each poll, and failure reports the missing tag.
        check(TestApp.idleUntil { (a as FragmentActivity).supportFragmentManager.findFragmentByTag(tag).also { d = it }?.view != null }) { "no dialog $tag" }
        return d!!
    }

    /**
     * Every confirmation dialog here is accepted through its txtPositive view.
     */
    private fun confirm(a: Activity, tag: String) = dialog(a, tag).requireView().findViewById<View>(R.id.txtPositive).performClick()

    private fun row(rv: RecyclerView, i: Int): View {
        // Lays the list out first, so the holder at position i exists. The !! fails if the row is
        // not laid out.
        layout(rv)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The position of the first row whose order matches [pick], once it has loaded. */
    private fun rowOf(rv: RecyclerView, pick: (Orders) -> Boolean): Int {
        var i = -1
        // A null list counts as empty, so the test keeps waiting rather than failing until the
        // matching row loads.
        check(TestApp.idleUntil { i = (rv.adapter as TradeHistoryAdapter2).currentList.orEmpty().indexOfFirst(pick); i >= 0 }) { "no such row" }
        return i
    }

    private fun rowText(rv: RecyclerView, i: Int, id: Int) = row(rv, i).findViewById<TextView>(id).text.toString()
}
