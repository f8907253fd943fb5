/*
 * Refreshes the overlay's signal icon from the current value of InternetState.current.
 */
package app.overlay

import app.setup.InternetState
import kotlinx.coroutines.CoroutineScope

internal object CacheCoroutine {
    suspend operator fun invoke(scope: CoroutineScope) {
        HudOverlay.updateSignalIcon(InternetState.current)
    }
}
