/*
 * Groups breakpoints under a percent range that defaults to 0 to 100.
 */
package app.hints

data class Phase(
	val rangeStartPct: Int = 0,
	val rangeEndPct: Int = 100,
	val breakpoints: List<Breakpoint>,
)
