/*
 * Describes one hint run: a title, its phases, and optional cancel and log settings.
 */
package app.hints

data class Config(
	val title: String,
	val phases: List<Phase>,
	val cancelable: Boolean = false,
	val showLog: Boolean = false,
	val cancelText: String? = null,
)
