/*
 * Sets the percent and message on the shared hint state and keeps its other fields. With no state
 * yet, it builds a visible one with the config title and an empty log.
 */
package app.hints

class UpdatePercent(
	private val percent: Int,
	private val message: String,
	private val config: Config,
) {
	suspend operator fun invoke() {
		val prev = HintController.stateFlow.value
		HintController.stateFlow.value = if (prev != null) prev.copy(percent = percent, message = message) else State(
			visible = true,
			title = this.config.title,
			percent = percent,
			message = message,
			logTail = emptyList(),
		)
	}
}
