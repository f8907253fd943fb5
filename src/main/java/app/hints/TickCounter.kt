/*
 * Adds one to the controller's shared tick counter on each call.
 */
package app.hints

import kotlinx.coroutines.CoroutineScope

class TickCounter {
	suspend operator fun invoke(ctx: CoroutineScope) {
		HintController.tickFlow.value += 1L
	}
}
