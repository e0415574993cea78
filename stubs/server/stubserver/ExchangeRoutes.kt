// Stand-in for the app's backend (for tests and local runs): the ITD/USDC exchange — landing
// figures, order books (buy/sell, grouped by price), orders by price, placing an order (matched
// against the opposite book, or taking the chosen orders), cancelling, order/trade/history lists,
// transfers between the app wallet and the exchange wallet, and USDC deposits (PayPal config,
// validate, submit) and withdrawals (confirmed by an e-mailed OTP).
package stubserver

import com.google.gson.JsonObject
import java.math.BigDecimal

const val EXCHANGE_FEE_PERCENT = 0.2
const val DEPOSIT_FEE_PERCENT = 2.0
const val WITHDRAW_FEE_PERCENT = 2.0
const val USDC_RATE = 1.0
const val TRANSFERS_PER_MINUTE = 5

fun num(d: Double): String = BigDecimal(round8(d)).setScale(8, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

fun Store.openOrders(symbol: String, side: String) = orders.filter { it.symbol == symbol && it.side == side && it.remaining > 1e-12 && (it.status == "open" || it.status == "partial") }

fun Store.release(o: Order) {
    val u = user(o.userId)!!
    if (o.side == "buy") u.exchangeBlocked["USDC"] = round8(u.exchangeBlocked["USDC"]!! - o.remaining * o.price)
    else u.exchangeBlocked["ITD"] = round8(u.exchangeBlocked["ITD"]!! - o.remaining)
}

fun Store.settle(taker: Order, maker: Order, qty: Double) {
    val px = maker.price
    val (b, sl) = if (taker.side == "buy") taker to maker else maker to taker
    val buyer = user(b.userId)!!
    val seller = user(sl.userId)!!
    val cost = round8(qty * px)
    val buyFee = round8(qty * EXCHANGE_FEE_PERCENT / 100)
    val sellFee = round8(cost * EXCHANGE_FEE_PERCENT / 100)
    buyer.exchangeBlocked["USDC"] = round8(buyer.exchangeBlocked["USDC"]!! - qty * b.price)
    buyer.exchange["USDC"] = round8(buyer.exchange["USDC"]!! - cost)
    buyer.exchange["ITD"] = round8(buyer.exchange["ITD"]!! + qty - buyFee)
    seller.exchangeBlocked["ITD"] = round8(seller.exchangeBlocked["ITD"]!! - qty)
    seller.exchange["ITD"] = round8(seller.exchange["ITD"]!! - qty)
    seller.exchange["USDC"] = round8(seller.exchange["USDC"]!! + cost - sellFee)
    b.fee = round8(b.fee + buyFee)
    sl.fee = round8(sl.fee + sellFee)
    listOf(taker, maker).forEach { o ->
        o.remaining = round8(o.remaining - qty)
        o.status = if (o.remaining <= 1e-12) "filled" else "partial"
        o.updatedAt = nowSec()
    }
    fills += Fill(nextInt(), taker, maker, px, qty, if (taker === b) buyFee else sellFee)
    lastRate = px
    notify(maker.userId, "Your ${maker.side} order for ${num(qty)} ITD at ${num(px)} USDC was filled", "ITD", maker.id.toString())
}

fun Store.orderJson(o: Order): JsonObject {
    val buy = o.side == "buy"
    val u = user(o.userId)!!
    return obj(
        "closing_balance" to num(u.exchange[if (buy) "USDC" else "ITD"]!!), "created_at" to o.createdAt,
        "deducted_amount" to num(if (buy) o.quantity * o.price else o.quantity), "deducted_currency_code" to if (buy) "USDC" else "ITD",
        "exchange_currency_code" to if (buy) "ITD" else "USDC", "exchange_type" to o.side.uppercase(), "expires_at" to "", "fee" to num(o.fee), "fees" to num(o.fee),
        "id" to o.id, "is_active" to if (o.status == "open" || o.status == "partial") 1 else 0, "maker_fee" to num(EXCHANGE_FEE_PERCENT),
        "model" to "order", "original_order_id" to "", "price" to num(o.price), "quantity" to num(o.quantity), "remaining" to num(o.remaining),
        "status" to statusText(o.status), "taker_fee" to num(EXCHANGE_FEE_PERCENT), "transaction_id" to o.transactionId, "updated_at" to dateText(o.updatedAt), "user_id" to o.userId
    )
}

/** Order states as the app reads them: upper case, a cancelled one spelt "CANCELED". */
fun statusText(status: String) = if (status == "cancelled") "CANCELED" else status.uppercase()

fun Store.fillJson(f: Fill, me: User): JsonObject {
    val mine = if (f.order.userId == me.id) f.order else f.matched
    return orderJson(mine) + obj("id" to f.id, "price" to num(f.price), "quantity" to num(f.quantity), "fee" to num(f.fee), "fees" to num(f.fee),
        "status" to statusText("filled"), "original_order_id" to mine.id.toString(), "created_at" to f.at, "updated_at" to dateText(f.at), "is_active" to 0)
}

fun bookRow(list: List<Order>, price: Double, withChildren: Boolean): JsonObject = obj(
    "id" to list.first().id, "model" to "order", "exchange_type" to list.first().side, "price" to num(price),
    "quantity" to num(list.sumOf { it.remaining }), "status" to "open", "total_quantity" to num(list.sumOf { it.quantity }),
    "order_count" to list.size
).also { if (withChildren) it.add("childOrderList", js(list.map { o -> bookRow(listOf(o), o.price, false) })) }

fun Store.transferJson(t: Transfer) = obj(
    "amount" to num(t.amount), "created_at" to t.at, "currency_code" to t.currency, "exchange_currency_code" to t.currency, "fees" to num(t.fees),
    "id" to t.id, "payment_method" to t.paymentMethod, "ref_id" to t.refId, "remarks" to t.remarks, "status" to t.status,
    "transfer_type" to t.transferType.uppercase(), "tx_id" to t.txId
)

fun exchangeRoutes(r: Router, s: Store) {
    r.get("v1/exchange/settings/{exchangePair}") { ok(obj("trade_fee" to num(EXCHANGE_FEE_PERCENT))) }
    r.get("v1/exchange/ratedetailswithbalance/ITD_USDC") { c ->
        val u = c.me
        val day = s.fills.filter { it.at >= nowSec() - 86400 }
        ok(obj(
            "balance" to obj(*listOf("ITD", "TUSD", "USDC", "USDT").map { cur -> cur to obj("exchange" to u.exAvailable(cur), "selvotec" to u.available(cur)) }.toTypedArray()),
            "buy_price" to (s.openOrders("ITD_USDC", "buy").maxOfOrNull { it.price } ?: s.lastRate),
            "sell_price" to (s.openOrders("ITD_USDC", "sell").minOfOrNull { it.price } ?: s.lastRate),
            "high" to (day.maxOfOrNull { it.price } ?: s.lastRate), "low" to (day.minOfOrNull { it.price } ?: s.lastRate),
            "rate" to s.lastRate, "volume" to day.sumOf { it.quantity }
        ))
    }
    r.get("v1/exchange/balance") { c ->
        val u = c.me
        val curs = listOf("USDC", "ITD", "TUSD", "USDT")
        ok(obj(
            "balance" to obj(*curs.map { cur -> cur to obj("balance" to num(u.exAvailable(cur)), "blocked_amount" to num(u.exchangeBlocked[cur]!!), "currency_code" to cur, "name" to cur) }.toTypedArray()),
            "history" to obj(*curs.map { cur -> cur to s.transfers.filter { it.userId == u.id && it.currency == cur }.reversed().take(PAGE_SIZE).map { s.transferJson(it) } }.toTypedArray()),
            "selvotec_balance" to obj(*curs.map { cur -> cur to u.available(cur) }.toTypedArray())
        ))
    }
    r.post("v1/exchange/placeorder") { c ->
        val me = c.me
        val symbol = c.f("symbol")?.ifBlank { null } ?: "ITD_USDC"
        val side = c.need("side").lowercase()
        if (side != "buy" && side != "sell") fail(400, "The side must be BUY or SELL")
        val price = c.num("price")
        val qty = c.num("quantity")
        if (price <= 0 || qty <= 0) fail(400, "Price and quantity must be above 0")
        val targets = c.json.getAsJsonArray("order_id")?.mapNotNull { it.asString.toIntOrNull() }.orEmpty()
        val other = if (side == "buy") "sell" else "buy"
        val book = s.openOrders(symbol, other).filter { it.userId != me.id }
            .filter { if (targets.isNotEmpty()) it.id in targets else if (side == "buy") it.price <= price else it.price >= price }
            .sortedWith(compareBy<Order> { if (side == "buy") it.price else -it.price }.thenBy { it.id })
        if (targets.isNotEmpty() && book.isEmpty()) fail(400, "These orders are no longer available")
        if (side == "buy") {
            if (me.exAvailable("USDC") < qty * price - 1e-9) fail(400, "Insufficient USDC in your exchange wallet")
            me.exchangeBlocked["USDC"] = round8(me.exchangeBlocked["USDC"]!! + qty * price)
        } else {
            if (me.exAvailable("ITD") < qty - 1e-9) fail(400, "Insufficient ITD in your exchange wallet")
            me.exchangeBlocked["ITD"] = round8(me.exchangeBlocked["ITD"]!! + qty)
        }
        val order = Order(s.nextInt(), me.id, symbol, side, price, qty)
        s.orders += order
        for (m in book) {
            if (order.remaining <= 1e-12) break
            s.settle(order, m, minOf(order.remaining, m.remaining))
        }
        // Taking chosen orders leaves nothing resting: what they could not fill is let go.
        if (targets.isNotEmpty() && order.remaining > 1e-12) {
            s.release(order)
            order.remaining = 0.0
            order.status = "filled"
        }
        ok(obj("message" to when (order.status) { "filled" -> "Order filled"; "partial" -> "Order partly filled"; else -> "Order placed" }))
    }
    r.post("v1/exchange/cancelorder") { c ->
        val o = s.orders.firstOrNull { it.id.toString() == c.need("order_id") && it.userId == c.me.id } ?: fail(404, "Order not found")
        if (o.status != "open" && o.status != "partial") fail(400, "This order is already ${o.status}")
        s.release(o)
        o.status = "cancelled"
        o.updatedAt = nowSec()
        ok(obj("message" to "Order cancelled"))
    }
    r.get("v1/exchange/getorderbyprice/{exchangePair}/{price}/{type}") { c ->
        val price = c.p("price").toDoubleOrNull() ?: fail(400, "Bad price")
        val list = s.openOrders(c.p("exchangePair"), c.p("type").lowercase().removeSuffix("orders")).filter { Math.abs(it.price - price) < 1e-9 }
        ok(list.map { bookRow(listOf(it), it.price, false) })
    }
    r.get("v1/exchange/{list_type}/{type}/{offset}") { c ->
        val me = c.me
        val pair = c.p("type")
        when (val lt = c.p("list_type")) {
            "buyorders", "sellorders" -> {
                val side = lt.removeSuffix("orders")
                val groups = s.openOrders(pair, side).groupBy { it.price }.entries
                    .sortedBy { if (side == "buy") -it.key else it.key }.map { (p, l) -> bookRow(l, p, false) }.page(c.pInt("offset"))
                if (groups.isEmpty()) fail(404, "No orders found")
                ok(groups)
            }
            "orders" -> ok(s.orders.filter { it.userId == me.id && it.symbol == pair && (it.status == "open" || it.status == "partial") }.reversed().page(c.pInt("offset")).map { s.orderJson(it) })
            "tradeorders" -> ok(s.fills.filter { (it.order.userId == me.id || it.matched.userId == me.id) && it.order.symbol == pair }.reversed().page(c.pInt("offset")).map { s.fillJson(it, me) })
            "history" -> ok(s.orders.filter { it.userId == me.id && it.symbol == pair && (it.status == "filled" || it.status == "cancelled") }.reversed().page(c.pInt("offset")).map { s.orderJson(it) })
            else -> fail(404, "Unknown list $lt")
        }
    }
    r.post("v1/exchange/transferwallet") { c ->
        val me = c.me
        s.requirePin(c)
        val cur = c.need("currency_code").uppercase()
        if (cur !in me.wallet) fail(400, "Unknown currency")
        val amount = c.num("amount")
        if (amount <= 0) fail(400, "Enter an amount above 0")
        if (s.transfers.count { it.userId == me.id && it.paymentMethod == "wallet" && nowSec() - it.at < 60 } >= TRANSFERS_PER_MINUTE) fail(429, "Too many transfers; please wait a minute")
        when (c.need("type")) {
            "deposit" -> {
                s.pay(me, null, amount, 0.0, 0.0, cur, "transfer", "To exchange wallet")
                me.exchange[cur] = round8(me.exchange[cur]!! + amount)
            }
            "withdraw" -> {
                if (me.exAvailable(cur) < amount - 1e-9) fail(400, "Insufficient $cur in your exchange wallet")
                me.exchange[cur] = round8(me.exchange[cur]!! - amount)
                s.pay(null, me, amount, 0.0, 0.0, cur, "transfer", "From exchange wallet")
            }
            else -> fail(400, "The type must be deposit or withdraw")
        }
        s.transfers += Transfer(s.nextInt(), me.id, amount, cur, c.need("type"), "wallet", 0.0, if (c.need("type") == "deposit") "App wallet to exchange" else "Exchange to app wallet")
        ok(obj("exchange_balance" to me.exAvailable(cur), "selvotec_balance" to me.available(cur), "currency_code" to cur, "message" to "Transferred ${num(amount)} $cur"))
    }
    r.get("v1/exchange/transferhistory/{currency_code}/{offset}") { c ->
        ok(s.transfers.filter { it.userId == c.me.id && it.currency == c.p("currency_code").uppercase() }.reversed().page(c.pInt("offset")).map { s.transferJson(it) })
    }

    // ---- USDC deposits and withdrawals ----
    r.get("v1/exchange/depositmethods") {
        ok(obj("payment_methods" to listOf(obj("deposit_fee" to DEPOSIT_FEE_PERCENT, "name" to "PayPal", "payment_code" to "PAYPAL", "withdraw_fee" to WITHDRAW_FEE_PERCENT)), "rate" to USDC_RATE))
    }
    r.get("v1/exchange/paypal-config") { ok(obj("client_id" to "stub-sandbox-client", "merchant_name" to "Selvotec", "client_secret" to "", "paypal_mode" to "sandbox")) }
    r.post("v1/exchange/paymentvalidate") { c ->
        val qty = c.num("quantity")
        val paid = c.num("payable_amount")
        if (qty <= 0) fail(400, "Enter a quantity above 0")
        val due = round2(qty * USDC_RATE * (1 + DEPOSIT_FEE_PERCENT / 100))
        if (Math.abs(paid - due) > 0.01) fail(400, "The payable amount should be $due USD")
        if (c.f("payable_method")?.uppercase() != "PAYPAL") fail(400, "Unknown payment method")
        ok(obj("message" to "Pay $due USD with PayPal"))
    }
    r.post("v1/exchange/deposits") { c ->
        val me = c.me
        val qty = c.num("quantity")
        val paid = c.num("amount")
        val id = c.need("id")
        if (s.transfers.any { it.refId == id }) fail(400, "This payment is already recorded")
        if (!c.f("state").equals("approved", true)) fail(400, "The payment was not approved")
        if (paid + 0.01 < qty * USDC_RATE) fail(400, "The amount paid does not cover $qty USDC")
        val t = Transfer(s.nextInt(), me.id, qty, "USDC", "deposit", "paypal", round2(paid - qty * USDC_RATE), "PayPal deposit")
        t.refId = id
        s.transfers += t
        s.pay(null, me, qty, 0.0, 0.0, "USDC", "deposit", "PayPal deposit", id)
        ok(obj("currency_code" to "USDC", "exchange_balance" to num(me.exAvailable("USDC")), "selvotec_balance" to me.available("USDC"),
            "transaction_id" to t.txId, "message" to "${num(qty)} USDC added to your wallet"))
    }
    r.post("v1/exchange/withdraw") { c ->
        val me = c.me
        val qty = c.num("quantity")
        if (qty <= 0) fail(400, "Enter a quantity above 0")
        val paypal = c.need("paypal_id")
        if (me.available("USDC") < qty - 1e-9) fail(400, "Insufficient USDC balance")
        me.walletBlocked["USDC"] = round8(me.walletBlocked["USDC"]!! + qty)
        val w = Withdrawal(hex(6), me.id, qty, round8(qty * WITHDRAW_FEE_PERCENT / 100), "USDC", paypal)
        s.withdrawals[w.id] = w
        s.mail(me.email, "Confirm your withdrawal", "OTP ${w.otp}")
        ok(obj("message" to "Enter the code sent to ${me.email}", "trxn_id" to w.id))
    }
    r.post("v1/exchange/resend-token") { c ->
        val w = s.withdrawals[c.need("trxn_id")]?.takeIf { it.userId == c.me.id && it.status == "Pending" } ?: fail(404, "Withdrawal not found")
        w.otp = otpCode()
        s.mail(c.me.email, "Confirm your withdrawal", "OTP ${w.otp}")
        ok(obj("message" to "A new code was sent to ${c.me.email}"))
    }
    r.post("v1/exchange/verify-token") { c ->
        val me = c.me
        val w = s.withdrawals[c.need("trxn_id")]?.takeIf { it.userId == me.id && it.status == "Pending" } ?: fail(404, "Withdrawal not found")
        if (w.otp != c.f("token")?.trim()) fail(400, "The code is not valid")
        me.walletBlocked["USDC"] = round8(me.walletBlocked["USDC"]!! - w.quantity)
        s.pay(me, null, w.quantity, 0.0, 0.0, "USDC", "withdraw", "PayPal withdrawal to ${w.paypalId}", w.id)
        w.status = "Completed"
        s.transfers += Transfer(s.nextInt(), me.id, w.quantity, "USDC", "withdraw", "paypal", w.fee, "PayPal withdrawal to ${w.paypalId}").also { it.refId = w.id }
        ok(obj("message" to "${num(w.quantity - w.fee)} USD will be sent to ${w.paypalId}"))
    }
}
