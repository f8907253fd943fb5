/*
 * Immutable value holding two numbers, two matching flags and a reason string; as a data class, it
 * compares by field values.
 */
package app.sources

data class Verdict(
    val lateS: Double,
    val late: Boolean,
    val advanceS: Double,
    val rebased: Boolean,
    val why: String,
)
