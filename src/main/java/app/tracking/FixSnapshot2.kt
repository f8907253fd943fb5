/*
 * Holds one fix's position, accuracy, bearing and satellite data, and any field may be null.
 */
package app.tracking

data class FixSnapshot2(
    val latitude: Double?,
    val longitude: Double?,
    val accuracy: Float?,
    val bearing: Float?,
    val satCount: Int?,
    val altitude: Double?,
    val satellites: IntArray?,
)
