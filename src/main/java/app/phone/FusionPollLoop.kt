/*
 * Keeps polling the source in the background while its gate is open, and logs a failed poll
 * without stopping. While the gate is closed, it forces the status to OFF.
 */
package app.phone

import app.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class FusionPollLoop(private val source: PhonePoller) {

	suspend operator fun invoke(scope: CoroutineScope) {
		while (scope.isActive) {
			val gate = source.backgroundGate()
			val pollMs = if (gate) {
				try { source.poll { source.fetchBackground(it) } }
				catch (e: Exception) { Logger.i(e, "FusionV1Source: background poll failed") }
				// Polls every 2 s while moving, else every 12 s.
				if (source.isMoving()) 2000L else 12000L
			} else {
				source.statusFlow.value = PhoneStatus.OFF
				2000L
			}
			source.delayMs(pollMs)
		}
	}
}
