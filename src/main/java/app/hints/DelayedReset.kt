/*
 * Hides the shared hint state after delayMs, with no wait when it is zero or negative, then clears
 * the config and hints.
 */
package app.hints

import kotlinx.coroutines.delay

class DelayedReset(
	private val delayMs: Long,
) {
	suspend operator fun invoke() {
		if (this.delayMs > 0) { delay(this.delayMs) }
		HintController.stateFlow.value = HintController.stateFlow.value?.copy(visible = false)
		HintController.config = null
		HintController.hints.clear()
	}
}
