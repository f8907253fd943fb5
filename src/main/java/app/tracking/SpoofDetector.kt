package app.tracking

import android.content.Context
import android.os.SystemClock
import app.buffer.CarInterfaceDetector
import app.buffer.HeadingTracker
import app.device.model.TrackedLocation
import app.log.Logger
import app.phone.ObservationKind
import app.phone.PhoneHubs
import app.phone.PhoneObservation
import app.setup.DeviceHelper
import app.sources.LocationTrustMonitor
import app.sources.SourceMode
import app.sources.TrustDecision
import app.sources.TrustAux
import app.sources.TrustInput
import app.sources.TrustState
import java.io.File
import java.io.FileWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.velneno.hwgps.service.MainService

/** Firmware check result for the antispoof switch. */
enum class FixClass { OK, SPOOFED, UNKNOWN }

/** A position to aid the receiver with: the last session fix, or the stored anchor. */
class LastLocation(
    @JvmField val lat: Double,
    @JvmField val lon: Double,
    @JvmField val ageMs: Long?,
    @JvmField val origin: String
)

/**
 * Facade of the anti-spoof trust check: builds a [TrustInput] from each fix and the car sensors,
 * runs it through [LocationTrustMonitor], keeps the last decision and the spoof log.
 */
object SpoofDetector {

    private const val PREF_ENABLED = "auto_geofilter"
    private const val PREF_TRUST_V2 = "trust_return_v2"
    private const val PREF_ANCHOR_LAT = "spoof_anchor_lat"
    private const val PREF_ANCHOR_LON = "spoof_anchor_lon"
    private const val PREF_ANCHOR_TIME = "spoof_anchor_time"

    /** Recent fixes (time, GPS speed), oldest first, for the last two minutes. */
    private const val RECENT_WINDOW_MS = 120_000L

    /** Snapshot of the receiver antispoof mode as last set or confirmed. */
    class StatusStore {
        class Status(
            val enabled: Boolean,
            val timeMs: Long,
            val requested: Boolean,
            val confirmed: Boolean?,
            val confirmedAtMs: Long?,
            val error: String?,
            val firmwareCode: Int?,
            val note: String?
        )

        @Volatile var value: Status? = null

        fun update(
            enabled: Boolean,
            timeMs: Long,
            requested: Boolean,
            confirmed: Boolean?,
            confirmedAtMs: Long?,
            error: String?,
            firmwareCode: Int?,
            note: String?
        ) {
            value = Status(enabled, timeMs, requested, confirmed, confirmedAtMs, error, firmwareCode, note)
        }
    }

    @Volatile var appContext: Context? = null

    private var monitor = LocationTrustMonitor()

    /** The trust check runs only while enabled (the auto_geofilter preference). */
    @Volatile var enabled = false

    /** The antispoof switch of the settings page. */
    @Volatile var ready = false

    /** The receiver reports antispoof support (GNSS mode 1). */
    @Volatile var available = false

    /** Set while recovering from an untrusted state with the car moving: fixes are held. */
    @Volatile var inMotion = false

    @Volatile var lastSpeedCheck: TrustDecision? = null

    // Spoof indicators of the main screen, set by ServiceCallback kind 3.
    @Volatile var spoofViewFlagged = false
    @Volatile var spoofViewVerified = false

    @Volatile var lastCheckMs = 0L
    @Volatile var lastNote: String? = null
    val statusStore = StatusStore()

    val recentFixes = ArrayList<Pair<Long, Float>>()

    @Volatile private var lastFix: TrackedLocation? = null

    // Spoof log: lines are buffered by logMessage and written by flushLog once a second.
    @Volatile var loggingActive = false
    val isLoggingActive: Boolean get() = loggingActive
    @Volatile var logWriter: Writer? = null
    private var logFile: File? = null
    private val pendingLines = ArrayList<String>()

    fun init(context: Context) {
        appContext = context.applicationContext
        refreshEnabled()
        setTrustMode(DeviceHelper.getPrefBoolean(context, PREF_TRUST_V2, false))
    }

    fun refreshEnabled() {
        val ctx = appContext ?: return
        enabled = DeviceHelper.getPrefBoolean(ctx, PREF_ENABLED, false)
    }

    @JvmName("switchEnabled")
    fun setEnabled(value: Boolean) {
        if (enabled != value) {
            // A fresh monitor, so a decision from before the switch does not hold fixes.
            monitor = LocationTrustMonitor().also { it.providerMode = monitor.providerMode }
            lastSpeedCheck = null
            inMotion = false
        }
        enabled = value
        logMessage("enabled:$value")
    }

    /** The newer trust return: recovery cross-checks the dead-reckoning position. */
    fun setTrustMode(fused: Boolean) {
        monitor.providerMode = if (fused) SourceMode.FUSED else SourceMode.STANDARD
    }

    fun onAvailability(value: Boolean) {
        available = value
    }

    fun markCheck() {
        lastCheckMs = System.currentTimeMillis()
    }

    @JvmName("storeLastNote")
    fun setLastNote(text: String) {
        lastNote = text
        logMessage(text)
    }

    fun classifyFix(code: Int?): FixClass = when {
        monitor.state == TrustState.UNTRUSTED -> FixClass.SPOOFED
        code == null -> FixClass.UNKNOWN
        else -> FixClass.OK
    }

    /**
     * What the check takes besides the fix: the integrated yaw, the dead-reckoned position and
     * bearing the service keeps, and the phone companion's latest GPS fix (position, radius, age).
     */
    fun auxiliary(): TrustAux {
        val dr = MainService.instance?.deadReckoning?.current()
        val phone = PhoneHubs.hub.cache[ObservationKind.GPS] as PhoneObservation?
        return TrustAux(HeadingTracker.rawHeading, false, dr?.first, dr?.second, null, dr?.third,
            phone?.lat, phone?.lon, phone?.accuracyM, phone?.elapsedToUnixMs(SystemClock.elapsedRealtime()))
    }

    /** Evaluates a valid (mock) fix; [allowed] is the outcome of the preference checks. */
    fun processFix(location: TrackedLocation, allowed: Boolean): TrustDecision {
        onFix(location, true)
        val now = System.currentTimeMillis()
        // Car speed is read from the integrator, which holds it only while a car source feeds it.
        val canSpeed = if (CarInterfaceDetector.available && HeadingTracker.lastGearUpdate > 0L) HeadingTracker.lastSpeed.toFloat() else null
        val aux = auxiliary()
        val input = TrustInput(
            timeMs = location.time,
            fix = location.mock,
            fixType = location.source,
            spoofingFlag = location.status,
            lat = location.latitude,
            lon = location.longitude,
            accuracyM = location.accuracy,
            speedMs = location.speed,
            bearingDeg = location.bearing,
            pDop = 0f,
            altitudeM = 0,
            inCar = CarInterfaceDetector.available,
            canSpeedMs = canSpeed,
            canSpeedAgeMs = if (canSpeed != null) now - HeadingTracker.lastGearUpdate else null,
            yawCumDeg = if (HeadingTracker.lastGearUpdate > 0L) aux.yawCumDeg else null,
            extImu = aux.extImu,
            shadowInnovationM = null,
            shadowBearingDeltaDeg = null,
            shadowAgeMs = null,
            drLat = aux.drLat,
            drLon = aux.drLon,
            drErrorM = aux.drErrorM,
            drBearing = aux.drBearing,
            phoneLat = aux.phoneLat,
            phoneLon = aux.phoneLon,
            phoneRadiusM = aux.phoneRadiusM,
            phoneAgeMs = aux.phoneAgeMs,
            sessionOdometerM = if (canSpeed != null) HeadingTracker.sessionDistance else null,
        )
        val before = monitor.state
        val decision = monitor.onFix(input)
        lastSpeedCheck = decision
        val speed = canSpeed ?: location.speed
        inMotion = decision.state == TrustState.RECOVERING && speed > 2f
        if (decision.state != before) {
            logMessage("trust:${before.name}->${decision.state.name} ${decision.reasons.joinToString(";")}")
        }
        if (decision.state == TrustState.TRUSTED && allowed) storeAnchor(location)
        return decision
    }

    /** Records a fix; [evaluated] is false for fixes that skip the trust check. */
    fun onFix(location: TrackedLocation, evaluated: Boolean) {
        lastFix = location
        synchronized(recentFixes) {
            recentFixes.add(location.time to location.speed)
            while (recentFixes.isNotEmpty() && location.time - recentFixes[0].first > RECENT_WINDOW_MS) recentFixes.removeAt(0)
        }
    }

    private fun storeAnchor(location: TrackedLocation) {
        val ctx = appContext ?: return
        ctx.getSharedPreferences(ctx.packageName + "_spoof", Context.MODE_PRIVATE).edit()
            .putString(PREF_ANCHOR_LAT, location.latitude.toString())
            .putString(PREF_ANCHOR_LON, location.longitude.toString())
            .putLong(PREF_ANCHOR_TIME, location.time)
            .apply()
    }

    /** The last valid session fix, else the stored anchor, else null. */
    fun currentFix(): LastLocation? {
        val now = System.currentTimeMillis()
        val fix = lastFix
        if (fix != null && fix.mock) return LastLocation(fix.latitude, fix.longitude, now - fix.time, "session")
        val ctx = appContext ?: return null
        val prefs = ctx.getSharedPreferences(ctx.packageName + "_spoof", Context.MODE_PRIVATE)
        val lat = prefs.getString(PREF_ANCHOR_LAT, null)?.toDoubleOrNull() ?: return null
        val lon = prefs.getString(PREF_ANCHOR_LON, null)?.toDoubleOrNull() ?: return null
        val time = prefs.getLong(PREF_ANCHOR_TIME, 0L)
        return LastLocation(lat, lon, if (time > 0L) now - time else null, "anchor")
    }

    fun logMessage(message: String) {
        val line = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + " " + message
        Logger.instance.debug("SpoofDetector: $message")
        if (!loggingActive) return
        synchronized(pendingLines) { pendingLines.add(line) }
    }

    fun flushLog() {
        if (logWriter == null) return
        val lines = synchronized(pendingLines) { ArrayList(pendingLines).also { pendingLines.clear() } }
        if (lines.isEmpty()) return
        synchronized(this) {
            val writer = logWriter ?: return
            for (line in lines) writer.write(line + "\n")
            writer.flush()
        }
    }

    /** Turns the spoof log on or off; [rotate] starts a new file when it is already on. */
    @Synchronized
    fun setLogging(active: Boolean, rotate: Boolean) {
        if (active && loggingActive && !rotate) return
        closeLog()
        loggingActive = active
        if (active) openLog()
    }

    fun rotateLog() = setLogging(true, true)

    @Synchronized
    private fun openLog() {
        val ctx = appContext ?: return
        val dir = File(ctx.filesDir, "dr_logs").apply { mkdirs() }
        val file = File(dir, "spoof_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".log")
        logFile = file
        logWriter = FileWriter(file, true)
    }

    @Synchronized
    private fun closeLog() {
        try {
            try { flushLog() } finally { logWriter?.close() }
        } catch (e: Exception) {
            Logger.instance.warn(e, "SpoofDetector: log close failed")
        }
        logWriter = null
        logFile = null
    }
}
