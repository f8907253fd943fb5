/*
 * Wraps a WifiLocator.GpsFix so that a suspending invoke returns the Snapshot from its locateFrom
 * call.
 */
package app.tracking

import kotlinx.coroutines.CoroutineScope

class LocateFixLambda(private val source: WifiLocator.GpsFix) {
    suspend fun invoke(scope: CoroutineScope): WifiLocator.Snapshot = source.locateFrom()
}
