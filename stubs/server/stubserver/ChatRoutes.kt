// Stand-in for the app's backend (for tests and local runs): chat routes — chat list, a chat id per
// pair of users, messages (paged back from the newest), sending, read marks, clearing a chat for
// one side, blocking (the account-wide block) and e-mailing a transcript.
package stubserver

fun Store.chatFor(c: Call): Chat {
    val chat = chats[c.need("chat_id")] ?: fail(404, "Chat not found")
    if (chat.a != c.me.id && chat.b != c.me.id) fail(404, "Chat not found")
    return chat
}

/** The messages one side still sees: those after the point where it cleared the chat. */
fun visibleMessages(chat: Chat, u: User) = chat.messages.drop((chat.clearedAt[u.id] ?: 0L).toInt())

fun Store.chatBlocked(chat: Chat): Boolean {
    val a = user(chat.a)!!
    val b = user(chat.b)!!
    return a.blocked.contains(b.id) || b.blocked.contains(a.id)
}

fun chatRoutes(r: Router, s: Store) {
    r.get("v1/chat/getchatid/{target_user_id}") { c ->
        val me = c.me
        val other = s.find(c.p("target_user_id")) ?: fail(404, "User not found")
        if (other.id == me.id) fail(400, "You cannot chat with yourself")
        val chat = s.chats.values.firstOrNull { setOf(it.a, it.b) == setOf(me.id, other.id) }
            ?: Chat(s.nextId(), me.id, other.id).also { s.chats[it.id] = it }
        ok(obj("chat_id" to chat.id, "from_id" to me.id, "to_id" to other.id))
    }
    r.get("v1/chat/getchats/{offset}/{search}") { c ->
        val me = c.me
        val q = c.p("search").trim().removePrefix("@").lowercase()
        ok(s.chats.values.filter { it.a == me.id || it.b == me.id }
            .mapNotNull { ch -> visibleMessages(ch, me).lastOrNull()?.let { ch to it } }
            .mapNotNull { (ch, last) -> s.user(ch.other(me.id))?.let { Triple(ch, last, it) } }
            .filter { (_, _, u) -> q.isEmpty() || u.handle.lowercase().contains(q) || u.name.lowercase().contains(q) }
            .sortedByDescending { it.second.createdAt * 1000 + it.second.id.toLong() % 1000 }
            .page(c.pInt("offset"))
            .map { (ch, last, u) -> s.userJson(u, me, ch.id).also { it.addProperty("message", last.text); it.addProperty("last_message_time", last.createdAt) } })
    }
    r.get("v1/chat/getmessages/{chat_id}/{offset}/{limit}") { c ->
        val me = c.me
        val chat = s.chats[c.p("chat_id")]?.takeIf { it.a == me.id || it.b == me.id } ?: fail(404, "Chat not found")
        val all = visibleMessages(chat, me)
        all.filter { it.userId != me.id }.forEach { it.read = 1 }
        val end = (all.size - c.p("offset").toInt().coerceAtLeast(0)).coerceAtLeast(0)
        val start = (end - c.pInt("limit").coerceAtLeast(1)).coerceAtLeast(0)
        val blocked = s.chatBlocked(chat)
        ok(obj(
            "messages" to all.subList(start, end).map { m ->
                obj("id" to m.id, "user_id" to m.userId, "chat_id" to m.chatId, "message" to m.text, "is_read" to m.read, "created_at" to m.createdAt, "updated_at" to m.createdAt)
            },
            "is_blocked" to if (blocked) 1 else 0,
            "message" to when { !blocked -> ""; me.blocked.contains(chat.other(me.id)) -> "You blocked this user"; else -> "You cannot reply to this conversation" }
        ))
    }
    r.post("v1/chat/message") { c ->
        val me = c.me
        val chat = s.chatFor(c)
        if (s.chatBlocked(chat)) fail(400, "You cannot reply to this conversation")
        val text = c.need("message")
        chat.messages += ChatMsg(s.nextId(), chat.id, me.id, text)
        val other = s.user(chat.other(me.id))!!
        other.unreadChats++
        s.notify(other.id, "@${me.handle}: $text", "user", me.id, me.image, "chat")
        ok(obj("message" to "Message sent"))
    }
    r.post("v1/chat/readchat") { c ->
        val me = c.me
        s.chats.values.filter { it.a == me.id || it.b == me.id }.forEach { ch -> ch.messages.filter { it.userId != me.id }.forEach { it.read = 1 } }
        me.unreadChats = 0
        ok(obj("message" to "Chats read"))
    }
    r.post("v1/chat/clearchat") { c ->
        val chat = s.chatFor(c)
        chat.clearedAt[c.me.id] = chat.messages.size.toLong()
        ok(obj("message" to "Chat cleared"))
    }
    r.post("v1/chat/blockuser") { c ->
        val chat = s.chatFor(c)
        val other = s.user(chat.other(c.me.id))!!
        c.me.blocked += other.id
        s.unfollow(c.me, other)
        s.unfollow(other, c.me)
        ok(obj("message" to "You blocked @${other.handle}"))
    }
    r.post("v1/chat/emailchat") { c ->
        val me = c.me
        val chat = s.chatFor(c)
        val lines = visibleMessages(chat, me).joinToString("\n") { "${dateText(it.createdAt)} @${s.user(it.userId)?.handle}: ${it.text}" }
        s.mail(me.email, "Your chat with @${s.user(chat.other(me.id))?.handle}", "Chat transcript:\n$lines")
        ok(obj("message" to "The chat was sent to ${me.email}"))
    }
}
