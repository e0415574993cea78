// Stand-in for the app's backend (for tests and local runs): the in-memory state of the stub
// server — users and sessions, posts and hashtags with their trades, wallets, exchange orders,
// chats, notifications and the mail outbox — and the JSON forms the app's models read.
package stubserver

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

val random = SecureRandom()

fun nowSec(): Long = System.currentTimeMillis() / 1000
fun dateText(sec: Long, pattern: String = "yyyy-MM-dd HH:mm:ss"): String =
    SimpleDateFormat(pattern).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(sec * 1000))

fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
fun otpCode(): String = (100000 + random.nextInt(900000)).toString()
fun round2(d: Double): Double = Math.round(d * 100) / 100.0
fun round8(d: Double): Double = Math.round(d * 1e8) / 1e8

/** A mail the server "sent"; the stub prints it to the log, as a mail stand-in would. */
class Mail(val to: String, val subject: String, val body: String)

class Device(val deviceId: String, val type: String, val platform: String, val imei: String) {
    val publicKey = hex(32)
    val privateKey = hex(32)
}

class User(
    val id: String,
    var email: String,
    var handle: String,
    var password: String,
    var firstName: String,
    var lastName: String
) {
    val createdAt = nowSec()
    var updatedAt = createdAt
    var mobile = ""
    var gender = ""
    var dob = ""
    var description = ""
    var hobbies = ""
    var countryId = ""
    var stateId = ""
    var cityId = ""
    var postal = ""
    var image = ""
    var emailVerified = false
    var active = true
    var isVerify = 0
    var verificationTags: String? = null
    var tpin: String? = null
    var privateAccount = 0
    var commentSetting = 1
    var autoAskPrice = 0.0
    var currency = "USD"
    val notificationPrefs = linkedMapOf(
        "email" to 1, "push" to 1, "push_notification_timeline" to 0, "push_notification_trade" to 0,
        "push_notification_account" to 0, "push_notification_post" to 0
    )
    val following = linkedSetOf<String>()
    val followers = linkedSetOf<String>()
    /** Users who asked to follow this (private) account and wait for an answer. */
    val requestsIn = linkedSetOf<String>()
    val blocked = linkedSetOf<String>()
    val muted = linkedSetOf<String>()
    /** Users whose posts this user hid. */
    val hiddenUsers = linkedSetOf<String>()
    val followedKeywords = linkedSetOf<String>()
    val wallet = linkedMapOf("ITD" to 1000.0, "USDC" to 0.0, "TUSD" to 0.0, "USDT" to 0.0)
    /** Part of the wallet held for open bids. */
    val walletBlocked = linkedMapOf("ITD" to 0.0, "USDC" to 0.0, "TUSD" to 0.0, "USDT" to 0.0)
    val exchange = linkedMapOf("ITD" to 0.0, "USDC" to 0.0, "TUSD" to 0.0, "USDT" to 0.0)
    /** Part of the exchange wallet held by open orders. */
    val exchangeBlocked = linkedMapOf("ITD" to 0.0, "USDC" to 0.0, "TUSD" to 0.0, "USDT" to 0.0)
    val walletAddress = "0x" + hex(20)
    val inviteCode = hex(4).uppercase()
    var referredBy: String? = null
    val verbsDone = linkedSetOf<String>()
    var ftueSkipped = false
    var unreadChats = 0
    val activity = mutableListOf<ActivityEntry>()

    val name: String get() = "$firstName $lastName".trim()
    fun available(cur: String) = (wallet[cur] ?: 0.0) - (walletBlocked[cur] ?: 0.0)
    fun exAvailable(cur: String) = (exchange[cur] ?: 0.0) - (exchangeBlocked[cur] ?: 0.0)
}

class ActivityEntry(val text: String, val type: String, val postId: String, val at: Long = nowSec())

class PhoneEntry(val name: String, val phone: String, val email: String)

class Session(val token: String, val userId: String, val deviceId: String) {
    var createdAt = nowSec()
    /** When the transaction PIN was last verified on this session (0 = never). */
    var pinVerifiedAt = 0L
    /** Set when a newer token replaced this one; the old one then works for a short grace time. */
    var replacedAt = 0L
    /** The device's FCM token sent with the login, where this session's pushes go. */
    var pushToken = ""
}

class Bid(val userId: String, var amount: Double, var fee: Double, var at: Long = nowSec())

class Ownership(val ownerId: String, val previousOwnerId: String, val price: Double, val fee: Double, val priceType: String, val at: Long = nowSec())

/** Anything that is bought and sold with ITD: a post or a hashtag (through its trade id). */
abstract class Tradable(val tradeId: String) {
    var ownerId: String? = null
    var askPrice = 0.0
    val bids = linkedMapOf<String, Bid>()
    val owners = mutableListOf<Ownership>()
    var lifetimeEarning = 0.0
    var lastPayout = 0.0
    var askEditAttempts = 0
    abstract val isHashtag: Boolean
    fun highestBid(): Bid? = bids.values.maxByOrNull { it.amount }
}

class Post(
    val id: String,
    val creatorId: String,
    var type: String,
    var caption: String,
    var hashtags: List<String>,
    var commentStatus: Int,
    var tradable: Int,
    var mediaId: String?,
    var mediaType: String?
) : Tradable(id) {
    override val isHashtag = false
    val createdAt = nowSec()
    var updatedAt = createdAt
    var latitude = ""
    var longitude = ""
    val likes = linkedMapOf<String, Long>()
    val shares = mutableListOf<Pair<String, Long>>()
    val bookmarks = linkedSetOf<String>()
    val reports = mutableListOf<Triple<String, Int, String>>()
    var deleted = false
    var interactions = 0L
}

class Keyword(val id: String, val name: String) : Tradable("k$id") {
    override val isHashtag = true
    val createdAt = nowSec()
    val followers = linkedSetOf<String>()
    var pinPostId = ""
}

class Comment(val id: String, val postId: String, val userId: String, var text: String, val parentId: String) {
    val createdAt = nowSec()
    var updatedAt = createdAt
    var deleted = false
}

class Notification(val id: Long, val userId: String, val title: String, val objectType: String, val objectId: String, val image: String, val type: String) {
    val createdAt = nowSec()
    var read = false
}

class TradeRecord(val item: Tradable, val sellerId: String?, val buyerId: String, val price: Double, val senderFee: Double, val receiverFee: Double, val via: String) {
    val at = nowSec()
}

class WalletTx(
    val id: String,
    val senderId: String?,
    val receiverId: String?,
    val amount: Double,
    val senderFee: Double,
    val receiverFee: Double,
    val currency: String,
    val type: String,
    val comment: String,
    val reference: String = ""
) {
    val at = nowSec()
    var status = 1
}

class PayRequest(val id: String, val requesterId: String, val payerId: String, val amount: Double, val currency: String, val comment: String) {
    val createdAt = nowSec()
    var updatedAt = createdAt
    var status = "Pending"
    var reason = ""
}

class WalletContact(val id: String, val ownerId: String, val contactUserId: String, var note: String, var name: String)

class SendQuote(val receiverId: String, val amount: Double, val fee: Double, val currency: String, val comment: String)

class Order(val id: Int, val userId: String, val symbol: String, val side: String, val price: Double, val quantity: Double) {
    val createdAt = nowSec()
    var updatedAt = createdAt
    var remaining = quantity
    var status = "open"
    var fee = 0.0
    val transactionId = hex(8)
}

class Fill(val id: Int, val order: Order, val matched: Order, val price: Double, val quantity: Double, val fee: Double) {
    val at = nowSec()
}

class Transfer(val id: Int, val userId: String, val amount: Double, val currency: String, val transferType: String, val paymentMethod: String, val fees: Double, val remarks: String) {
    val at = nowSec()
    val txId = hex(16)
    var status = "Completed"
    var refId = ""
}

class Withdrawal(val id: String, val userId: String, val quantity: Double, val fee: Double, val currency: String, val paypalId: String) {
    val at = nowSec()
    var otp = otpCode()
    var status = "Pending"
}

class Chat(val id: String, val a: String, val b: String) {
    val messages = mutableListOf<ChatMsg>()
    /** Per user, how many of the messages that user cleared away. */
    val clearedAt = mutableMapOf<String, Long>()
    fun other(userId: String) = if (a == userId) b else a
}

class ChatMsg(val id: String, val chatId: String, val userId: String, val text: String) {
    val createdAt = nowSec()
    var read = 0
}

/** All of the server's state; a fresh one per start. */
class Store {
    var baseUrl = ""
    private var seq = 100L
    fun nextId(): String = (++seq).toString()
    fun nextInt(): Int = (++seq).toInt()

    val mails = mutableListOf<Mail>()
    val devices = linkedMapOf<String, Device>()
    val users = linkedMapOf<String, User>()
    val sessions = linkedMapOf<String, Session>()
    /** OTPs by "purpose:email". */
    val otps = mutableMapOf<String, String>()
    val media = linkedMapOf<String, Pair<String, ByteArray>>()
    val posts = linkedMapOf<String, Post>()
    val keywords = linkedMapOf<String, Keyword>()
    val comments = linkedMapOf<String, Comment>()
    val notifications = mutableListOf<Notification>()
    val trades = mutableListOf<TradeRecord>()
    val walletTxs = mutableListOf<WalletTx>()
    val payRequests = mutableListOf<PayRequest>()
    val contacts = mutableListOf<WalletContact>()
    val quotes = mutableMapOf<String, SendQuote>()
    val orders = mutableListOf<Order>()
    val fills = mutableListOf<Fill>()
    val transfers = mutableListOf<Transfer>()
    val withdrawals = linkedMapOf<String, Withdrawal>()
    val chats = linkedMapOf<String, Chat>()
    val verificationFiles = mutableMapOf<String, List<Part>>()
    val contactUploads = mutableListOf<Pair<String, Any>>()
    /** The live-comment socket's events, as received (see CommentSocket). */
    val socketEvents = mutableListOf<SocketEvent>()
    /** Each user's last phone-contacts sync: when (seconds) and the contacts sent (name, number, e-mail). */
    val phoneBooks = mutableMapOf<String, Pair<Long, List<PhoneEntry>>>()
    /** The last exchange price of 1 ITD in USDC (the starting rate until the first trade). */
    var lastRate = 0.05
    /** App versions (the app asks with its own): below the minimum an update is forced, below the latest it is offered. */
    var minAppVersion = 1
    var latestAppVersion = 25
    /** Whether hashtags are traded (the app then opens the trading hashtag page). */
    var hashtagTrading = true
    fun itdInUsd(itd: Double) = round2(itd * lastRate * USDC_RATE)

    fun mail(to: String, subject: String, body: String) {
        mails += Mail(to, subject, body)
        println("[stub-server] mail to $to: $body")
    }

    /** The mailed codes (sign-up, forgot password, PIN reset) have 4 digits: the app's code screens have 4 boxes. */
    fun sendOtp(purpose: String, email: String): String {
        val code = (1000 + random.nextInt(9000)).toString()
        otps["$purpose:${email.lowercase()}"] = code
        mail(email, "Your $purpose code", "OTP $code")
        return code
    }

    fun checkOtp(purpose: String, email: String, code: String?): Boolean =
        code != null && otps["$purpose:${email.lowercase()}"] == code.trim()

    fun user(id: String?): User? = users[id]
    fun byEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), true) }
    fun byHandle(handle: String): User? = users.values.firstOrNull { it.handle.equals(handle.trim().removePrefix("@"), true) }
    /** A user named by id, handle ("@x" or "x") or e-mail. */
    fun find(key: String): User? = users[key.trim()] ?: byHandle(key) ?: byEmail(key)
    fun byWallet(address: String): User? = users.values.firstOrNull { it.walletAddress.equals(address.trim(), true) }

    fun keyword(name: String): Keyword? = keywords.values.firstOrNull { it.name.equals(name.trim().removePrefix("#"), true) }
    fun keywordOrNew(name: String): Keyword = keyword(name) ?: Keyword(nextId(), name.trim().removePrefix("#")).also { keywords[it.id] = it }
    fun tradable(id: String): Tradable? = posts[id]?.takeUnless { it.deleted } ?: keywords.values.firstOrNull { it.tradeId == id || it.id == id }

    fun notify(to: String, title: String, objectType: String, objectId: String, image: String = "", type: String = objectType) {
        notifications += Notification(seq++, to, title, objectType, objectId, image, type)
    }

    fun log(user: User, text: String, type: String, postId: String) { user.activity += ActivityEntry(text, type, postId) }
}
