// Stand-in for the app's backend (for tests and local runs): posts and feed routes — multipart post
// uploads kept in memory (served back from <base>media/<id>), the post limit and paid posts,
// timelines, trending search, post details, likes, shares, bookmarks, hides, reports, comments
// and replies (edit/delete), profile post lists and notifications.
package stubserver

import com.google.gson.JsonObject

const val FREE_POSTS_PER_DAY = 5
const val POST_CHARGE = 10.0

fun Store.postsToday(u: User) = posts.values.count { it.creatorId == u.id && nowSec() - it.createdAt < 86400 }

/** A post by id: 404 if there never was one, 412 (the app's "nothing to show") once it is deleted. */
fun Store.livePost(id: String): Post {
    val p = posts[id] ?: fail(404, "This post is no longer available")
    if (p.deleted) fail(412, "This post was deleted")
    return p
}

/** A post the viewer may open; 406 with the owner's handle when the account hides it. */
fun Store.viewablePost(id: String, v: User): Post {
    val p = livePost(id)
    val c = user(p.creatorId)!!
    if (c.blocked.contains(v.id) || (c.privateAccount == 1 && c.id != v.id && !c.followers.contains(v.id)))
        fail(406, "This account is private", obj("account_handle" to c.handle))
    return p
}

fun feedFilter(type: String): (Post) -> Boolean = when (type) {
    "image" -> { p -> p.type == "1" || p.type == "4" || p.type == "2" }
    "text" -> { p -> p.type == "3" }
    "video" -> { p -> p.type == "2" }
    "trade" -> { p -> p.tradable == 1 }
    else -> { _ -> true }
}

fun Store.tradeJson(t: TradeRecord): JsonObject {
    val seller = user(t.sellerId)
    val buyer = user(t.buyerId)!!
    val p = t.item as? Post
    val k = t.item as? Keyword
    return obj(
        "user_handle" to buyer.handle, "post_image" to mediaUrl(p?.mediaId), "post_id" to t.item.tradeId,
        "post_type" to if (p != null) "post" else "hashtag", "post_hash_tags" to (p?.hashtags?.joinToString(",") ?: k?.name.orEmpty()),
        "bid_amount" to t.price.toString(), "bid_status" to t.via, "updated_at" to t.at, "post_url" to (p?.let { "${baseUrl}post/${it.id}" } ?: ""),
        "sold_username" to (seller?.name ?: "Selvotec"), "sold_image" to (seller?.image ?: ""), "sold_handle" to (seller?.handle ?: ""),
        "purchase_username" to buyer.name, "purchase_image" to buyer.image, "purchase_handle" to buyer.handle
    )
}

/** Posts of a profile by list type (utils.PostType names) and an optional sort. */
fun Store.profilePosts(target: User, v: User, type: String, subType: String?, sort: String): List<Post> {
    val mine = visiblePosts(v)
    val sold = { p: Post -> p.owners.any { it.previousOwnerId == target.id } }
    val bought = { p: Post -> p.owners.any { it.ownerId == target.id && it.previousOwnerId.isNotEmpty() } }
    val list = when (subType ?: type) {
        "traded" -> mine.filter { sold(it) || bought(it) }
        "sold" -> mine.filter(sold)
        "purchased" -> mine.filter(bought)
        "shared" -> mine.filter { p -> p.shares.any { it.first == target.id } }
        "image" -> mine.filter { it.creatorId == target.id && (it.type == "1" || it.type == "4" || it.type == "2") }
        "text" -> mine.filter { it.creatorId == target.id && it.type == "3" }
        "keyword" -> mine.filter { p -> p.hashtags.any { h -> keyword(h)?.ownerId == target.id } }
        else -> mine.filter { it.creatorId == target.id }
    }
    return when (sort.lowercase()) {
        "oldest", "asc" -> list.reversed()
        "likes", "popular", "like" -> list.sortedByDescending { it.likes.size }
        "price", "high" -> list.sortedByDescending { it.askPrice }
        "low" -> list.sortedBy { it.askPrice }
        else -> list
    }
}

fun Store.likeJson(p: Post, v: User) = obj(
    "todays_credits_earned" to 0, "total_available_activity" to 0, "consumed_activity" to 0,
    "post_data_like_count" to p.likes.size, "post_data_share_count" to p.shares.size,
    "like_status" to if (p.likes.containsKey(v.id)) 1 else 0
)

fun postRoutes(r: Router, s: Store) {
    r.get("v1/post/getvalidate/{postType}") { c ->
        val used = s.postsToday(c.me)
        if (used >= FREE_POSTS_PER_DAY)
            fail(411, "You used your $FREE_POSTS_PER_DAY free posts today. This post costs ${POST_CHARGE.toInt()} ITD.",
                obj("method_type" to "charge", "message" to "You used your $FREE_POSTS_PER_DAY free posts today. This post costs ${POST_CHARGE.toInt()} ITD.", "data" to obj("value" to POST_CHARGE.toInt(), "method_type" to "charge")))
        ok(obj("data" to obj("is_validate" to 1, "value" to used, "method_type" to "limit", "post_limit" to FREE_POSTS_PER_DAY), "message" to "You can post"))
    }
    r.post("v1/post/create") { c ->
        val u = c.me
        val caption = c.f("caption")?.trim().orEmpty()
        val tags = c.f("keyword").orEmpty().split(',', ' ').map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() }.distinct() +
            Regex("#(\\w+)").findAll(caption).map { it.groupValues[1] }.toList()
        val ask = c.f("ask_price")?.trim()?.toDoubleOrNull() ?: u.autoAskPrice
        if (ask < 0) fail(400, "The ask price cannot be negative")
        val editId = c.f("post_id")?.trim().orEmpty()
        if (editId.isNotEmpty()) {
            val p = s.livePost(editId)
            if (p.ownerId != u.id) fail(400, "Only the owner can edit this post")
            p.caption = caption
            p.hashtags = tags.distinct()
            p.askPrice = ask
            p.commentStatus = c.int("comment_status", p.commentStatus)
            p.tradable = c.int("is_tradable", p.tradable)
            p.updatedAt = nowSec()
            p.hashtags.forEach { s.keywordOrNew(it) }
            return@post ok(obj("message" to "Post updated"))
        }
        val type = c.need("type")
        val file = c.files().firstOrNull()
        if (type != "3" && file == null) fail(400, "Please choose a photo or video")
        if (s.postsToday(u) >= FREE_POSTS_PER_DAY) {
            if (c.int("limit_exhausted_chrgs") != 1) fail(411, "You used your $FREE_POSTS_PER_DAY free posts today. This post costs ${POST_CHARGE.toInt()} ITD.")
            s.pay(u, null, POST_CHARGE, 0.0, 0.0, "ITD", "postCharge", "Post charge")
        }
        val p = Post(s.nextId(), u.id, type, caption, tags.distinct(), c.int("comment_status", u.commentSetting), c.int("is_tradable", 1), s.keepFile(file), file?.contentType)
        p.ownerId = u.id
        p.askPrice = ask
        p.latitude = c.f("latitude").orEmpty()
        p.longitude = c.f("longitude").orEmpty()
        p.owners += Ownership(u.id, "", 0.0, 0.0, "creator")
        s.posts[p.id] = p
        p.hashtags.forEach { s.keywordOrNew(it) }
        s.doVerb(u, "create")
        u.followers.forEach { s.notify(it, "@${u.handle} shared a new post", "post", p.id, s.mediaUrl(p.mediaId)) }
        ok(obj("message" to "Post created"))
    }
    r.get("v1/post/home-timeline/{postType}/{offset}") { c ->
        val u = c.me
        val all = s.visiblePosts(u).filter(feedFilter(c.p("postType")))
        val feed = all.filter { p ->
            p.creatorId == u.id || u.following.contains(p.creatorId) || p.shares.any { u.following.contains(it.first) } ||
                p.hashtags.any { h -> s.keyword(h)?.followers?.contains(u.id) == true }
        }.filter { !u.muted.contains(it.creatorId) }
        ok((if (feed.isEmpty()) all else feed).page(c.pInt("offset")).map { s.postJson(it, u) })
    }
    r.get("v1/post/timelinetrade/{postType}/{offset}") { c ->
        ok(s.trades.reversed().page(c.pInt("offset")).map { s.tradeJson(it) })
    }
    r.get("v1.1/account/accounttrade/{target_user_id}/{type}/{offset}") { c ->
        val target = s.find(c.p("target_user_id")) ?: c.me
        val list = s.trades.filter { it.buyerId == target.id || it.sellerId == target.id }
            .filter { when (c.p("type")) { "post" -> it.item is Post; "hashtag" -> it.item is Keyword; else -> true } }
        ok(list.reversed().page(c.pInt("offset")).map { s.tradeJson(it) })
    }
    r.get("v1.1/search/posts/{type}/{limit}/{offset}/{search}") { c ->
        val q = c.p("search").trim().removePrefix("#").lowercase()
        val size = c.pInt("limit").coerceAtLeast(1)
        val list = s.visiblePosts(c.me).filter { p ->
            q.isEmpty() || p.caption.lowercase().contains(q) || p.hashtags.any { it.lowercase().contains(q) } || s.user(p.creatorId)!!.handle.lowercase().contains(q)
        }.sortedByDescending { it.likes.size + it.shares.size * 2 + s.comments.values.count { x -> x.postId == it.id } }
        ok(obj("list" to list.page(c.pInt("offset"), size).map { s.postJson(it, c.me) }, "total_pages" to pages(list.size, size)))
    }
    r.get("v1/account/postdetails/{post_id}") { c ->
        val p = s.viewablePost(c.p("post_id"), c.me)
        p.interactions++
        ok(s.postJson(p, c.me))
    }
    r.get("v1/post/deletepost/{post_id}") { c ->
        val p = s.livePost(c.p("post_id"))
        if (p.ownerId != c.me.id) fail(400, "Only the owner can delete this post")
        p.deleted = true
        p.bids.values.forEach { b -> s.user(b.userId)?.let { it.walletBlocked["ITD"] = round8(it.walletBlocked["ITD"]!! - b.amount - b.fee) } }
        p.bids.clear()
        ok(obj("message" to "Post deleted"))
    }

    // ---- interactions ----
    r.post("v1/post/like") { c ->
        val u = c.me
        val p = s.viewablePost(c.need("post_id"), u)
        if (p.likes.remove(u.id) == null) {
            p.likes[u.id] = nowSec()
            p.interactions++
            s.doVerb(u, "like")
            s.log(u, "You liked a post of @${s.user(p.creatorId)!!.handle}", "like", p.id)
            if (p.creatorId != u.id) s.notify(p.creatorId, "@${u.handle} liked your post", "post", p.id, s.mediaUrl(p.mediaId))
        }
        ok(s.likeJson(p, u))
    }
    r.post("v1/post/share") { c ->
        val u = c.me
        val p = s.viewablePost(c.need("post_id"), u)
        p.shares += u.id to nowSec()
        p.interactions++
        s.doVerb(u, "share")
        if (p.creatorId != u.id) s.notify(p.creatorId, "@${u.handle} shared your post", "post", p.id, s.mediaUrl(p.mediaId))
        ok(s.likeJson(p, u), "Post shared")
    }
    r.post("v1/post/bookmark") { c ->
        val p = s.viewablePost(c.need("post_id"), c.me)
        if (c.int("bookmark_status") == 1) p.bookmarks += c.me.id else p.bookmarks -= c.me.id
        ok(obj("message" to if (c.int("bookmark_status") == 1) "Post saved" else "Post removed from saved"))
    }
    r.post("v1/post/hide") { c ->
        val target = s.find(c.need("target_user_id")) ?: fail(404, "User not found")
        if (c.int("hide_status") == 1) c.me.hiddenUsers += target.id else c.me.hiddenUsers -= target.id
        ok(obj("message" to if (c.int("hide_status") == 1) "Posts of @${target.handle} are hidden" else "Posts of @${target.handle} are shown"))
    }
    r.get("v1/post/postreport") { ok(obj("message" to "Success", "data" to reportReasons.mapIndexed { i, t -> obj("id" to i + 1, "reason" to t, "is_textarea" to if (t == "Other") 1 else 0, "is_active" to 1) })) }
    r.post("v1/post/postreport") { c ->
        val p = s.livePost(c.need("post_id"))
        val option = c.int("option")
        if (option !in 1..reportReasons.size) fail(400, "Please choose a reason")
        if (p.reports.any { it.first == c.me.id }) fail(400, "You already reported this post")
        p.reports += Triple(c.me.id, option, c.f("other_report").orEmpty())
        ok(obj("message" to "Thanks, we will review this post"))
    }
    r.get("v1/post/like-list/{post_id}/{offset}") { c ->
        val p = s.livePost(c.p("post_id"))
        ok(p.likes.keys.reversed().mapNotNull { s.user(it) }.map { s.userJson(it, c.me) }.page(c.pInt("offset")))
    }
    r.get("v1/post/sharepostuserlist/{post_id}/{offset}") { c ->
        val p = s.livePost(c.p("post_id"))
        ok(p.shares.map { it.first }.distinct().reversed().mapNotNull { s.user(it) }.map { s.userJson(it, c.me) }.page(c.pInt("offset")))
    }
    r.get("v1/post/ownerslist/{post_id}/{offset}") { c -> ok(ownersJson(s, s.tradable(c.p("post_id")) ?: fail(404, "Not found"), c.pInt("offset"))) }
    r.get("v1/keyword/ownerslist/{post_id}/{offset}") { c ->
        val item = s.tradable(c.p("post_id")) ?: s.keyword(c.p("post_id")) ?: fail(404, "Not found")
        ok(ownersJson(s, item, c.pInt("offset")))
    }
    r.get("v1/post/mentionlist/{search}") { c ->
        val q = c.p("search").trim().removePrefix("@").lowercase()
        ok(s.users.values.filter { it.emailVerified && it.active && it.id != c.me.id && !it.blocked.contains(c.me.id) }
            .filter { it.handle.lowercase().startsWith(q) || it.name.lowercase().contains(q) }.take(20).map { s.userJson(it, c.me) })
    }

    // ---- comments ----
    r.get("v1/post/getcomments/{post_id}/{parent_comment_id}/{offset}") { c ->
        val p = s.viewablePost(c.p("post_id"), c.me)
        val parent = c.p("parent_comment_id").ifEmpty { "0" }
        val list = s.comments.values.filter { it.postId == p.id && it.parentId == parent && !it.deleted }
            .let { if (parent == "0") it.reversed() else it }.page(c.pInt("offset"))
        if (list.isEmpty()) fail(404, "No comments yet")
        ok(list.map { s.commentJson(it) })
    }
    fun addComment(c: Call, parentId: String): Reply {
        val u = c.me
        val p = s.viewablePost(c.need("post_id"), u)
        val creator = s.user(p.creatorId)!!
        val allowed = when (p.commentStatus) { 2 -> u.id == creator.id; 3 -> u.isVerify == 1 || u.id == creator.id; else -> true }
        if (!allowed) fail(400, "Comments are turned off for this post")
        if (parentId != "0" && s.comments[parentId]?.postId != p.id) fail(404, "The comment was deleted")
        val cm = Comment(s.nextId(), p.id, u.id, c.need("comments"), parentId)
        s.comments[cm.id] = cm
        p.interactions++
        s.log(u, "You commented on a post of @${creator.handle}", "comment", p.id)
        if (creator.id != u.id) s.notify(creator.id, "@${u.handle} commented: ${cm.text}", "post", p.id, s.mediaUrl(p.mediaId))
        return ok(s.commentJson(cm), "Comment added")
    }
    r.post("v1/post/addcomment") { c -> addComment(c, c.f("parent_comment_id")?.trim()?.ifEmpty { "0" } ?: "0") }
    r.post("v1/post/comments") { c ->
        when (c.f("type")) {
            "update", "delete" -> {
                val cm = s.comments[c.need("comment_id")]?.takeUnless { it.deleted } ?: fail(404, "The comment was deleted")
                val p = s.livePost(cm.postId)
                if (cm.userId != c.me.id && !(c.f("type") == "delete" && p.ownerId == c.me.id)) fail(400, "You can only change your own comments")
                if (c.f("type") == "update") { cm.text = c.need("comments"); cm.updatedAt = nowSec() }
                else { cm.deleted = true; s.comments.values.filter { it.parentId == cm.id }.forEach { it.deleted = true } }
                ok(s.commentJson(cm), if (cm.deleted) "Comment deleted" else "Comment updated")
            }
            else -> addComment(c, c.f("parent_comment_id")?.trim()?.ifEmpty { "0" } ?: "0")
        }
    }

    // ---- profile post lists ----
    r.get("v1.1/account/accountpostlist/{target_user_id}/{type}/{subType}/{offset}/{sort}") { c ->
        val target = s.find(c.p("target_user_id")) ?: c.me
        val list = s.profilePosts(target, c.me, c.p("type"), c.p("subType"), c.p("sort"))
        ok(obj("list" to list.page(c.pInt("offset")).map { s.postJson(it, c.me) }, "total_pages" to pages(list.size)))
    }
    r.get("v1/account/postlist/{target_user_id}/{type}/{offset}/{sort}") { c ->
        val target = s.find(c.p("target_user_id")) ?: c.me
        val list = s.profilePosts(target, c.me, c.p("type"), null, c.p("sort"))
        ok(obj("list" to list.page(c.pInt("offset")).map { s.postJson(it, c.me) }, "total_pages" to pages(list.size)))
    }
    r.get("v1/account/postlist/{target_user_id}/{type}/{offset}") { c ->
        val target = s.find(c.p("target_user_id")) ?: c.me
        val owned = s.keywords.values.filter { it.ownerId == target.id }
        ok(obj(
            "list" to owned.page(c.pInt("offset")).map { k -> obj("interaction" to s.keywordJson(k, c.me)["interaction"].asInt, "keyword" to "#${k.name}", "post_id" to k.tradeId) },
            "total_pages" to pages(owned.size), "owned" to owned.size, "lifetime_earning" to owned.sumOf { it.lifetimeEarning },
            "last_payout" to (owned.maxOfOrNull { it.lastPayout } ?: 0.0)
        ))
    }
    r.get("v1/account/bookmarkpostlist/{offset}") { c ->
        val list = s.visiblePosts(c.me).filter { it.bookmarks.contains(c.me.id) }
        ok(obj("list" to list.page(c.pInt("offset")).map { s.postJson(it, c.me) }, "total_pages" to pages(list.size)))
    }

    // ---- notifications ----
    r.get("v1/notification/list/{offset}") { c ->
        val list = s.notifications.filter { it.userId == c.me.id }.reversed()
        ok(obj("list" to list.page(c.pInt("offset")).map {
            obj("date" to dateText(it.createdAt, "dd MMM yyyy"), "id" to it.id, "image" to it.image, "created_at" to it.createdAt,
                "object" to it.objectType, "object_id" to it.objectId, "title" to it.title, "type" to it.type)
        }, "total_pages" to pages(list.size)))
    }
    r.post("v1/notification/markallread") { c ->
        s.notifications.filter { it.userId == c.me.id }.forEach { it.read = true }
        ok(obj("message" to "All notifications read"))
    }
}

fun ownersJson(s: Store, item: Tradable, page: Int) = item.owners.reversed().mapNotNull { o ->
    val u = s.user(o.ownerId) ?: return@mapNotNull null
    obj(
        "post_id" to item.tradeId, "owner_id" to u.id, "previous_owner_id" to o.previousOwnerId, "buy_price" to o.price,
        "created_at" to dateText(o.at), "bought_at" to dateText(o.at), "account_handle" to u.handle, "email" to u.email,
        "first_name" to u.firstName, "last_name" to u.lastName, "image" to u.image, "owner_type" to if (u.id == item.ownerId) "current" else "previous",
        "price_type" to o.priceType, "is_creator" to if (o.priceType == "creator") 1 else 0, "is_verify" to u.isVerify, "fee" to o.fee,
        "transaction_type" to 0.0
    )
}.page(page)
