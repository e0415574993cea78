// Stand-in for the app's backend (for tests and local runs): wallet routes — ITD and USDC balances
// per user, send with a quote then a PIN-confirmed transfer, payment requests (request, approve,
// reject, cancel), contacts, transactions with type/date filters and details, the activity-credit
// summary and the USDC (PayPal) history.
package stubserver

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.TimeZone

const val SEND_FEE_PERCENT = 1.0
const val DAILY_ACTIVITY = 50L

/** Moves money between wallets (null = the platform) and records the transaction. */
fun Store.pay(from: User?, to: User?, amount: Double, senderFee: Double, receiverFee: Double, cur: String, type: String, comment: String, ref: String = ""): WalletTx {
    if (from != null) {
        if (from.available(cur) < amount + senderFee - 1e-9) fail(400, "Insufficient $cur balance")
        from.wallet[cur] = round8((from.wallet[cur] ?: 0.0) - amount - senderFee)
    }
    if (to != null) to.wallet[cur] = round8((to.wallet[cur] ?: 0.0) + amount - receiverFee)
    return WalletTx(nextId(), from?.id, to?.id, amount, senderFee, receiverFee, cur, type, comment, ref).also { walletTxs += it }
}

fun nextMidnight(): Long = (nowSec() / 86400 + 1) * 86400

fun Store.activityGiven(u: User): Long {
    val day = nowSec() - nowSec() % 86400
    return posts.values.sumOf { p -> p.likes.count { it.key == u.id && it.value >= day } + p.shares.count { it.first == u.id && it.second >= day } }.toLong() +
        comments.values.count { it.userId == u.id && it.createdAt >= day }
}

fun Store.activityReceived(u: User): Long {
    val day = nowSec() - nowSec() % 86400
    return posts.values.filter { it.creatorId == u.id }.sumOf { p -> p.likes.count { it.value >= day } + p.shares.count { it.second >= day } }.toLong()
}

fun Store.counterparty(key: String): User =
    (byWallet(key) ?: find(key))?.takeIf { it.emailVerified && it.active } ?: fail(404, "No user with this handle, e-mail or wallet address")

/** One transaction as [v] sees it: the app reads ReceiverUsername as the other party and Name as the status. */
fun Store.txJson(t: WalletTx, v: User): JsonObject {
    val snd = user(t.senderId)
    val rcv = user(t.receiverId)
    val credit = t.receiverId == v.id
    val other = if (credit) snd else rcv
    return obj(
        "transaction_id" to t.id, "sender_id" to (t.senderId ?: ""), "receiver_id" to (t.receiverId ?: ""), "amount" to t.amount,
        "NetAmount" to if (credit) t.amount - t.receiverFee else t.amount + t.senderFee, "transaction_type" to if (credit) "C" else "D",
        "status" to t.status, "comments" to t.comment, "is_show" to 1, "created_id" to (t.senderId ?: ""), "updated_id" to (t.senderId ?: ""),
        "created_at" to dateText(t.at), "updated_at" to dateText(t.at),
        "SenderFirstName" to (snd?.firstName ?: "Selvotec"), "SenderLastName" to (snd?.lastName ?: ""), "SenderUsername" to (snd?.handle ?: "selvotec"),
        "ReceiverFirstName" to (rcv?.firstName ?: "Selvotec"), "ReceiverLastName" to (rcv?.lastName ?: ""), "ReceiverUsername" to (other?.handle ?: "selvotec"),
        "Name" to "Completed", "SenderFees" to t.senderFee.toString(), "ReceiverFees" to t.receiverFee.toString(),
        "Processing" to (t.senderFee + t.receiverFee).toString(), "Merchant" to "", "Reference" to t.reference, "Type" to t.type, "OnChain" to "0",
        "time" to t.at, "Credit" to if (credit) "1" else "0", "ReferenceType" to t.type, "ActivityCount" to 0, "ReferalLevel" to if (t.type == "referral") 1 else 0,
        "UserReferred" to if (t.type == "referral") t.comment.substringAfter("@").substringBefore(" ") else "", "PaymentMethod" to if (t.type == "deposit" || t.type == "withdraw") "paypal" else "wallet",
        "transaction_charge" to t.senderFee + t.receiverFee, "Task" to if (t.type == "ftueEarnings") t.comment.removePrefix("Task: ") else ""
    )
}

/** Whether a transaction fits one of the app's TransactionFilterType names, seen by [v]. */
fun txFits(t: WalletTx, v: User, filter: String): Boolean {
    val out = t.senderId == v.id
    return when (filter) {
        "", "all" -> true
        "off_chain_sent" -> t.type == "send" && out
        "off_chain_receive" -> t.type == "send" && !out
        "content_trade_buy" -> t.type == "bid" && out
        "content_trade_sell" -> t.type == "bid" && !out
        "exchange_sent" -> t.type == "transfer" && out
        "exchange_receive" -> t.type == "transfer" && !out
        "on_chain_sent", "on_chain_receive" -> false
        else -> t.type == filter
    }
}

fun parseDay(text: String?): Long? {
    if (text.isNullOrBlank()) return null
    for (p in listOf("yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy", "dd MMM yyyy", "MM/dd/yyyy")) {
        runCatching { return SimpleDateFormat(p).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }.parse(text.trim()).time / 1000 }
    }
    return null
}

fun Store.requestJson(r: PayRequest): JsonObject {
    val req = user(r.requesterId)!!
    val payer = user(r.payerId)!!
    return obj(
        "id" to r.id, "sender_id" to req.id, "receiver_id" to payer.id, "merchant_id" to "", "Name" to r.status, "senderId" to req.id,
        "comment" to r.comment, "reason" to r.reason, "amount" to r.amount, "time" to r.createdAt, "processing_fees" to round8(r.amount * SEND_FEE_PERCENT / 100),
        "sender_fees" to 0.0, "receiver_fees" to round8(r.amount * SEND_FEE_PERCENT / 100), "SenderFirstName" to req.firstName, "SenderLastName" to req.lastName,
        "SenderUsername" to req.handle, "ReceiverFirstName" to payer.firstName, "ReceiverLastName" to payer.lastName, "ReceiverUsername" to payer.handle,
        "created_at" to dateText(r.createdAt), "updated_at" to dateText(r.updatedAt)
    )
}

fun Store.sendJson(u: User, amount: Double, fee: Double, comment: String) = obj(
    "user_id" to u.id, "first_name" to u.firstName, "last_name" to u.lastName, "handle" to u.handle, "email" to u.email,
    "wallet_address" to u.walletAddress, "amount" to amount, "fee" to fee, "total_amount" to round8(amount + fee), "comment" to comment
)

fun walletRoutes(r: Router, s: Store) {
    r.get("v1/wallet/checkbalance/{currency_code}") { c ->
        val u = c.me
        val cur = c.p("currency_code").uppercase().ifEmpty { "ITD" }
        val bal = u.available(cur)
        val usd = if (cur == "ITD") s.itdInUsd(bal) else bal
        val day = nowSec() - nowSec() % 86400
        ok(obj(
            "user_id" to u.id, "blocked_balance" to (u.walletBlocked[cur] ?: 0.0),
            "total_income" to s.walletTxs.filter { it.receiverId == u.id && it.currency == cur }.sumOf { it.amount - it.receiverFee },
            "total_expense" to s.walletTxs.filter { it.senderId == u.id && it.currency == cur }.sumOf { it.amount + it.senderFee },
            "total_available_balance" to bal,
            "todays_credits_earned" to s.walletTxs.filter { it.receiverId == u.id && it.at >= day && it.type in listOf("earnings", "ftueEarnings", "referral") }.sumOf { it.amount }.toLong(),
            "currency_converted_amount" to round2(usd * currencyRate(u.currency)), "currency_type" to u.currency, "currency_rate" to currencyRate(u.currency).toString(),
            "next_burn_in" to nextMidnight(), "consumed_activity" to s.activityGiven(u), "total_available_activity" to DAILY_ACTIVITY,
            "approximate_balance" to round2(usd), "received_activity" to s.activityReceived(u)
        ))
    }
    r.get("v1/wallet/get_walletaddress") { c -> ok(obj("wallet_address" to c.me.walletAddress)) }
    r.get("v1/wallet/get_activity_credits") { c ->
        val u = c.me
        val mine = s.posts.values.filter { it.creatorId == u.id }
        val likesIn = mine.sumOf { it.likes.size }
        val commentsIn = s.comments.values.count { cm -> mine.any { it.id == cm.postId } && cm.userId != u.id }
        val likesOut = s.posts.values.count { it.likes.containsKey(u.id) }
        val commentsOut = s.comments.values.count { it.userId == u.id }
        val tagPosts = s.posts.values.filter { p -> p.hashtags.any { h -> s.keyword(h)?.ownerId == u.id } }
        val tagLikes = tagPosts.sumOf { it.likes.size }
        val tagComments = s.comments.values.count { cm -> tagPosts.any { it.id == cm.postId } }
        val registered = s.users.values.count { it.emailVerified }
        val slabs = listOf(Triple(1, 1000, 100), Triple(1001, 10000, 50), Triple(10001, 1000000, 25))
        val slabNo = slabs.indexOfFirst { registered <= it.second } + 1
        val distributed = s.walletTxs.filter { it.type == "earnings" || it.type == "ftueEarnings" || it.type == "referral" }.sumOf { it.amount }
        val likesToday = s.posts.values.sumOf { p -> p.likes.values.count { it >= nowSec() - nowSec() % 86400 } }
        ok(obj(
            "available_balance" to u.available("ITD"), "available_itd" to u.available("ITD").toLong(), "credits_earned" to likesIn + commentsIn,
            "distributed_itd" to distributed, "current_slab" to slabNo,
            "distribution_slabs" to slabs.mapIndexed { i, (a, b, itd) -> obj("end" to b, "itd" to itd, "slab_no" to i + 1, "start" to a) },
            "earnings" to obj(
                "hashtag" to obj("comment" to tagComments, "like" to tagLikes, "total" to tagComments + tagLikes),
                "received" to obj("comment" to commentsIn, "like" to likesIn, "total" to commentsIn + likesIn),
                "sent" to obj("comment" to commentsOut, "like" to likesOut, "total" to commentsOut + likesOut)
            ),
            "predicted_earning" to obj("available_itd" to slabs[slabNo - 1].third.toDouble() * 100, "expected_credit_distributed" to likesToday.toDouble(),
                "itd_per_credit" to if (likesToday == 0) 0.0 else slabs[slabNo - 1].third * 100.0 / likesToday, "likes_distributed" to likesToday, "next_burn_in" to nextMidnight()),
            "registered_users" to registered
        ))
    }
    r.post("v1/wallet/senditd") { c ->
        val me = c.me
        val to = s.counterparty(c.need("contact"))
        if (to.id == me.id) fail(400, "You cannot send to yourself")
        val cur = c.f("currency_code")?.uppercase()?.ifEmpty { null } ?: "ITD"
        val amount = c.num("amount")
        if (amount <= 0) fail(400, "Enter an amount above 0")
        val f = round8(amount * SEND_FEE_PERCENT / 100)
        if (me.available(cur) < amount + f) fail(400, "Insufficient $cur balance: you need ${amount + f} $cur with fees")
        val comment = c.f("comment").orEmpty()
        s.quotes[me.id] = SendQuote(to.id, amount, f, cur, comment)
        ok(s.sendJson(to, amount, f, comment), "Confirm with your PIN to send")
    }
    r.post("v1/wallet/senditd_confirm") { c ->
        val me = c.me
        s.requirePin(c)
        val q = s.quotes[me.id] ?: fail(400, "Start the transfer again")
        val to = s.user(q.receiverId)!!
        val amount = c.f("amount")?.toDoubleOrNull() ?: q.amount
        if ((c.f("contact_id")?.let { it != to.id } == true) || Math.abs(amount - q.amount) > 1e-9) fail(400, "The transfer changed; start it again")
        val cur = c.f("currency_code")?.uppercase()?.ifEmpty { null } ?: q.currency
        val comment = c.f("comment") ?: q.comment
        s.pay(me, to, q.amount, q.fee, 0.0, cur, "send", comment)
        s.quotes.remove(me.id)
        s.notify(to.id, "@${me.handle} sent you ${q.amount} $cur", "ITD", me.id, me.image)
        ok(s.sendJson(to, q.amount, q.fee, comment), "Sent ${q.amount} $cur to @${to.handle}")
    }
    r.post("v1/wallet/requestitd") { c ->
        val me = c.me
        val from = s.counterparty(c.need("contact"))
        if (from.id == me.id) fail(400, "You cannot request from yourself")
        val amount = c.num("amount")
        if (amount <= 0) fail(400, "Enter an amount above 0")
        val cur = c.f("currency_code")?.uppercase()?.ifEmpty { null } ?: "ITD"
        val req = PayRequest(s.nextId(), me.id, from.id, amount, cur, c.f("comment").orEmpty())
        s.payRequests += req
        s.notify(from.id, "@${me.handle} requested $amount $cur", "ITD", req.id, me.image)
        ok(obj("message" to "Request sent to @${from.handle}"))
    }
    r.post("v1/wallet/requestlist") { c ->
        val me = c.me
        val cur = c.f("currency_code")?.uppercase()?.ifEmpty { null }
        val list = s.payRequests.filter { cur == null || it.currency == cur }.filter {
            when (c.f("type")) { "sent" -> it.requesterId == me.id; "received" -> it.payerId == me.id; "withdraw" -> false; else -> it.requesterId == me.id || it.payerId == me.id }
        }.reversed()
        ok(list.page(c.int("page", 1)).map { s.requestJson(it) })
    }
    r.post("v1/wallet/action_requestitd") { c ->
        val me = c.me
        val req = s.payRequests.firstOrNull { it.id == c.need("request_id") } ?: fail(404, "Request not found")
        if (req.status != "Pending") fail(400, "This request is already ${req.status.lowercase()}")
        when (c.need("type")) {
            "approve" -> {
                if (req.payerId != me.id) fail(400, "Only the payer can approve")
                s.requirePin(c)
                val f = round8(req.amount * SEND_FEE_PERCENT / 100)
                // the refusal's reason also in data.message, where the request list shows it
                if (me.available(req.currency) < req.amount) "Insufficient ${req.currency} balance".let { fail(400, it, obj("message" to it)) }
                s.pay(me, s.user(req.requesterId), req.amount, 0.0, f, req.currency, "send", req.comment, req.id)
                req.status = "Completed"
            }
            "reject" -> { if (req.payerId != me.id) fail(400, "Only the payer can reject"); req.status = "Rejected" }
            "cancel" -> { if (req.requesterId != me.id) fail(400, "Only the requester can cancel"); req.status = "Cancelled" }
            else -> fail(400, "Unknown action")
        }
        req.reason = c.f("comment").orEmpty()
        req.updatedAt = nowSec()
        s.notify(if (me.id == req.payerId) req.requesterId else req.payerId, "@${me.handle}: request ${req.status.lowercase()}", "ITD", req.id, me.image)
        ok(obj("message" to "Request ${req.status.lowercase()}"))
    }

    // ---- contacts ----
    r.post("v1/wallet/addcontact") { c ->
        val me = c.me
        val key = c.f("wallet_address")?.takeIf { it.isNotBlank() } ?: c.need("handle")
        val u = s.counterparty(key)
        if (u.id == me.id) fail(400, "You cannot add yourself")
        if (s.contacts.any { it.ownerId == me.id && it.contactUserId == u.id }) fail(400, "@${u.handle} is already a contact")
        s.contacts += WalletContact(s.nextId(), me.id, u.id, c.f("note").orEmpty(), c.f("name")?.ifBlank { null } ?: u.name)
        ok(obj("message" to "Contact added"))
    }
    r.post("v1/wallet/editcontact") { c ->
        val ct = s.contacts.firstOrNull { it.ownerId == c.me.id && (it.id == c.need("id") || it.contactUserId == c.need("id")) } ?: fail(404, "Contact not found")
        ct.note = c.f("note").orEmpty()
        ok(obj("message" to "Contact updated"))
    }
    r.post("v1/wallet/deletecontact") { c ->
        val id = c.need("contact_id")
        if (!s.contacts.removeIf { it.ownerId == c.me.id && (it.id == id || it.contactUserId == id) }) fail(404, "Contact not found")
        ok(obj("message" to "Contact deleted"))
    }
    r.get("v1/wallet/getcontactlist/{offset}/{search}") { c ->
        val q = c.p("search").trim().removePrefix("@").lowercase()
        ok(s.contacts.filter { it.ownerId == c.me.id }.mapNotNull { ct -> s.user(ct.contactUserId)?.let { ct to it } }
            .filter { (ct, u) -> q.isEmpty() || u.handle.lowercase().contains(q) || ct.name.lowercase().contains(q) || u.email.lowercase().contains(q) }
            .page(c.pInt("offset")).ifEmpty { fail(404, "No records found") }.map { (ct, u) ->
                obj("id" to u.id, "contact_id" to ct.id, "first_name" to u.firstName, "last_name" to u.lastName, "username" to u.handle, "email" to u.email,
                    "image" to u.image, "is_verify" to u.isVerify, "user_type" to 1, "note" to ct.note, "name" to ct.name, "wallet_address" to u.walletAddress)
            })
    }
    r.get("v1/wallet/get_contact_details/{type}/{query}") { c ->
        val u = s.counterparty(c.p("query"))
        ok(obj("value" to c.p("query"), "Username" to u.handle, "Firstname" to u.firstName, "Lastname" to u.lastName, "Walletaddress" to u.walletAddress))
    }

    // ---- transactions ----
    r.post("v1/wallet/transactionslist") { c ->
        val me = c.me
        val cur = c.f("currency_code")?.uppercase()?.ifEmpty { null } ?: "ITD"
        val filters = c.f("trx_type").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val from = parseDay(c.f("from"))
        val to = parseDay(c.f("to"))?.plus(86400)
        val who = c.f("contact_user_id")?.trim().orEmpty()
        val list = s.walletTxs.filter { (it.senderId == me.id || it.receiverId == me.id) && it.currency == cur }
            .filter { t -> filters.isEmpty() || filters.any { txFits(t, me, it) } }
            .filter { (from == null || it.at >= from) && (to == null || it.at < to) }
            .filter { t -> who.isEmpty() || listOf(t.senderId, t.receiverId).any { id -> id != me.id && s.user(id)?.let { u -> u.id == who || u.handle.contains(who.removePrefix("@"), true) } == true } }
            .reversed()
        ok(obj("transactions" to list.page(c.int("offset", 1)).ifEmpty { fail(404, "No records found") }.map { s.txJson(it, me) }))
    }
    r.get("v1/wallet/gettxndetails/{transactionID}/{type}") { c ->
        s.requirePin(c)
        val t = s.walletTxs.firstOrNull { it.id == c.p("transactionID") && (it.senderId == c.me.id || it.receiverId == c.me.id) } ?: fail(404, "Transaction not found")
        ok(s.txJson(t, c.me))
    }
    r.get("v1/wallet/history/USDC/{offset}") { c ->
        val me = c.me
        val list = s.transfers.filter { it.userId == me.id && it.paymentMethod == "paypal" }.reversed()
        ok(list.page(c.pInt("offset")).map { t ->
            obj("created_at" to t.at, "credit_rate" to 1.0, "currency_code" to "USDC", "exchange_currency_code" to "USD", "fee_amt" to t.fees,
                "id" to t.id.toString(), "intent" to if (t.transferType == "deposit") "sale" else "payout", "net_amount" to if (t.transferType == "deposit") t.amount else t.amount - t.fees,
                "payment_created_at" to dateText(t.at), "payment_mode" to "paypal", "quantity" to t.amount.toLong(), "ref_id" to t.refId, "remark" to t.remarks,
                "status" to if (t.status == "Completed") 1 else 0, "status_name" to t.status, "transfer_type" to t.transferType.uppercase(), "tx_id" to t.txId, "transaction_charge" to t.fees)
        })
    }
}
