package app.sources

import app.gnss.ActiveState
import app.gnss.FixMode

/**
 * One snapshot of position, motion and sensor inputs taken at timeMs. Each nullable field is
 * independent: null marks that source as unavailable, so readers must handle any one missing
 * without assuming the others are missing too.
 */
data class TrustInput(
    val timeMs: Long,
    val fix: Boolean,
    val fixType: FixMode,
    val spoofingFlag: ActiveState,
    val lat: Double,
    val lon: Double,
    val accuracyM: Float,
    val speedMs: Float,
    val bearingDeg: Float,
    val pDop: Float,
    val altitudeM: Int,
    val inCar: Boolean,
    // Vehicle speed and its age. Null = not available.
    val canSpeedMs: Float?,
    val canSpeedAgeMs: Long?,
    // Cumulative yaw. Null = not available.
    val yawCumDeg: Double?,
    val extImu: Boolean,
    // Shadow estimate: innovation, bearing delta and age.
    val shadowInnovationM: Double?,
    val shadowBearingDeltaDeg: Double?,
    val shadowAgeMs: Long?,
    // Dead-reckoning position, error and bearing.
    val drLat: Double?,
    val drLon: Double?,
    val drErrorM: Double?,
    val drBearing: Float?,
    // Separate phone fix, its radius and age. Null = not available.
    val phoneLat: Double?,
    val phoneLon: Double?,
    val phoneRadiusM: Double?,
    val phoneAgeMs: Long?,
    // Session odometer. Null = not available.
    val sessionOdometerM: Double?,
)

// LocationTrustMonitor reads the snapshot through getter calls.
fun TrustInput.getTimeMs() = timeMs
fun TrustInput.getFix() = fix
fun TrustInput.getFixType() = fixType
fun TrustInput.getSpoofingFlag() = spoofingFlag
fun TrustInput.getLat() = lat
fun TrustInput.getLon() = lon
fun TrustInput.getAccuracyM() = accuracyM
fun TrustInput.getSpeedMs() = speedMs
fun TrustInput.getBearingDeg() = bearingDeg
fun TrustInput.getAltitudeM() = altitudeM
fun TrustInput.getInCar() = inCar
fun TrustInput.getYawCumDeg() = yawCumDeg
