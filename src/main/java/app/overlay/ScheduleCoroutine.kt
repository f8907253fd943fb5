/*
 * Refreshes only the overlay's temperature reading.
 */
package app.overlay

import kotlinx.coroutines.CoroutineScope

internal object ScheduleCoroutine {
    suspend operator fun invoke(scope: CoroutineScope) {
        HudOverlay.updateTemperature()
    }
}
