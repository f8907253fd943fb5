/*
 * Holds a percent threshold paired with a hint message.
 */
package app.hints

data class Breakpoint(
	val thresholdPct: Int,
	val message: String,
)
