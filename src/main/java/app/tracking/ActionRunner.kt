/*
 * Delegates to WifiLocator.beginLocate with the held owner and returns its nullable Snapshot.
 */
package app.tracking

class ActionRunner(
    val owner: WifiLocator
) {
    suspend fun run(): Snapshot? {
        return WifiLocator.beginLocate(owner)
    }
}
