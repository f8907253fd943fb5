package app.common

import app.phone.ObservationKind
import java.util.EnumMap

/** Dedupe state of PhonePoller: per kind, the last accepted capture time and position. */
class RequestSigningParams {
    val lastCapturedAt: MutableMap<ObservationKind, Long> = EnumMap(ObservationKind::class.java)
    val lastLatLon: MutableMap<ObservationKind, Pair<Double?, Double?>> = EnumMap(ObservationKind::class.java)
}
