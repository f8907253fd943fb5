/*
 * Holds one phone location reading with optional fix, motion, network and sky details, and works
 * out the fix's age at a later head-unit elapsed time.
 */
package app.phone

import app.compass.PhoneGpsSky

/**
 * For example, elapsedToUnixMs with ageMs 500 and receivedAtHuElapsedMs 10000 gives 800 at
 * elapsedMs 10300, while elapsedMs 9000 clamps the gap to 0 and gives 500.
 */
data class PhoneObservation(
    val source: ObservationSource = ObservationSource.FUSION,
    val kind: ObservationKind,
    val lat: Double?,
    val lon: Double?,
    val accuracyM: Double?,
    val capturedAtUnixMs: Long?,
    val ageMs: Long?,
    val receivedAtHuElapsedMs: Long,
    val isMock: Boolean?,
    val hasSpeed: Boolean?,
    val speedMps: Double?,
    val speedAccuracyMps: Double?,
    val hasBearing: Boolean?,
    val bearingDeg: Double?,
    val bearingAccuracyDeg: Double?,
    val netSource: NetSource?,
    val wifis: Int?,
    val cells: Int?,
    val sourceHints: List<*>?,
    val sky: PhoneGpsSky?,
) {
    /** ageMs плюс время, прошедшее с receivedAtHuElapsedMs до elapsedMs (не меньше 0); null, если ageMs неизвестен. */
    fun elapsedToUnixMs(elapsedMs: Long): Long? =
        ageMs?.let { a -> (elapsedMs - receivedAtHuElapsedMs).coerceAtLeast(0L) + a }
}
