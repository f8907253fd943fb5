/*
 * Immutable value holding a position, an integer altitude, an optional write time and a rest flag,
 * with generated structural equality.
 */
package app.sources

data class ParkAnchorRecord(
    val lat: Double,
    val lon: Double,
    val altM: Int,
    val writtenMs: Long?,
    val atRest: Boolean
)
