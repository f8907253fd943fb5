/*
 * Immutable snapshot of one location fix with accuracy, speed, bearing, provider and status.
 */
package app.tracking

import app.strings.StringDecoder

data class SensorSample(
    val lat: Double,
    val lon: Double,
    val accuracy: Float,
    val speed: Float,
    val bearing: Float,
    val provider: String,
    val status: Int,
) {

    /**
     * Joins decoded labels with each field in declaration order and ends with ')', replacing the
     * data-class default.
     */
    override fun toString(): String =
        StringDecoder.decode(-8854449323307973571L) + lat +
            StringDecoder.decode(-8854449413502286787L) + lon +
            StringDecoder.decode(-8854449443567057859L) + accuracy +
            StringDecoder.decode(-8854449490811698115L) + speed +
            StringDecoder.decode(-8854449550941240259L) + bearing +
            StringDecoder.decode(-8854449602480847811L) + provider +
            StringDecoder.decode(-8854449654020455363L) + status + ')'
}
