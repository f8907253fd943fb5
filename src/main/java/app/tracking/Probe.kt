/*
 * Pairs a FusionStatus result with a text reason.
 */
package app.tracking

data class Probe(
    val result: FusionStatus,
    val reason: String,
)
