// Stand-in for the app's backend (for tests and local runs): runs the stub server on its own,
// on the port given as the first argument (default 8080), until the process is stopped.
// With the test classes built: mvn -o -q exec:exec@server -Dserver.port=8080
// or: java -cp target/test-classes:<gson 2.8.9>:<kotlin-stdlib 1.7.22> stubserver.StubServerMainKt 8080
package stubserver

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8080
    val url = StubServer.start(port)
    println("[stub-server] seeded users: ann, ben, cara, dev, eli, fay (@example.com), password \"$SEED_PASSWORD\", PIN 123456")
    println("[stub-server] run the app with -Dselvotec.baseUrl=$url")
    Thread.currentThread().join()
}
