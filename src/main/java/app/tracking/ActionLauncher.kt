/*
 * Runs WifiLocator.beginLocate for its owner and returns the resulting nullable Snapshot.
 */
package app.tracking

class ActionLauncher(
    val owner: WifiLocator
) {
    suspend fun run(): Snapshot? {
        return WifiLocator.beginLocate(owner)
    }
}
