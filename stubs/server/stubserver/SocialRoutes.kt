// Stand-in for the app's backend (for tests and local runs): social routes — follows (a private
// account gets a request to accept or decline), blocks, mutes, people lists and search, hashtags
// (follow, pin, details, posts, search, followed list) and contact uploads.
package stubserver

import com.google.gson.JsonObject

fun Store.canSee(v: User, u: User) = u.emailVerified && u.active && !u.blocked.contains(v.id)

fun Store.peopleList(c: Call, users: Collection<User>): Reply {
    val q = c.p("search").ifEmpty { c.p("query") }.trim().removePrefix("@").lowercase()
    val list = users.filter { canSee(c.me, it) }
        .filter { q.isEmpty() || it.handle.lowercase().contains(q) || it.name.lowercase().contains(q) }
        .map { userJson(it, c.me) }
    // The app shows an error's message in the list's empty view; a success's message it never reads.
    if (list.isEmpty()) fail(404, "No users found")
    return ok(userList(list, c.pInt("offset")))
}

fun Store.follow(me: User, target: User): Int {
    if (target.id == me.id) fail(400, "You cannot follow yourself")
    if (target.blocked.contains(me.id) || me.blocked.contains(target.id)) fail(400, "You cannot follow this account")
    if (target.privateAccount == 1) {
        target.requestsIn += me.id
        notify(target.id, "@${me.handle} asked to follow you", "user", me.id, me.image, "follow_request")
        return 3
    }
    target.followers += me.id
    me.following += target.id
    doVerb(me, "follow")
    notify(target.id, "@${me.handle} started following you", "user", me.id, me.image, "follow")
    return 2
}

fun Store.unfollow(me: User, target: User) {
    target.followers -= me.id
    target.requestsIn -= me.id
    me.following -= target.id
}

fun socialRoutes(r: Router, s: Store) {
    r.post("v1/user/follow") { c ->
        val me = c.me
        val target = s.find(c.need("ouser_id")) ?: fail(404, "User not found")
        // The app sends the status it shows now; the server moves to the next one.
        val status = when (c.int("follow_status", followStatus(me, target))) {
            1 -> s.follow(me, target)
            else -> { s.unfollow(me, target); 1 }
        }
        ok(obj("follow_status" to status, "target_user_id" to target.id, "keyword_id" to "",
            "message" to when (status) { 2 -> "You follow @${target.handle}"; 3 -> "Follow request sent"; else -> "You unfollowed @${target.handle}" }))
    }
    r.post("v1/user/request") { c ->
        val me = c.me
        val requester = s.find(c.need("ouser_id")) ?: fail(404, "User not found")
        if (!me.requestsIn.remove(requester.id)) fail(404, "No follow request from @${requester.handle}")
        if (c.int("follow_status") == 1) {
            me.followers += requester.id
            requester.following += me.id
            s.doVerb(requester, "follow")
            s.notify(requester.id, "@${me.handle} accepted your follow request", "user", me.id, me.image, "follow")
            ok(obj("message" to "Request accepted"))
        } else ok(obj("message" to "Request declined"))
    }
    r.post("v1/account/blockuser") { c ->
        val me = c.me
        val target = s.find(c.need("target_user_id")) ?: fail(404, "User not found")
        if (target.id == me.id) fail(400, "You cannot block yourself")
        if (c.int("flag") == 1) {
            me.blocked += target.id
            s.unfollow(me, target)
            s.unfollow(target, me)
        } else me.blocked -= target.id
        ok(obj("follow_status" to followStatus(me, target), "target_user_id" to target.id, "keyword_id" to "",
            "message" to if (c.int("flag") == 1) "@${target.handle} is blocked" else "@${target.handle} is unblocked"))
    }
    r.post("v1/account/mute") { c ->
        val target = s.find(c.need("target_user_id")) ?: fail(404, "User not found")
        if (c.int("flag") == 1) c.me.muted += target.id else c.me.muted -= target.id
        ok(obj("message" to if (c.int("flag") == 1) "@${target.handle} is muted" else "@${target.handle} is unmuted"))
    }

    // ---- people lists ----
    r.get("v1/user/followers/{target_user_id}/{offset}/{search}") { c ->
        val t = s.find(c.p("target_user_id")) ?: c.me
        s.peopleList(c, t.followers.reversed().mapNotNull { s.user(it) })
    }
    r.get("v1/user/following/{target_user_id}/{offset}/{search}") { c ->
        val t = s.find(c.p("target_user_id")) ?: c.me
        s.peopleList(c, t.following.reversed().mapNotNull { s.user(it) })
    }
    r.get("v1/user/requestedlist/{offset}") { c -> s.peopleList(c, c.me.requestsIn.reversed().mapNotNull { s.user(it) }) }
    r.get("v1/user/searchsuggestedpeoples/{target_user_id}/{offset}/{search}") { c ->
        val me = c.me
        // People in the user's synced phone contacts (same number or e-mail) or uploaded Google contacts (same e-mail) come first.
        val book = s.phoneBooks[me.id]?.second.orEmpty() + s.contactUploads.filter { it.first == me.id }
            .flatMap { (it.second as JsonObject).getAsJsonArray("connections")?.toList().orEmpty() }
            .flatMap { it.asJsonObject.getAsJsonArray("emailAddresses")?.toList().orEmpty() }.map { PhoneEntry("", "", it.asJsonObject.str("value").orEmpty()) }
        s.peopleList(c, s.users.values.filter { it.id != me.id && !me.following.contains(it.id) && !me.blocked.contains(it.id) }
            .sortedWith(compareByDescending<User> { u -> book.any { it.matches(u) } }.thenByDescending { it.followers.size }))
    }
    r.get("v1/account/mutelist/{offset}") { c -> s.peopleList(c, c.me.muted.mapNotNull { s.user(it) }) }
    r.get("v1/account/blockuserlist/{offset}") { c ->
        val list = c.me.blocked.mapNotNull { s.user(it) }.map { s.userJson(it, c.me) }
        ok(userList(list, c.pInt("offset")))
    }
    r.get("v1/search/peoples/{offset}/{query}") { c ->
        s.peopleList(c, s.users.values.filter { it.id != c.me.id }.sortedByDescending { it.followers.size })
    }
    r.get("v1/user/follow-list/{offset}/{query}") { c ->
        val me = c.me
        val q = c.p("query").trim().removePrefix("@").lowercase()
        ok(s.users.values.filter { it.id != me.id && s.canSee(me, it) && !me.blocked.contains(it.id) }
            .filter { q.isEmpty() || it.handle.lowercase().contains(q) || it.name.lowercase().contains(q) }
            // The first-time follow screen pages on until an error: past the last page answers 404.
            .sortedByDescending { it.followers.size }.map { s.userJson(it, me) }.page(c.pInt("offset")).ifEmpty { fail(404, "No records found") })
    }

    // ---- hashtags ----
    r.post("v1/keyword/follow") { c ->
        val me = c.me
        val k = s.keywords[c.need("keyword_id")] ?: s.keyword(c.need("keyword_id")) ?: fail(404, "Hashtag not found")
        val status = if (c.int("follow_status", if (k.followers.contains(me.id)) 2 else 1) == 1) {
            k.followers += me.id; me.followedKeywords += k.id; 2
        } else {
            k.followers -= me.id; me.followedKeywords -= k.id; 1
        }
        ok(obj("follow_status" to status, "keyword_id" to k.id, "target_user_id" to "",
            "message" to if (status == 2) "You follow #${k.name}" else "You unfollowed #${k.name}"))
    }
    r.post("v1/keyword/pin") { c ->
        val k = s.keywords[c.need("keyword_id")] ?: fail(404, "Hashtag not found")
        if (k.ownerId != c.me.id) fail(400, "Only the owner of #${k.name} can pin posts")
        val p = s.livePost(c.need("post_id"))
        if (p.hashtags.none { it.equals(k.name, true) }) fail(400, "This post is not tagged #${k.name}")
        val pin = c.int("pin")
        k.pinPostId = if (pin == 1) p.id else if (k.pinPostId == p.id) "" else k.pinPostId
        ok(obj("message" to if (pin == 1) "Post pinned" else "Post unpinned", "is_pin" to if (k.pinPostId == p.id) 1 else 0,
            "pin_image" to s.mediaUrl(s.posts[k.pinPostId]?.mediaId)))
    }
    r.get("v1/keyword/getkeyword/{offset}/{query}") { c ->
        val q = c.p("query").trim().removePrefix("#").lowercase()
        val list = s.keywords.values.filter { q.isEmpty() || it.name.lowercase().contains(q) }.sortedByDescending { it.followers.size }
        ok(obj("keyword_count" to list.size, "list" to list.page(c.pInt("offset")).map { s.keywordListItem(it, c.me) }, "total_page" to pages(list.size)))
    }
    r.get("v1/keyword/getfollowinghashtag/{user_id}/{offset}") { c ->
        val u = s.find(c.p("user_id")) ?: c.me
        val list = u.followedKeywords.reversed().mapNotNull { s.keywords[it] }
        ok(obj("keyword_count" to list.size, "list" to list.page(c.pInt("offset")).map { s.keywordListItem(it, c.me) }, "total_page" to pages(list.size)))
    }
    r.get("v1/keyword/getKeyworddetails/{keyword}") { c ->
        val k = s.keyword(c.p("keyword")) ?: fail(404, "Hashtag #${c.p("keyword").removePrefix("#")} not found")
        ok(s.keywordJson(k, c.me))
    }
    r.get("v1/keyword/getkeywordpost/{hastagName}/{offset}") { c ->
        val k = s.keyword(c.p("hastagName")) ?: fail(404, "Hashtag not found")
        val list = s.visiblePosts(c.me).filter { p -> p.hashtags.any { it.equals(k.name, true) } }
            .sortedByDescending { if (it.id == k.pinPostId) 1 else 0 }
        ok(obj("list" to list.page(c.pInt("offset")).map { s.postJson(it, c.me) }, "total_pages" to pages(list.size)))
    }

    // ---- contacts ----
    r.post("v1/contacts/send_phone_contacts") { c ->
        val list = c.json.getAsJsonArray("contacts")?.map { it.asJsonObject }.orEmpty().map { o ->
            PhoneEntry(o.str("name").orEmpty(), o.str("phone_number").orEmpty(), o.str("email").orEmpty())
        }
        s.phoneBooks[c.me.id] = nowSec() to list
        ok(obj("message" to "${list.size} contacts synced, ${s.users.values.count { u -> u.id != c.me.id && list.any { it.matches(u) } }} of them use the app"))
    }
    r.post("v1/contacts/send") { c ->
        s.contactUploads += c.me.id to c.json
        val n = c.json.getAsJsonArray("connections")?.size() ?: 0
        ok(obj("message" to "$n contacts synced"))
    }
}

private fun digits(phone: String) = phone.filter { it.isDigit() }.takeLast(10)

/** A phone contact is this user when the last ten digits of the numbers or the e-mails agree. */
fun PhoneEntry.matches(u: User) =
    (phone.isNotBlank() && u.mobile.isNotBlank() && digits(phone) == digits(u.mobile)) || (email.isNotBlank() && email.equals(u.email, true))
