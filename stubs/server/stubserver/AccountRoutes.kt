// Stand-in for the app's backend (for tests and local runs): account and auth routes — device
// registration, app update and feature flags, sign-up with an e-mailed OTP, login/logout and the
// session token, password and PIN reset, profile, settings, account details, referral and FTUE tasks.
package stubserver

import com.google.gson.JsonObject

/** Reference places: id to (name, parent id). */
val places: Map<Int, Pair<String, Int>> = linkedMapOf(
    1 to ("United States" to 0), 2 to ("India" to 0), 3 to ("United Kingdom" to 0),
    11 to ("California" to 1), 12 to ("New York" to 1), 21 to ("Maharashtra" to 2), 22 to ("Karnataka" to 2), 31 to ("England" to 3),
    111 to ("Los Angeles" to 11), 112 to ("San Francisco" to 11), 121 to ("New York City" to 12), 122 to ("Buffalo" to 12),
    211 to ("Mumbai" to 21), 212 to ("Pune" to 21), 221 to ("Bengaluru" to 22), 311 to ("London" to 31), 312 to ("Manchester" to 31)
)

fun placeName(id: String): String = id.toIntOrNull()?.let { places[it]?.first.orEmpty() } ?: id
fun placesUnder(parent: Int) = places.filter { it.value.second == parent }.map { obj("id" to it.key, "name" to it.value.first) }

val deactivationReasons = listOf("I need a break", "I have privacy concerns", "I get too many notifications", "I have another account", "Other")
val reportReasons = listOf("Spam", "Nudity or sexual content", "Hate speech", "Violence", "False information", "Other")

const val PIN_SESSION_SECONDS = 600L
const val FTUE_REWARD = 5.0
const val INTRO_VIDEO_URL = "https://www.youtube.com/watch?v=intro-video"
val ftueVerbs = linkedMapOf(
    "watch" to "Watch the intro video", "like" to "Like a post", "share" to "Share a post", "create" to "Create your first post",
    "follow" to "Follow someone", "set_ask" to "Set an ask price", "place_bid" to "Place a bid"
)

/** The signed-in call's session must have verified the transaction PIN lately, else 428. */
fun Store.requirePin(c: Call) {
    val s = sessions[c.token] ?: fail(401, "Session expired, please log in again")
    if (nowSec() - s.pinVerifiedAt > PIN_SESSION_SECONDS) fail(428, "Your PIN session has expired, please enter your PIN")
}

/** First time a user does an FTUE task, it is marked done and rewarded. */
fun Store.doVerb(u: User, verb: String) {
    if (verb in ftueVerbs && u.verbsDone.add(verb)) pay(null, u, FTUE_REWARD, 0.0, 0.0, "ITD", "ftueEarnings", "Task: ${ftueVerbs[verb]}")
}

fun Store.newSession(u: User, deviceId: String): String {
    val token = hex(24)
    sessions[token] = Session(token, u.id, deviceId)
    return token
}

private fun validPin(p: String?) = p != null && p.length == 6 && p.all { it.isDigit() }

fun accountRoutes(r: Router, s: Store) {
    r.post("v1/user/device-register", open = true) { c ->
        val id = c.need("device_id")
        val d = s.devices.getOrPut(id) { Device(id, c.f("device_type") ?: "", c.f("device_platform") ?: "", c.f("device_imei") ?: "0") }
        ok(obj("public_key" to d.publicKey, "private_key" to d.privateKey), "Device registered")
    }
    r.get("v1/forceupdate/{version}", open = true) { c ->
        val version = c.pInt("version")
        val flag = if (version < s.minAppVersion) "frc" else if (version < s.latestAppVersion) "opt" else "none"
        ok(obj(
            // A signed-in caller is asked for its phone contacts, with the time of its last sync.
            "contact_sync" to if (c.user != null) 1 else 0, "sync_date" to (s.phoneBooks[c.user?.id]?.first ?: 0L).toString(), "version_flag" to flag, "is_hashtag" to s.hashtagTrading, "is_exchange" to true,
            "is_socket" to 0, "version_message" to if (flag == "none") "" else "Version ${s.latestAppVersion} of the app is out.", "cdn_image_path" to "${s.baseUrl}media/", "cdn_video_path" to "${s.baseUrl}media/",
            "is_withdraw" to true, "is_deposit" to true
        ))
    }
    r.get("v1/user/get/countries", open = true) { ok(placesUnder(0)) }
    r.get("v1/user/get/states/{country_id}", open = true) { c -> ok(placesUnder(c.pInt("country_id"))) }
    r.get("v1/user/get/cities/{state_id}", open = true) { c -> ok(placesUnder(c.pInt("state_id"))) }

    r.post("v1/user/register", open = true) { c ->
        val email = c.need("email")
        val handle = c.need("handle").removePrefix("@")
        val password = c.need("password")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(400, "Please enter a valid email", errCode = 58)
        if (s.byEmail(email) != null) fail(400, "This email is already registered", errCode = 58)
        if (!Regex("[A-Za-z0-9_.]{3,30}").matches(handle)) fail(400, "A handle has 3 to 30 letters, digits, _ or .", errCode = 32)
        if (s.byHandle(handle) != null) fail(400, "This handle is already taken", errCode = 31)
        if (password.length < 6) fail(400, "The password needs at least 6 characters")
        if (c.f("confirm_password") != null && c.f("confirm_password") != password) fail(400, "The passwords do not match")
        val invite = c.f("invite_code")?.trim().orEmpty()
        val referrer = if (invite.isEmpty()) null else s.users.values.firstOrNull { it.inviteCode.equals(invite, true) } ?: fail(400, "The invite code is not valid")
        val u = User(s.nextId(), email.trim(), handle, password, c.f("first_name")?.trim().orEmpty(), c.f("last_name")?.trim().orEmpty())
        u.mobile = c.f("mobile_number").orEmpty()
        u.referredBy = referrer?.id
        s.users[u.id] = u
        s.sendOtp("signup", u.email)
        ok(obj("message" to "A verification code was sent to ${u.email}"))
    }
    r.post("v1/user/verify-account", open = true) { c ->
        val u = s.byEmail(c.need("email")) ?: fail(404, "No account with this email")
        if (!s.checkOtp("signup", u.email, c.f("otp"))) fail(400, "The code is not valid")
        s.otps.remove("signup:${u.email.lowercase()}")
        if (!u.emailVerified) {
            u.emailVerified = true
            s.user(u.referredBy)?.let { ref -> s.pay(null, ref, 10.0, 0.0, 0.0, "ITD", "referral", "Referral: @${u.handle} joined") }
        }
        val token = s.newSession(u, c.headers.getFirst("x-mac-token") ?: "")
        ok(obj("errCode" to 200, "errMsg" to "Account verified", "data" to userTokenJson(u, token)), "Account verified", headers = mapOf("x-auth-token" to token))
    }
    r.post("v1/user/resend-code", open = true) { c ->
        val u = s.byEmail(c.need("email")) ?: fail(404, "No account with this email")
        val purpose = if (c.f("type") == "forgot") "forgot" else "signup"
        if (purpose == "signup" && u.emailVerified) fail(400, "This account is already verified")
        s.sendOtp(purpose, u.email)
        ok(obj("message" to "A new code was sent to ${u.email}"))
    }
    r.post("v1/user/login", open = true) { c ->
        val name = c.need("email")
        val u = s.byEmail(name) ?: s.byHandle(name)
        if (u == null || u.password != c.f("password")) fail(400, "Invalid email or password")
        if (!u.emailVerified) {
            s.sendOtp("signup", u.email)
            fail(403, "Please verify your account with the code sent to ${u.email}")
        }
        if (!u.active) fail(420, "Your account is deactivated")
        val token = s.newSession(u, c.f("device_id").orEmpty())
        s.sessions[token]!!.pushToken = c.f("firebase_token").orEmpty()
        ok(s.loginJson(u), "Login successful", headers = mapOf("x-auth-token" to token))
    }
    r.post("v1/user/logout") { c ->
        s.sessions.remove(c.token)
        ok(obj("message" to "Logged out"))
    }
    r.post("v1/user/forgot-password", open = true) { c ->
        val u = s.byEmail(c.need("email")) ?: fail(404, "No account with this email")
        s.sendOtp("forgot", u.email)
        ok(obj("errCode" to 200, "errMsg" to "A reset code was sent to ${u.email}"))
    }
    r.post("v1/user/forgot-password/verify", open = true) { c ->
        val u = s.byEmail(c.need("email")) ?: fail(404, "No account with this email")
        if (!s.checkOtp("forgot", u.email, c.f("otp"))) fail(400, "The code is not valid")
        ok(obj("message" to "Code verified"))
    }
    r.post("v1/user/forgot-password/reset", open = true) { c ->
        val u = s.byEmail(c.need("email")) ?: fail(404, "No account with this email")
        if (!s.checkOtp("forgot", u.email, c.f("otp"))) fail(400, "The code is not valid")
        val pw = c.need("password")
        if (pw != c.f("password_confirmation")) fail(400, "The passwords do not match")
        if (pw.length < 6) fail(400, "The password needs at least 6 characters")
        u.password = pw
        s.otps.remove("forgot:${u.email.lowercase()}")
        s.sessions.values.removeIf { it.userId == u.id }
        ok(obj("message" to "Your password was reset"))
    }
    r.post("v1/account/changepassword") { c ->
        val u = c.me
        if (u.password != c.f("old_password")) fail(400, "The old password is wrong")
        val pw = c.need("new_password")
        if (pw != c.f("confirm_new_password")) fail(400, "The passwords do not match")
        if (pw.length < 6) fail(400, "The password needs at least 6 characters")
        u.password = pw
        ok(obj("message" to "Password changed"))
    }

    // ---- transaction PIN ----
    r.post("v1/tpin/set_tpin_new") { c ->
        val pin = c.f("tpin")
        if (!validPin(pin)) fail(400, "The PIN must be 6 digits")
        if (pin != c.f("confirm_tpin")) fail(400, "The PINs do not match")
        c.me.tpin = pin
        s.sessions[c.token]?.pinVerifiedAt = nowSec()
        ok(obj("message" to "PIN set"))
    }
    r.post("v1/tpin/verify_tpin") { c ->
        val u = c.me
        if (u.tpin == null) fail(400, "No PIN is set")
        if (u.tpin != c.f("tpin")) fail(400, "Incorrect PIN")
        s.sessions[c.token]?.pinVerifiedAt = nowSec()
        ok(obj("message" to "PIN verified"))
    }
    r.post("v1/tpin/change_tpin") { c ->
        val u = c.me
        if (u.tpin != c.f("old_tpin")) fail(400, "The old PIN is wrong")
        val pin = c.f("tpin")
        if (!validPin(pin)) fail(400, "The PIN must be 6 digits")
        if (pin != c.f("confirm_tpin")) fail(400, "The PINs do not match")
        u.tpin = pin
        ok(obj("message" to "PIN changed"))
    }
    r.get("v1/tpin/forgot_tpin") { c ->
        val u = c.me
        s.sendOtp("tpin", u.email)
        val msg = "A code to reset your PIN was sent to ${u.email}"
        Reply(200, obj("errCode" to 200, "errMsg" to msg, "message" to msg, "data" to obj("message" to msg)))
    }
    r.post("v1/tpin/verify_forgot_tpin") { c ->
        val u = c.me
        if (!s.checkOtp("tpin", u.email, c.f("token"))) fail(400, "The code is not valid")
        ok(userTokenJson(u, c.f("token")!!.trim()), "Code verified")
    }
    r.post("v1/tpin/reset_tpin") { c ->
        val u = c.me
        if (!s.checkOtp("tpin", u.email, c.f("token"))) fail(400, "The code is not valid")
        val pin = c.f("new_tpin")
        if (!validPin(pin)) fail(400, "The PIN must be 6 digits")
        if (pin != c.f("confirm_tpin")) fail(400, "The PINs do not match")
        u.tpin = pin
        s.otps.remove("tpin:${u.email.lowercase()}")
        ok(obj("message" to "PIN reset"))
    }

    // ---- profile ----
    r.get("v1/profile/get-user-detail") { c -> ok(userDetailJson(c.me)) }
    r.post("v1/profile/update-user-detail") { c ->
        val u = c.me
        c.f("handle")?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() && !it.equals(u.handle, true) }?.let { h ->
            if (!Regex("[A-Za-z0-9_.]{3,30}").matches(h)) fail(400, "A handle has 3 to 30 letters, digits, _ or .")
            if (s.byHandle(h) != null) fail(400, "This handle is already taken")
            u.handle = h
        }
        c.f("email")?.trim()?.takeIf { it.isNotEmpty() && !it.equals(u.email, true) }?.let { e ->
            if (s.byEmail(e) != null) fail(400, "This email is already registered")
            u.email = e
        }
        c.f("first_name")?.let { u.firstName = it.trim() }
        c.f("last_name")?.let { u.lastName = it.trim() }
        c.f("description")?.let { u.description = it }
        c.f("hobbies")?.let { u.hobbies = it }
        c.f("gender")?.let { u.gender = it }
        c.f("mobile_number")?.let { u.mobile = it }
        c.f("dob")?.let { u.dob = it }
        c.f("country")?.let { u.countryId = it }
        c.f("state")?.let { u.stateId = it }
        c.f("city")?.let { u.cityId = it }
        c.f("pincode")?.let { u.postal = it }
        s.keepFile(c.files().firstOrNull())?.let { u.image = s.mediaUrl(it) }
        u.updatedAt = nowSec()
        ok(userDetailJson(u), "Profile updated")
    }
    r.delete("v1/profile/deleteimage") { c ->
        c.me.image = ""
        ok(obj("message" to "Profile photo removed"))
    }

    // ---- account details and settings ----
    fun details(c: Call): JsonObject {
        val v = c.me
        val u = s.find(c.p("handleOrUserId")) ?: fail(404, "User not found")
        if (u.blocked.contains(v.id)) fail(404, "User not found")
        return obj(
            "user_id" to u.id, "account_handle" to u.handle, "email" to u.email, "first_name" to u.firstName,
            "last_name" to u.lastName, "image" to u.image, "post_count" to s.postCount(u),
            "traded_post_count" to s.trades.count { it.buyerId == u.id || it.sellerId == u.id },
            "followed_hashtags" to u.followedKeywords.size, "hashtag_count" to s.keywords.values.count { it.ownerId == u.id },
            "followers" to u.followers.size, "description" to u.description, "followings" to u.following.size,
            "is_follow" to followStatus(v, u), "is_blocked" to if (v.blocked.contains(u.id)) 1 else 0,
            "is_private" to u.privateAccount, "is_mute" to if (v.muted.contains(u.id)) 1 else 0, "is_verify" to u.isVerify
        )
    }
    r.get("v1.1/account/accountdetails/{handleOrUserId}") { c -> ok(details(c)) }
    r.get("v1.1/account/accountcount/{handleOrUserId}") { c -> ok(details(c)) }
    r.post("v1/account/askpricesetting") { c ->
        val amount = c.num("amount")
        if (amount < 0) fail(400, "The ask price cannot be negative")
        c.me.autoAskPrice = amount
        ok(obj("message" to "Auto ask price saved"))
    }
    r.post("v1/account/commentsetting") { c -> c.me.commentSetting = c.int("flag", 1); ok(obj("message" to "Comment setting saved")) }
    r.post("v1/account/privateaccount") { c ->
        val u = c.me
        u.privateAccount = if (c.int("flag") == 1) 1 else 0
        if (u.privateAccount == 0) {
            u.requestsIn.forEach { id -> s.user(id)?.let { f -> f.following += u.id; u.followers += f.id } }
            u.requestsIn.clear()
        }
        ok(obj("message" to if (u.privateAccount == 1) "Your account is private" else "Your account is public"))
    }
    r.post("v1/account/notificationsetting") { c ->
        val type = c.need("type")
        if (type !in c.me.notificationPrefs) fail(400, "Unknown notification type")
        c.me.notificationPrefs[type] = c.int("flag")
        ok(obj("message" to "Notification setting saved"))
    }
    r.get("v1/account/currencylist") { ok(currencies.map { obj("code" to it.key, "country" to it.value.first) }) }
    r.post("v1/account/updatecurrencytype") { c ->
        val code = c.need("currency_type").substringBefore(':').trim()
        if (code !in currencies) fail(400, "Unknown currency")
        c.me.currency = code
        ok(obj("message" to "Currency preference saved"))
    }
    r.get("v1/account/deactivationreasons") { ok(deactivationReasons.mapIndexed { i, t -> obj("id" to i + 1, "reason" to t, "is_textarea" to if (t == "Other") 1 else 0, "is_active" to 1) }) }
    r.post("v1/account/deactivateaccount") { c ->
        val u = c.me
        if (!u.email.equals(c.f("email")?.trim(), true)) fail(400, "The email does not match this account")
        u.active = false
        s.sessions.values.removeIf { it.userId == u.id }
        ok(obj("message" to "Your account is deactivated"))
    }
    r.post("v1/account/activateaccount", open = true) { c ->
        val u = s.byEmail(c.need("email")) ?: s.byHandle(c.need("email")) ?: fail(404, "No account with this email")
        u.active = true
        ok(obj("message" to "Your account is active again"))
    }
    r.post("v1/account/requestverification") { c ->
        val u = c.me
        val files = c.files()
        if (files.size < 3) fail(400, "Please attach all three photos")
        u.verificationTags = c.f("hash_tags").orEmpty()
        s.verificationFiles[u.id] = files
        ok(obj("message" to "Your verification request was received"))
    }
    r.get("v1/account/activitylogs/{type}/{offset}") { c ->
        val type = c.p("type")
        val list = c.me.activity.filter { type == "all" || it.type == type }.reversed()
            .map { obj("activity" to it.text, "type" to it.type, "post_id" to it.postId, "timestamp" to it.at, "date" to dateText(it.at, "dd MMM yyyy")) }
        ok(obj("list" to list.page(c.pInt("offset")), "total_pages" to pages(list.size)))
    }

    // ---- referral ----
    fun level(u: User, n: Int): List<User> {
        var level = listOf(u)
        repeat(n) { level = s.users.values.filter { x -> level.any { it.id == x.referredBy } } }
        return level
    }
    r.get("v1/account/referral/earning") { c ->
        val u = c.me
        val earned = s.walletTxs.filter { it.receiverId == u.id && it.type == "referral" }.sumOf { it.amount }
        val l1 = level(u, 1)
        val deeper = (2..3).flatMap { level(u, it) }
        ok(obj(
            "above_level_1_accepted" to deeper.size, "above_level_1_converted" to deeper.count { it.emailVerified }, "above_level_1_earning" to 0.0,
            "level_1_accepted" to l1.size, "level_1_converted" to l1.count { it.emailVerified }, "level_1_earning" to earned,
            "invite_link" to "${s.baseUrl}invite/${u.inviteCode}", "message" to "Invite friends with code ${u.inviteCode}",
            "level_earning" to (1..3).map { n -> obj("level" to n, "rewards" to if (n == 1) 10.0 else 0.0, "total" to if (n == 1) earned else 0.0, "users" to level(u, n).size) }
        ))
    }
    r.get("v1/account/referral/userlist/{level}/{offset}") { c ->
        ok(level(c.me, c.pInt("level")).map { s.userJson(it, c.me) }.page(c.pInt("offset")))
    }
    r.post("v1/account/referral/email") { c ->
        val to = c.need("to")
        s.mail(to, "Invitation from @${c.me.handle}", "Join me on Selvotec: ${c.f("link").orEmpty()}")
        ok(obj("message" to "Invitation sent to $to"))
    }

    // ---- first-time tasks ----
    r.get("v1.1/ftue/showcards") { c ->
        val u = c.me
        val banners = ftueVerbs.entries.mapIndexed { i, (verb, text) ->
            // The app plays body_1_content for "watch" and opens the post body_1_link_android names for the post tasks.
            val postId = when (verb) {
                "set_ask" -> s.posts.values.lastOrNull { !it.deleted && it.ownerId == u.id }?.id
                "like", "share", "place_bid" -> s.visiblePosts(u).firstOrNull { it.ownerId != u.id }?.id
                else -> null
            }
            obj("id" to i + 1, "banner" to 2, "header_text" to text, "background" to s.mediaUrl("ftue-$verb"),
                "body_1_content" to if (verb == "watch") INTRO_VIDEO_URL else "Earn ${FTUE_REWARD.toInt()} ITD", "body_1_type" to if (verb == "watch") "video" else "text",
                "body_1_link_android" to postId, "body_2_content" to "$text to earn ${FTUE_REWARD.toInt()} ITD",
                "footer_btn_1_text" to if (verb in u.verbsDone) "Done" else "Start", "order" to (i + 1).toString(), "verb" to verb, "done" to (verb in u.verbsDone),
                "created_at" to dateText(u.createdAt), "updated_at" to dateText(u.createdAt))
        }
        val intro = obj("id" to 100, "banner" to 3, "header_text" to "How to use the app", "body_1_content" to INTRO_VIDEO_URL, "body_1_type" to "video", "order" to "1")
        val welcome = obj("id" to 0, "banner" to 1, "header_text" to "Welcome, ${u.firstName}", "body_1_content" to "Finish the tasks to earn ITD", "body_1_type" to "text", "order" to "0")
        ok(obj(
            "banners" to obj("banner_1" to listOf(welcome), "banner_2" to if (u.ftueSkipped) emptyList() else banners, "banner_3" to listOf(intro)),
            "balance" to obj("possible_claim" to (ftueVerbs.size * FTUE_REWARD).toString(), "claimed" to (u.verbsDone.size * FTUE_REWARD).toString())
        ))
    }
    r.get("v1.2/ftue/showcards") { c ->
        val u = c.me
        ok(obj(
            "balance" to obj("available" to ((ftueVerbs.size - u.verbsDone.size) * FTUE_REWARD).toString(), "claimed" to (u.verbsDone.size * FTUE_REWARD).toString()),
            "banners" to ftueVerbs.map { (verb, text) -> obj("amount" to FTUE_REWARD.toInt(), "done" to (verb in u.verbsDone), "header_text" to text, "verb" to verb) }
        ))
    }
    r.get("v1.1/ftue/skipftue") { c -> c.me.ftueSkipped = true; ok(obj("message" to "Tasks hidden")) }
    r.get("v1.1/ftue/videoaction") { c -> s.doVerb(c.me, "watch"); ok(obj("message" to "Video watched")) }
}
