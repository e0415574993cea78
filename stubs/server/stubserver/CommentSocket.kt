// Stand-in for the app's backend (for tests and local runs): the live-comment socket (socket.io v2 /
// engine.io v3, as the app's socket.io-client 1.0.2 speaks). The comments screen emits "comment" or
// "delete" with {"post_id": [id]} after a change; the server keeps the event and passes it on to
// every other connected client, so screens showing that post can reload its comments.
package stubserver

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import java.net.ServerSocket

/** One socket event as the server received it. */
class SocketEvent(val name: String, val postIds: List<String>, val at: Long = nowSec())

class CommentSocket(private val store: Store) {
    private var server: SocketIOServer? = null

    /** Starts on a free loopback port and returns its URL "http://127.0.0.1:<port>". */
    fun start(): String {
        val port = ServerSocket(0).use { it.localPort }
        val s = SocketIOServer(Configuration().apply { hostname = "127.0.0.1"; this.port = port })
        for (name in listOf("comment", "delete")) {
            s.addEventListener(name, Map::class.java) { client, data, _ ->
                val ids = (data["post_id"] as? List<*>)?.map { it.toString() } ?: listOfNotNull(data["post_id"]?.toString())
                synchronized(store) { store.socketEvents += SocketEvent(name, ids) }
                s.broadcastOperations.clients.filter { it.sessionId != client.sessionId }.forEach { it.sendEvent(name, data) }
            }
        }
        s.start()
        server = s
        return "http://127.0.0.1:$port"
    }

    fun stop() {
        server?.stop()
        server = null
    }
}
