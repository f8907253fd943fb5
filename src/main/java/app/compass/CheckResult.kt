/*
 * Holds a severity level and a reason; toString prints them labelled "Result".
 */
package app.compass

internal data class CheckResult(val level: Severity, val reason: String) {
    override fun toString(): String = "Result(level=$level, reason=$reason)"
}
