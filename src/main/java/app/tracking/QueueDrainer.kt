/*
 * Passes each item received from the owner's fixChannel to handleRequest, printing failures, and
 * returns only once the channel closes.
 */
package app.tracking

import kotlinx.coroutines.CoroutineScope

class QueueDrainer(
    private val owner: GpsSessionBase
) {
    suspend fun CoroutineScope.drain() {
        for (raw in owner.fixChannel) {
            try {
                owner.handleRequest(raw)
            } catch (e: Exception) {
                println(app.debuglog.Utils.appendDecodedAndError(-8854911332940004291L, StringBuilder(), e))
            }
        }
    }
}
