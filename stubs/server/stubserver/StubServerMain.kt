// Stand-in for the app's backend (for tests and local runs): runs the stub server on its own,
// on the port given as the first argument (default 8080), until the process is stopped.
package stubserver

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8080
    val url = StubServer.start(port)
    println("[stub-server] run the app with -Dselvotec.baseUrl=$url")
    Thread.currentThread().join()
}
