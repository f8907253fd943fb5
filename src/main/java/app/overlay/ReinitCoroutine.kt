/*
 * Refreshes the overlay's date, clock and temperature, in that order.
 */
package app.overlay

import kotlinx.coroutines.CoroutineScope

internal object ReinitCoroutine {
    suspend operator fun invoke(scope: CoroutineScope) {
        HudOverlay.updateDate()
        HudOverlay.updateClock()
        HudOverlay.updateTemperature()
    }
}
