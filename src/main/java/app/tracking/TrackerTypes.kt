package app.tracking

/** Output phase of the tracker: NORMAL passes fixes, SAFE_MODE holds them while the trust check distrusts the source. */
enum class FixPhase { NORMAL, SAFE_MODE }

/** Priority of the tracker's monitor work. */
enum class State { DEFAULT, HIGH }

/** Where a track comes from or goes to; also the phone poller's on/off state. */
enum class ExportFormat { OFF, OK, FILE }

/** State of the receiver for the diagnostic summary (GpsActionRunner reads the order). */
enum class ReadingStatus { OK, DISCONNECTED, NO_DATA, SEARCHING, STALE, ERROR }

/** Lifecycle of MainService. */
enum class ServiceState { STOPPED, STARTING, RUNNING }

/** Snapshot for FindMeActivity's status query. */
class TrackerStatus(val stabilityLevel: Int, val safeModeState: FixPhase)

/** Diagnostic summary of the receiver signal (GpsActionRunner kind 12). */
class SpeedReading(
    val status: ReadingStatus,
    val score: Float?,
    val sampleCount: Int,
    val averageSignal: Double?,
    val topSignal: Double?,
    val uptimeMs: Long?,
    val ageMs: Long?,
    val accuracy: Float?,
    val snr: Double?,
    val satellites: Int?,
    val altitude: Double?
)

/** A street found near the position: its directions of travel ([points], degrees) and whether it is one-way ([active]). */
class TrackRecord(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val active: Boolean,
    val points: List<Float>
)

/** Position offered to the find-me request (its bearing in accuracy). */
typealias Offset = EvidenceKind

/** Result of MainService's internet check and when it was made. */
data class InternetCheck(val state: app.setup.InternetState, val checkedAt: Long)

/** The connected receiver, as the antenna report names it. */
class ConnectionInfo(val identifier: String)

/** State of the Wi-Fi locator key (DiagnosticsReporter.checkStatus). */
enum class YandexKeyStatus { MISSING, INVALID, VALID_OR_UNKNOWN }

/** Level of a module's readiness (DrReadiness). */
enum class ModuleStatus { READY, WARNING, NOT_READY }

/** A point of the locator's answer (LocationFix2). */
data class GeoPoint(
    @com.google.gson.annotations.SerializedName("lat") val lat: Double,
    @com.google.gson.annotations.SerializedName("lon") val lon: Double
)

/** ServiceCallback's names: the fix's spoofing flag and a TrustDecision's hold, GPS use and accuracy bound. */
val app.device.model.TrackedLocation.spoofState: app.gnss.ActiveState get() = status
val app.device.model.TrackedLocation.fixType: app.gnss.FixMode get() = source
val app.sources.TrustDecision.late: Boolean get() = initCanHold
val app.sources.TrustDecision.devicePrecise: Boolean get() = useGps
val app.sources.TrustDecision.minAccuracyMeters: Float get() = accuracyBaselineM

/** The motion-classifier sample. */
typealias MotionSample = GpsSample

/** Java's String.concat, as ServiceCallback calls it. */
fun String.concat(other: String): String = this + other

/** Mode of a CalibrationStats record; the record only touches DEFAULT. */
enum class StatsMode { DEFAULT }
