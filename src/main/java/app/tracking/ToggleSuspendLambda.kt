/*
 * Runs LocationTracker.runExclusive with the given flag; when enabled, it then clears
 * LocationTracker.started and bumps the DiagnosticsManager sequence, and when disabled nothing
 * follows.
 */
package app.tracking

import app.device.DiagnosticsManager
import kotlinx.coroutines.CoroutineScope

class ToggleSuspendLambda(private val enabled: Boolean) {
    suspend fun invoke(scope: CoroutineScope) { 
        try {
            LocationTracker.runExclusive(enabled)
        } finally {
            // Reset even when the run fails.
            if (enabled) { 
                LocationTracker.started = false
                DiagnosticsManager.bumpSequence()
            }
        }
    }
}
