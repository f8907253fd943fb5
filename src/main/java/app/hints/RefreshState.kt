/*
 * Replaces the shared hint state with a visible one at 0%, using the hint found for 0% or an empty
 * message.
 */
package app.hints

class RefreshState(
	private val config: Config,
) {
	suspend operator fun invoke() {
		HintController.stateFlow.value = State(
			visible = true,
			title = this.config.title,
			percent = 0,
			message = HintController.findHint(this.config, 0) ?: "",
			logTail = emptyList(),
		)
	}
}
