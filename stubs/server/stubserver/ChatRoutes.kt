// Stand-in for the app's backend (for tests and local runs): placeholder.
package stubserver

fun chatRoutes(r: Router, s: Store) {}
