// Stand-in for the app's backend (for tests and local runs): trade routes — bids (ITD held while
// open), asks, accepting a bid and buy-now moving ITD between wallets with the trade fees
// (5% from the buyer on top, 5% off the seller's share, as getsetting reports; 1% each on hashtags,
// as the app's hashtag dialogs state), hashtag purchase at
// the price slab, bid lists, trade history, stats, analytics and the marketplace figures.
package stubserver

import com.google.gson.JsonObject

const val tradeFeePercent = 5.0
const val hashtagFeePercent = 1.0

/** Hashtag price slabs: (first, last) count of hashtags sold and the price in ITD. */
val hashtagSlabs = listOf(Triple(1, 10, 20.0), Triple(11, 50, 40.0), Triple(51, 200, 80.0), Triple(201, 1000, 160.0), Triple(1001, 100000, 320.0))

fun Store.hashtagsSold() = keywords.values.count { it.ownerId != null }
fun Store.currentSlab() = hashtagSlabs.first { hashtagsSold() + 1 <= it.second }

fun fee(amount: Double, item: Tradable) = round8(amount * (if (item is Keyword) hashtagFeePercent else tradeFeePercent) / 100)

fun Store.releaseBid(item: Tradable, userId: String) {
    val b = item.bids.remove(userId) ?: return
    user(userId)?.let { it.walletBlocked["ITD"] = round8((it.walletBlocked["ITD"] ?: 0.0) - b.amount - b.fee) }
}

/** Passes an item to a buyer: at the ask (or the slab price for an unowned hashtag), or at an accepted bid. */
fun Store.buyItem(buyer: User, item: Tradable, via: String, bidPrice: Double? = null): TradeRecord {
    val seller = user(item.ownerId)
    if (seller?.id == buyer.id) fail(400, "You already own this")
    if (item is Post && item.tradable != 1) fail(400, "Trading is turned off for this post")
    val price = bidPrice ?: if (seller == null) currentSlab().third else item.askPrice
    if (price <= 0) fail(400, "This is not for sale yet")
    releaseBid(item, buyer.id)
    val sFee = fee(price, item)
    val rFee = if (seller == null) 0.0 else fee(price, item)
    val name = if (item is Keyword) "#${item.name}" else "a post"
    pay(buyer, seller, price, sFee, rFee, "ITD", "bid", "Bought $name", item.tradeId)
    item.bids.keys.toList().forEach { releaseBid(item, it) }
    item.owners += Ownership(buyer.id, seller?.id ?: "", price, sFee, via)
    item.ownerId = buyer.id
    item.askPrice = buyer.autoAskPrice
    if (seller != null) { item.lifetimeEarning = round8(item.lifetimeEarning + price - rFee); item.lastPayout = round8(price - rFee) }
    val rec = TradeRecord(item, seller?.id, buyer.id, price, sFee, rFee, via)
    trades += rec
    log(buyer, "You bought $name for $price ITD", "trade", item.tradeId)
    if (seller != null) {
        log(seller, "You sold $name to @${buyer.handle} for $price ITD", "trade", item.tradeId)
        notify(seller.id, "@${buyer.handle} bought $name for $price ITD", if (item is Post) "post" else "ITD", item.tradeId)
    }
    return rec
}

fun Store.itemImage(item: Tradable): String = when (item) {
    is Post -> mediaUrl(item.mediaId)
    is Keyword -> mediaUrl((posts[item.pinPostId] ?: posts.values.lastOrNull { p -> !p.deleted && p.mediaId != null && p.hashtags.any { it.equals(item.name, true) } })?.mediaId)
    else -> ""
}

/** The post_hash_tags form: names without "#", comma-separated (the app adds the "#"). */
fun itemTags(item: Tradable) = when (item) { is Post -> item.hashtags.joinToString(","); is Keyword -> item.name; else -> "" }

fun Store.items(tab: String): List<Tradable> =
    if (tab.equals("hashtag", true)) keywords.values.toList() else posts.values.filter { !it.deleted }

fun Store.tradeSummary(u: User, tab: String): JsonObject {
    val items = items(tab)
    val sent = items.mapNotNull { it.bids[u.id] }
    val received = items.filter { it.ownerId == u.id }.flatMap { it.bids.values }
    val mine = trades.filter { (it.item is Keyword) == tab.equals("hashtag", true) }
    val sold = mine.filter { it.sellerId == u.id }
    val bought = mine.filter { it.buyerId == u.id }
    return obj(
        "bid_sent_count" to sent.size, "bid_sent_total" to sent.sumOf { it.amount },
        "bid_received_count" to received.size, "bid_received_total" to received.sumOf { it.amount },
        "traded_count" to (sold.size + bought.size).toString(), "traded_total" to (sold + bought).sumOf { it.price },
        "sold_traded_count" to sold.size, "sold_traded_total" to sold.sumOf { it.price },
        "purchased_traded_count" to bought.size, "purchased_traded_total" to bought.sumOf { it.price }
    )
}

fun periodSeconds(p: String): Long = when (p.lowercase()) {
    "0", "d", "day", "daily" -> 86400L; "1", "w", "week", "weekly" -> 7 * 86400L; "2", "m", "month", "monthly" -> 30 * 86400L
    "3", "y", "year", "yearly" -> 365 * 86400L; else -> Long.MAX_VALUE
}

val tradeStatTitles = listOf("Top Traders", "Most Traded Posts", "Highest Sold Posts")
val keywordStatTitles = listOf("Most Followed Hashtags", "Most Used Hashtags", "Top Earning Hashtags")

fun Store.tradeStats(title: String, period: String): List<JsonObject> {
    val since = nowSec() - periodSeconds(period).coerceAtMost(nowSec())
    val recent = trades.filter { it.at >= since }
    return when (title) {
        "Top Traders" -> recent.flatMap { listOfNotNull(it.buyerId, it.sellerId) }.groupingBy { it }.eachCount().entries
            .sortedByDescending { it.value }.mapNotNull { (id, n) -> user(id)?.let { u ->
                obj("user_id" to u.id, "user_name" to u.handle, "post_image" to u.image, "alt_desc" to u.name, "count" to n,
                    "amount" to recent.filter { it.buyerId == id || it.sellerId == id }.sumOf { it.price }, "url" to "",
                    "user" to listOf(obj("count" to n, "date" to dateText(nowSec(), "yyyy-MM-dd")))) } }
        "Most Traded Posts", "Highest Sold Posts" -> recent.filter { it.item is Post }.groupBy { it.item }.entries
            .sortedByDescending { e -> if (title == "Most Traded Posts") e.value.size.toDouble() else e.value.maxOf { it.price } }
            .map { (item, ts) -> obj("post_id" to item.tradeId, "user_id" to (item.ownerId ?: ""), "post_image" to itemImage(item),
                "alt_desc" to itemTags(item), "count" to ts.size, "amount" to ts.maxOf { it.price }, "value" to ts.sumOf { it.price },
                "url" to "", "user_name" to (user(item.ownerId)?.handle ?: ""), "post" to listOf(obj("count" to ts.size, "label" to "trades"))) }
        else -> keywords.values.map { k ->
            val n = when (title) {
                "Most Followed Hashtags" -> k.followers.size.toDouble()
                "Most Used Hashtags" -> posts.values.count { p -> !p.deleted && p.hashtags.any { it.equals(k.name, true) } }.toDouble()
                else -> k.lifetimeEarning
            }
            k to n
        }.sortedByDescending { it.second }.map { (k, n) ->
            obj("post_id" to k.tradeId, "user_id" to (k.ownerId ?: ""), "post_image" to itemImage(k), "alt_desc" to "#${k.name}",
                "count" to n.toInt(), "amount" to n, "value" to n, "url" to "", "user_name" to (user(k.ownerId)?.handle ?: ""), "keyword" to "#${k.name}")
        }
    }
}

fun ranked(list: List<JsonObject>, limit: Int, page: Int): List<JsonObject> {
    val size = limit.coerceAtLeast(1)
    val start = (page.coerceAtLeast(1) - 1) * size
    return list.page(page, size).mapIndexed { i, o -> o.also { it.addProperty("rank", start + i + 1) } }
}

fun tradeRoutes(r: Router, s: Store) {
    r.get("v1.1/trade/getsetting") { ok(obj("trade_fees_receiver" to tradeFeePercent, "trade_fees_sender" to tradeFeePercent, "hashtag_fees_receiver" to hashtagFeePercent, "hashtag_fees_sender" to hashtagFeePercent)) }
    r.post("v1.1/trade/placebid") { c ->
        val me = c.me
        val item = s.tradable(c.need("post_id")) ?: fail(404, "Not found")
        val amount = c.num("bid_amount")
        if (amount == 0.0) {
            if (item.bids[me.id] == null) fail(404, "You have no bid here")
            s.releaseBid(item, me.id)
            return@post ok(placeBidJson(s, item, me, 0.0), "Your bid was removed", 201)
        }
        if (amount < 0) fail(400, "The bid must be more than 0")
        if (item.ownerId == null) fail(400, "This hashtag has no owner yet; buy it now instead")
        if (item.ownerId == me.id) fail(400, "You cannot bid on what you own")
        if (item is Post && item.tradable != 1) fail(400, "Trading is turned off for this post")
        val highest = item.bids.filterKeys { it != me.id }.values.maxOfOrNull { it.amount } ?: 0.0
        if (amount <= highest) fail(400, "Your bid must be higher than $highest ITD")
        s.releaseBid(item, me.id)
        val f = fee(amount, item)
        if (me.available("ITD") < amount + f) fail(400, "Insufficient ITD balance: this bid needs ${amount + f} ITD with fees")
        me.walletBlocked["ITD"] = round8((me.walletBlocked["ITD"] ?: 0.0) + amount + f)
        item.bids[me.id] = Bid(me.id, amount, f)
        s.doVerb(me, "place_bid")
        s.log(me, "You bid $amount ITD on ${if (item is Keyword) "#${item.name}" else "a post"}", "trade", item.tradeId)
        s.notify(item.ownerId!!, "@${me.handle} bid $amount ITD", if (item is Post) "post" else "ITD", item.tradeId)
        ok(placeBidJson(s, item, me, amount), "Your bid was placed", 201)
    }
    r.post("v1.1/trade/updateaskprice") { c ->
        val item = s.tradable(c.need("post_id")) ?: fail(404, "Not found")
        if (item.ownerId != c.me.id) fail(400, "Only the owner can set the ask price")
        val ask = c.num("ask_price")
        if (ask < 0) fail(400, "The ask price cannot be negative")
        item.askPrice = ask
        item.askEditAttempts++
        s.doVerb(c.me, "set_ask")
        ok(obj("ask_price" to ask.toString(), "highest_bid" to (item.highestBid()?.amount ?: 0.0).toString()), "Ask price updated", 201)
    }
    r.post("v1.1/trade/buynow") { c ->
        val item = s.tradable(c.need("post_id")) ?: fail(404, "Not found")
        s.buyItem(c.me, item, "buynow")
        ok(itemJson(s, item, c.me), "Bought successfully")
    }
    r.post("v1.1/trade/acceptbid") { c ->
        val item = s.tradable(c.need("post_id")) ?: fail(404, "Not found")
        if (item.ownerId != c.me.id) fail(400, "Only the owner can accept a bid")
        val buyer = s.find(c.need("buyer_id")) ?: fail(404, "Bidder not found")
        val bid = item.bids[buyer.id] ?: fail(404, "This bid is no longer open")
        s.buyItem(buyer, item, "bid", bid.amount)
        ok(itemJson(s, item, c.me), "Bid accepted")
    }
    r.get("v1.1/trade/editaskprice/{post_id}") { c ->
        val item = s.tradable(c.p("post_id")) ?: fail(404, "Not found")
        val hb = item.highestBid()
        ok(obj("post_id" to item.tradeId, "ask_price" to item.askPrice, "post_image" to s.itemImage(item), "highest_bid" to (hb?.amount ?: 0.0).toString(),
            "post_hash_tags" to itemTags(item), "bid_received" to (hb?.amount ?: 0.0), "buyer_id" to (hb?.userId ?: "")))
    }
    r.get("v1.1/trade/editbid/{post_id}") { c ->
        val item = s.tradable(c.p("post_id")) ?: fail(404, "Not found")
        ok(bidSentJson(s, item, c.me))
    }
    r.get("v1.1/trade/bidreceivedonpost/{post_id}") { c ->
        val item = s.tradable(c.p("post_id")) ?: fail(404, "Not found")
        ok(item.bids.values.sortedByDescending { it.amount }.mapNotNull { b -> s.user(b.userId)?.let { u ->
            obj("id" to b.at.toInt(), "bid_amount" to b.amount, "account_id" to u.id, "account_handle" to u.handle, "account_name" to u.name, "account_image" to u.image)
        } })
    }
    fun sortBids(list: List<Pair<Tradable, Bid>>, sort: Int) = when (sort) {
        1 -> list.sortedByDescending { it.second.amount }; 2 -> list.sortedBy { it.second.amount }; else -> list.sortedByDescending { it.second.at }
    }
    r.get("v1.1/trade/bidsent/{filterby}/{offset}/{type}") { c ->
        val me = c.me
        val list = sortBids(s.items(c.p("type")).mapNotNull { i -> i.bids[me.id]?.let { i to it } }, c.pInt("filterby").takeIf { c.p("filterby").isNotEmpty() } ?: 0)
        ok(obj("posts" to list.page(c.pInt("offset")).map { bidSentJson(s, it.first, me) }))
    }
    r.get("v1.1/trade/bidreceived/{filterby}/{offset}/{type}") { c ->
        val me = c.me
        val list = sortBids(s.items(c.p("type")).filter { it.ownerId == me.id }.mapNotNull { i -> i.highestBid()?.let { i to it } }, c.p("filterby").toIntOrNull() ?: 0)
        ok(obj("posts" to list.page(c.pInt("offset")).map { (i, hb) ->
            obj("post_id" to i.tradeId, "ask_price" to i.askPrice, "post_image" to s.itemImage(i), "highest_bid" to hb.amount.toString(),
                "post_hash_tags" to itemTags(i), "bid_received" to hb.amount, "buyer_id" to hb.userId)
        }, "summary" to s.tradeSummary(me, c.p("type"))))
    }
    r.get("v1.1/trade/trade_count/{type}") { c -> ok(s.tradeSummary(c.me, c.p("type"))) }
    r.get("v1.1/trade/history/{filterType}/{filterSort}/{offset}/{type}") { c ->
        val me = c.me
        // the history's period spinner: 0 weekly, 1 yearly, 2 all
        val since = nowSec() - periodSeconds(when (c.p("filterSort")) { "0" -> "week"; "1" -> "year"; else -> "all" }).coerceAtMost(nowSec())
        val hashtags = c.p("type").equals("hashtag", true)
        val list = s.trades.filter { (it.item is Keyword) == hashtags && it.at >= since }
            .filter { when (c.p("filterType")) { "1" -> it.buyerId == me.id; "2" -> it.sellerId == me.id; else -> it.buyerId == me.id || it.sellerId == me.id } }
            .reversed()
        ok(obj("posts" to list.page(c.pInt("offset")).map { t ->
            val other = s.user(if (t.buyerId == me.id) t.sellerId else t.buyerId)
            obj("post_id" to t.item.tradeId, "post_image" to s.itemImage(t.item), "buy_price" to t.price.toString(), "created_at" to t.at.toString(),
                "post_hash_tags" to itemTags(t.item), "type" to if (t.buyerId == me.id) "purchased" else "sold",
                "account_handle" to (other?.handle ?: "selvotec"), "handle_path" to (other?.image ?: ""), "post_path" to s.itemImage(t.item),
                "user_name" to (other?.name ?: "Selvotec"))
        }, "limit" to PAGE_SIZE, "offset" to c.p("offset")))
    }

    // ---- stats and hashtags ----
    r.get("v1.1/trade/summary") { ok(tradeStatTitles.map { t -> obj("title" to t, "count" to s.tradeStats(t, "all").size) }) }
    r.get("v1/keyword/summary") { ok(keywordStatTitles.map { t -> obj("title" to t, "count" to s.tradeStats(t, "all").size) }) }
    r.get("v1.1/trade/{type}/{sort}") { c -> ok(ranked(s.tradeStats(c.p("type"), c.p("sort")), 10, 1)) }
    r.get("v1.1/trade/{type}/{sort}/{limit}/{offset}/{rank}") { c -> ok(ranked(s.tradeStats(c.p("type"), c.p("sort")), c.pInt("limit"), c.pInt("offset"))) }
    r.get("v1/keyword/stats/{type}") { c -> ok(ranked(s.tradeStats(c.p("type"), "all"), 10, 1)) }
    r.get("v1/keyword/stats/{type}/{limit}/{offset}/{rank}") { c -> ok(ranked(s.tradeStats(c.p("type"), "all"), c.pInt("limit"), c.pInt("offset"))) }
    r.get("v1/keyword/buyhashtag/{search}") { c ->
        val name = c.p("search").trim().removePrefix("#")
        if (!Regex("\\w{2,40}").matches(name)) fail(400, "A hashtag has 2 to 40 letters or digits")
        ok(s.keywordJson(s.keywordOrNew(name), c.me))
    }
    r.get("v1/keyword/viewanalytics") {
        val slab = s.currentSlab()
        ok(obj(
            "current_slab" to obj("start_limit" to slab.first, "end_limit" to slab.second), "current_slab_price" to slab.third,
            "hashtag_owners" to s.keywords.values.mapNotNull { it.ownerId }.distinct().size,
            "hashtag_slabs" to hashtagSlabs.map { obj("current_slab" to if (it == slab) 1 else 0, "start_limit" to it.first, "end_limit" to it.second, "price" to it.third) },
            "hashtag_sold" to s.hashtagsSold(), "hashtag_trade" to s.trades.count { it.item is Keyword }
        ))
    }
    r.get("v1/keyword/analytics/{keyword}") { c ->
        val k = s.keyword(c.p("keyword")) ?: fail(404, "Hashtag not found")
        ok(obj("keyword" to s.keywordJson(k, c.me).also { o -> if (k.ownerId == null) o.addProperty("post_data_ask_price", s.currentSlab().third) }))
    }
    r.get("v1.1/trade/keywordlist/{type}/{filterby}/{offset}/{search}") { c ->
        val q = c.p("search").trim().removePrefix("#").lowercase()
        val list = s.keywords.values.filter { q.isEmpty() || it.name.lowercase().contains(q) }
            .filter { when (c.p("filterby").lowercase()) { "sold", "owned" -> it.ownerId != null; "unsold", "available" -> it.ownerId == null; else -> true } }
            .map { k ->
                val j = s.keywordJson(k, c.me)
                val metric = when (c.p("type")) { "interaction" -> j["interaction"].asLong; "earning" -> k.lifetimeEarning.toLong(); else -> j["post_count"].asLong }
                j.addProperty("count", metric)
                j
            }.sortedByDescending { it["count"].asLong }
        ok(obj("list" to list.page(c.pInt("offset")), "total_page" to pages(list.size)))
    }
    r.post("v1.1/trade/marketplace") { c ->
        val day = nowSec() - 86400
        // the post and hashtag cards read value1-3 as the user's own bids sent, bids received and trades
        val (mp, mh) = listOf("post", "hashtag").map { s.tradeSummary(c.me, it) }
        val fills = s.fills.filter { it.at >= day }
        val owned = s.keywords.values.filter { it.ownerId == c.me.id }
        ok(obj("market_place" to listOf(
            // sort 0: the ITD exchange card (last rate, 24h high, low, volume)
            obj("sort" to 0, "title" to "ITD exchange", "value1" to s.lastRate, "value2" to (fills.maxOfOrNull { it.price } ?: s.lastRate),
                "value3" to (fills.minOfOrNull { it.price } ?: s.lastRate), "value4" to fills.sumOf { it.quantity }),
            obj("sort" to 1, "title" to "Image market", "value1" to mp["bid_sent_count"], "value2" to mp["bid_received_count"], "value3" to mp["traded_count"].asDouble, "value4" to 0.0),
            obj("sort" to 2, "title" to "Hashtag market", "value1" to mh["bid_sent_count"], "value2" to mh["bid_received_count"], "value3" to mh["traded_count"].asDouble, "value4" to 0.0),
            // the hashtag cards: the user's owned, last payout and lifetime earning; then sold, owners and current price
            obj("sort" to 3, "title" to "My hashtags", "value1" to owned.size.toDouble(), "value2" to (owned.maxOfOrNull { it.lastPayout } ?: 0.0), "value3" to owned.sumOf { it.lifetimeEarning }, "value4" to 0.0),
            obj("sort" to 4, "title" to "Hashtags", "value1" to s.hashtagsSold().toDouble(), "value2" to s.keywords.values.mapNotNull { it.ownerId }.distinct().size.toDouble(), "value3" to s.currentSlab().third, "value4" to 0.0)
        )))
    }
}

fun placeBidJson(s: Store, item: Tradable, me: User, placed: Double) = obj(
    "placed_bid" to placed, "highest_bid" to (item.highestBid()?.amount ?: 0.0).toString(),
    "data" to obj("original" to obj("total_available_balance" to me.available("ITD"), "approximate_balance" to s.itdInUsd(me.available("ITD"))))
)

fun bidSentJson(s: Store, item: Tradable, me: User): JsonObject {
    val mine = item.bids[me.id]
    val rank = item.bids.values.sortedByDescending { it.amount }.indexOfFirst { it.userId == me.id } + 1
    return obj("post_id" to item.tradeId, "ask_price" to item.askPrice, "post_image" to s.itemImage(item),
        "highest_bid" to (item.highestBid()?.amount ?: 0.0).toString(), "my_bid" to (mine?.amount ?: 0.0).toString(),
        "post_hash_tags" to itemTags(item), "bid_amount" to (mine?.amount ?: 0.0), "bid_rank" to rank)
}

/** buynow/acceptbid answer with a PostDetailsModel: the post, or the hashtag's fields in that shape. */
fun itemJson(s: Store, item: Tradable, v: User): JsonObject =
    if (item is Post) s.postJson(item, v) else s.keywordJson(item as Keyword, v) + obj("post_hash_tags" to item.name, "approximate_balance" to s.itdInUsd(v.available("ITD")))
