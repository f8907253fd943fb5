/*
 * Immutable result of one poll: status and receive times always, the current fixes and evidence
 * fields only after OK evidence, otherwise detail.
 */
package app.phone

data class PhoneSlice(
    val source: ObservationSource,
    val status: PhoneStatus,
    val receivedAtUnixMs: Long,
    val receivedAtHuElapsedMs: Long,
    val current: Map<ObservationKind, PhoneObservation> = emptyMap(),
    val sourceAvailable: Boolean = false,
    val sourceState: String = "",
    val capturedAtUnixMs: Long? = null,
    val ageMs: Long? = null,
    val protocolVersion: Int = 0,
    val phoneNowUnixMs: Long? = null,
    val detail: String? = null
)
