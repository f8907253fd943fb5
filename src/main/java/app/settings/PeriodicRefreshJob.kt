/*
 * Refreshes the fragment's banner once a minute while its view lifecycle is at least STARTED.
 */
package app.settings

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class PeriodicRefreshJob(private val owner: SummaryFragment) {
    suspend fun CoroutineScope.invoke() {
        while (true) {
            val g = owner
            val z = g.viewLifecycleOwner
            if (!z.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
            try {
                // Any throw here is ignored, so the loop keeps running.
                g.updateBanner()
            } catch (_: Throwable) {
            }
            delay(60000L)
        }
    }
}
