// Stand-in for the app's backend (for tests and local runs): starts and stops the stub server on
// a loopback port, signs calls in by their token and dispatches them to the routes of each service.
// The app reaches it through the system property selvotec.baseUrl = the URL start() returns.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A session token is replaced after this long; the old one keeps working for the grace time. */
const val TOKEN_RENEW_SECONDS = 3600L
const val TOKEN_GRACE_SECONDS = 300L

object StubServer {
    private var server: HttpServer? = null
    private var socket: CommentSocket? = null
    private var router = Router()

    /** While true every call is answered 503, which the app shows as server maintenance. */
    @Volatile
    var maintenance = false

    /** The state of the running server (tests may read its mail outbox). */
    var store = Store()
        private set

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the base URL "http://127.0.0.1:<port>/api/". */
    @Synchronized
    fun start(port: Int = 0): String {
        stop()
        maintenance = false
        store = Store()
        router = Router().also { r ->
            accountRoutes(r, store)
            postRoutes(r, store)
            socialRoutes(r, store)
            tradeRoutes(r, store)
            walletRoutes(r, store)
            exchangeRoutes(r, store)
            chatRoutes(r, store)
        }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> handle(ex) }
        store.baseUrl = "http://127.0.0.1:${s.address.port}/api/"
        seed(store)
        s.start()
        server = s
        // The app reads the comment socket's address from this property (SelvotecApplication.getSocket).
        socket = CommentSocket(store).also { System.setProperty("selvotec.socketUrl", it.start()) }
        println("[stub-server] listening on ${store.baseUrl}, comment socket on ${System.getProperty("selvotec.socketUrl")}")
        return store.baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        socket?.stop()
        socket = null
    }

    /** The last OTP mailed to an address (the mail stand-in's outbox), or null. */
    fun lastOtp(email: String): String? =
        store.mails.lastOrNull { it.to.equals(email, true) && it.body.startsWith("OTP ") }?.body?.removePrefix("OTP ")

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(store) { dispatch(ex) }
        } catch (e: HttpError) {
            Reply(e.code, errorBody(e.errCode, e.message ?: "", e.data))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, errorBody(500, "Server error: ${e.message}", null))
        }
        println("[stub-server] ${ex.requestMethod} ${ex.requestURI.rawPath} -> ${reply.code}")
        try {
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val bytes = reply.bytes ?: gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", reply.contentType)
            ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val raw = ex.requestURI.rawPath
        if (!raw.startsWith("/api/")) fail(404, "Not found")
        val segs = raw.removePrefix("/api/").split('/').map { decode(it) }
        if (segs.size == 2 && segs[0] == "media" && ex.requestMethod == "GET") {
            val m = store.media[segs[1]] ?: fail(404, "No such file")
            return Reply(200, null, bytes = m.second, contentType = m.first)
        }
        if (maintenance) fail(503, "The server is under maintenance")
        val (route, params) = router.find(ex.requestMethod.uppercase(), segs) ?: fail(404, "No such endpoint: ${ex.requestMethod} ${segs.joinToString("/")}")
        val call = Call(ex, params, store.baseUrl)
        val token = (ex.requestHeaders.getFirst("Authorization") ?: ex.requestHeaders.getFirst("x-auth-token"))
            ?.removePrefix("Bearer ")?.trim()
        var session = token?.let { store.sessions[it] }?.takeIf { it.replacedAt == 0L || nowSec() - it.replacedAt < TOKEN_GRACE_SECONDS }
        val user = session?.let { store.user(it.userId) }
        var renewed: String? = null
        if (session != null && user != null && user.active) {
            // An old session gets a new token, sent back in the x-auth-token header the app stores.
            if (session.replacedAt == 0L && nowSec() - session.createdAt > TOKEN_RENEW_SECONDS) {
                val fresh = Session(hex(24), user.id, session.deviceId).also { it.pinVerifiedAt = session!!.pinVerifiedAt; it.pushToken = session!!.pushToken }
                store.sessions[fresh.token] = fresh
                session.replacedAt = nowSec()
                session = fresh
                renewed = fresh.token
            }
            call.user = user
            call.token = session.token
        }
        if (!route.open && call.user == null) fail(401, "Session expired, please log in again")
        val reply = try { route.handler(call) } catch (e: HttpError) { Reply(e.code, errorBody(e.errCode, e.message ?: "", e.data)) }
        return if (renewed == null) reply else Reply(reply.code, reply.body, reply.headers + ("x-auth-token" to renewed), reply.bytes, reply.contentType)
    }
}
