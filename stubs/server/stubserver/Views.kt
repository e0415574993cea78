// Stand-in for the app's backend (for tests and local runs): the JSON forms of the stub server's
// state as the app's models read them (field names from their @SerializedName annotations or
// Kotlin/Java field names), seen by a given user.
package stubserver

import com.google.gson.JsonObject

fun Store.mediaUrl(id: String?): String = if (id.isNullOrEmpty()) "" else "${baseUrl}media/$id"

/** Keeps an uploaded file in memory and returns its id (served back at <base>media/<id>). */
fun Store.keepFile(part: Part?): String? {
    if (part == null || part.bytes.isEmpty()) return null
    val id = hex(8)
    media[id] = part.contentType to part.bytes
    return id
}

/** FollowStatus: 1 not following, 2 following, 3 requested. */
fun followStatus(viewer: User?, target: User): Int = when {
    viewer == null -> 1
    target.followers.contains(viewer.id) -> 2
    target.requestsIn.contains(viewer.id) -> 3
    else -> 1
}

fun Store.postCount(u: User) = posts.values.count { !it.deleted && it.creatorId == u.id }

fun Store.userJson(u: User, viewer: User?, chatId: String = ""): JsonObject = obj(
    "user_id" to u.id, "id" to u.id, "account_handle" to u.handle, "email" to u.email,
    "first_name" to u.firstName, "last_name" to u.lastName, "image" to u.image,
    "is_follow" to followStatus(viewer, u), "is_blocked" to if (viewer?.blocked?.contains(u.id) == true) 1 else 0,
    "message" to "", "is_verify" to u.isVerify, "post_count" to postCount(u).toString(),
    "followings" to u.following.size.toString(), "followers" to u.followers.size.toString(), "chat_id" to chatId
)

fun userList(list: List<JsonObject>, page: Int, size: Int = PAGE_SIZE) =
    obj("list" to list.page(page, size), "total_pages" to pages(list.size, size))

fun preferences(u: User): JsonObject = obj(
    "activity_privacy_setting" to 1, "auto_askprice" to u.autoAskPrice, "commenting_setting" to u.commentSetting,
    "currency_preference" to u.currency, "email_notification" to u.notificationPrefs["email"],
    "post_privacy_setting" to 1, "private_account" to u.privateAccount, "push_notification" to u.notificationPrefs["push"],
    "user_active" to if (u.active) 1 else 0, "notification_count" to 0, "is_verify" to u.isVerify,
    "currency_rate" to currencyRate(u.currency).toString()
) + JsonObject().also { o -> u.notificationPrefs.forEach { (k, v) -> o.addProperty(k, v) } }

val currencies = linkedMapOf("USD" to ("United States" to 1.0), "EUR" to ("European Union" to 0.92), "GBP" to ("United Kingdom" to 0.79), "INR" to ("India" to 83.0), "JPY" to ("Japan" to 150.0))
fun currencyRate(code: String) = currencies[code]?.second ?: 1.0

fun Store.loginJson(u: User): JsonObject = obj(
    "user_id" to u.id, "profile_pic" to u.image, "first_name" to u.firstName, "last_name" to u.lastName,
    "account_handle" to u.handle, "email" to u.email, "fee" to tradeFeePercent, "wallet_address" to u.walletAddress,
    "gender" to u.gender, "followings" to u.following.size, "is_tpin_set" to (u.tpin != null), "prefereces" to preferences(u)
)

fun userDetailJson(u: User): JsonObject = obj(
    "user_id" to u.id, "first_name" to u.firstName, "last_name" to u.lastName, "account_handle" to u.handle,
    "email" to u.email, "signup_mode" to "email", "profile_pic" to u.image, "user_desc" to u.description,
    "gender" to u.gender, "dob" to u.dob, "country_id" to u.countryId, "country_name" to placeName(u.countryId),
    "state_id" to u.stateId, "state_name" to placeName(u.stateId), "city_id" to u.cityId, "city_name" to placeName(u.cityId),
    "mobile_number" to u.mobile, "postal_code" to u.postal, "hobbies" to u.hobbies
)

/** The TPINModel / VerifyOTP.DataBean / ChangeTpinModel shape. */
fun userTokenJson(u: User, token: String): JsonObject = obj(
    "user_id" to u.id, "userId" to u.id, "mobile_number" to u.mobile, "first_name" to u.firstName, "last_name" to u.lastName,
    "handle" to u.handle, "email" to u.email, "token" to token, "signup_mode" to "email",
    "creation_time" to dateText(u.createdAt), "updated_at" to dateText(u.updatedAt), "is_tpin_set" to (u.tpin != null)
)

fun postTypeName(type: String) = when (type) { "2" -> "video"; "3" -> "text"; else -> "image" }

fun Store.lastTrade(item: Tradable): TradeRecord? = trades.lastOrNull { it.item === item }

fun Store.postJson(p: Post, v: User?): JsonObject {
    val creator = user(p.creatorId)!!
    val owner = user(p.ownerId) ?: creator
    val hb = p.highestBid()
    val last = lastTrade(p)
    val myBid = v?.let { p.bids[it.id] }
    val share = p.shares.lastOrNull()
    return obj(
        "post_url" to (if (p.type == "2") mediaUrl(p.mediaId) else "${baseUrl}post/${p.id}"),
        "user_id" to creator.id, "post_id" to p.id, "id" to p.id, "post_type" to postTypeName(p.type),
        "owner_id" to owner.id, "share_from" to (share?.first ?: ""), "share_user_id" to (share?.first ?: ""),
        "share_actor_name" to (share?.let { user(it.first)?.name } ?: ""), "share_date" to (share?.let { dateText(it.second) } ?: ""),
        "post_data_scope_setting" to 1, "post_data_ask_price" to p.askPrice, "post_data_description" to p.caption,
        "post_data_allow_comments" to p.commentStatus, "highest_bid" to (hb?.amount ?: 0.0), "highestbid_userid" to (hb?.userId ?: ""),
        "post_mybid" to (myBid?.amount ?: 0.0), "place_bid" to (myBid?.amount ?: 0.0),
        "is_pin" to if (keywords.values.any { it.pinPostId == p.id }) 1 else 0,
        "is_trade" to p.tradable, "is_tradable" to p.tradable, "isTradeOpen" to (p.tradable == 1),
        "post_data_share_count" to p.shares.size, "post_data_comment_count" to comments.values.count { it.postId == p.id && !it.deleted },
        "post_data_like_count" to p.likes.size, "post_owner_count" to p.owners.size,
        "approximate_balance" to itdInUsd(v?.available("ITD") ?: 0.0), "total_available_balance" to (v?.available("ITD") ?: 0.0),
        "hide_status" to if (v?.hiddenUsers?.contains(creator.id) == true || v?.muted?.contains(creator.id) == true) 1 else 0,
        "report_status" to if (p.reports.any { it.first == v?.id }) 1 else 0,
        "post_image" to mediaUrl(p.mediaId), "ownwer_full_name" to owner.name, "owner_full_name" to owner.name,
        "updated_at" to p.updatedAt, "created_at" to p.createdAt, "sold_price" to (last?.price ?: 0.0),
        "is_share" to 0, "share_status" to if (p.shares.any { it.first == v?.id }) 1 else 0,
        "purchased_price" to (p.owners.lastOrNull()?.price ?: 0.0), "like_status" to if (v != null && p.likes.containsKey(v.id)) 1 else 0,
        "bookmark_status" to if (v != null && p.bookmarks.contains(v.id)) 1 else 0,
        "is_follow" to followStatus(v, creator), "is_verify" to creator.isVerify, "is_private_account" to creator.privateAccount,
        "trade_to" to (last?.buyerId?.let { user(it)?.handle } ?: ""), "trade_from" to (last?.sellerId?.let { user(it)?.handle } ?: ""),
        "trade_price" to (last?.price ?: 0.0), "trade_date" to (last?.let { dateText(it.at) } ?: ""),
        "trade_user_id" to (last?.buyerId ?: ""), "trade_actor_name" to (last?.buyerId?.let { user(it)?.name } ?: ""),
        "traded_handle" to (last?.buyerId?.let { user(it)?.handle } ?: ""),
        "post_trade_id" to p.tradeId, "interaction" to p.interactions, "post_hash_tags" to p.hashtags.joinToString(","),
        "askprice_edit_attempt" to p.askEditAttempts.toString(), "email" to creator.email,
        "first_name" to creator.firstName, "last_name" to creator.lastName, "account_handle" to creator.handle,
        "image" to creator.image, "earning" to p.lifetimeEarning, "activity_strip" to activityStrip(p)
    )
}

fun Store.activityStrip(p: Post): String {
    val last = lastTrade(p) ?: return ""
    return "@${user(last.buyerId)?.handle} bought this for ${last.price} ITD"
}

fun Store.commentJson(c: Comment, withSubs: Boolean = true): JsonObject {
    val u = user(c.userId)!!
    val subs = comments.values.filter { it.parentId == c.id && !it.deleted }
    return obj(
        "id" to c.id, "comment_count" to comments.values.count { it.postId == c.postId && !it.deleted },
        "sub_comment_count" to subs.size, "subcomments" to if (withSubs) subs.take(3).map { commentJson(it, false) } else emptyList<Any>(),
        "user_id" to u.id, "post_id" to c.postId, "comment" to c.text, "parent_id" to c.parentId,
        "created_at" to c.createdAt, "updated_at" to c.updatedAt, "first_name" to u.firstName,
        "last_name" to u.lastName, "account_handle" to u.handle, "image" to u.image, "email" to u.email,
        "todays_credits_earned" to 0, "total_available_activity" to 0, "consumed_activity" to 0
    )
}

/** The fields KeywordDetailsModel, TradeSearchHastag, Keyword and HashTagDetailedModel share. */
fun Store.keywordJson(k: Keyword, v: User?): JsonObject {
    val owner = user(k.ownerId)
    val hb = k.highestBid()
    val myBid = v?.let { k.bids[it.id] }
    val kposts = posts.values.filter { !it.deleted && it.hashtags.any { h -> h.equals(k.name, true) } }
    val pin = posts[k.pinPostId]?.takeUnless { it.deleted }
    val image = pin ?: kposts.lastOrNull { it.mediaId != null }
    return obj(
        "bid_amount" to (myBid?.amount ?: 0.0), "place_bid" to (myBid?.amount ?: 0.0),
        "follow_status" to if (v != null && k.followers.contains(v.id)) 2 else 1, "followers" to k.followers.size,
        "highest_bid" to (hb?.amount ?: 0.0), "highestbid_userid" to (hb?.userId ?: ""),
        "interaction" to kposts.sumOf { it.likes.size + it.shares.size }, "is_pin" to if (pin != null) 1 else 0,
        "is_sold" to if (owner != null) 1 else 0, "is_verify" to (owner?.isVerify ?: 0), "keyword" to "#${k.name}",
        "keyword_id" to k.id, "owner_account_handle" to (owner?.handle ?: ""), "owner_full_name" to (owner?.name ?: ""),
        "owner_id" to (owner?.id ?: ""), "owner_count" to k.owners.size, "owner_status" to when { owner == null -> 3; owner.id == v?.id -> 1; else -> 2 },
        "pin_post_id" to k.pinPostId, "post_count" to kposts.size, "post_data_ask_price" to k.askPrice,
        "post_id" to k.tradeId, "post_trade_id" to k.tradeId, "post_image" to mediaUrl(image?.mediaId), "image" to mediaUrl(image?.mediaId),
        "total_available_balance" to (v?.available("ITD")?.toInt() ?: 0), "user_id" to (v?.id ?: ""),
        "lifetime_earning" to k.lifetimeEarning, "last_payout" to k.lastPayout, "created_at" to k.createdAt
    )
}

/** keywordListModel rows: the name goes without "#" (the list adds it). */
fun Store.keywordListItem(k: Keyword, v: User?): JsonObject = obj(
    "keyword_id" to k.id, "keyword" to k.name, "created_at" to k.createdAt,
    "follow_status" to if (v != null && k.followers.contains(v.id)) 2 else 1,
    "post_count" to posts.values.count { !it.deleted && it.hashtags.any { h -> h.equals(k.name, true) } }
)

/** Posts a viewer may see: not deleted, creator not blocked either way, creator's posts not hidden. */
fun Store.visiblePosts(v: User): List<Post> = posts.values.filter { p ->
    val c = user(p.creatorId)!!
    !p.deleted && !v.blocked.contains(c.id) && !c.blocked.contains(v.id) && !v.hiddenUsers.contains(c.id) &&
        (c.privateAccount == 0 || c.id == v.id || c.followers.contains(v.id))
}.sortedByDescending { it.id.toLong() }
