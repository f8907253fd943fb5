package app.tracking

import app.device.DiagLogs
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import app.buffer.HeadingTracker
import app.connection.ConnectionType
import app.device.model.BaseFix
import app.device.model.DeviceInfo
import app.device.model.DisplayConfig
import app.device.model.Item
import app.device.model.PagedList
import app.device.model.TrackedLocation
import app.gnss.ActiveState
import app.gnss.FixMode
import app.log.Logger
import app.setup.DeviceHelper
import app.sources.TrustState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.velneno.hwgps.service.MainService
import java.io.File
import java.io.FileWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tracking state shared by the service and the screens: the dead-reckoning anchor and last output
 * position, the DR test and track log, the safe mode of the trust check, the find-me spoof mode,
 * the satellite summary and the street lookup of the "I am here" dialog.
 */
object LocationTracker {

    private const val PREF_DR_ENABLED = "dr_enabled"
    private const val PREF_LOCATOR = "locator_enabled"
    private const val PREF_LOCATOR_INTERVAL = "locator_interval_s"

    @JvmStatic
    val instance: LocationTracker get() = this

    /** Forwards the config the receiver reports for its display. */
    class ConfigSink {
        val flow = MutableStateFlow<DisplayConfig?>(null)
        fun dispatch(config: DisplayConfig) {
            flow.value = config
        }
    }

    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val monitorScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile var serviceContext: Context? = null
    /** Context whose files hold the tracker's saved state. */
    @Volatile var steadyStateDetectedRate: Context? = null

    // ---- Service / session state ----
    /** The service streams positions. */
    @Volatile var isRunning2 = false
    @Volatile var isActive = false
    @Volatile var started = false
    val isStarted: Boolean get() = started
    @Volatile var prefsLoaded = true
    val v4 = ConfigSink()

    // ---- Dead reckoning ----
    /** Accuracy (m) a fix needs to become the DR anchor. */
    @Volatile var thresholdValue = 25.0
    @Volatile var isSettled = false
    @Volatile var trackingActive = false
    @Volatile var statusCode = 0
    @Volatile var statusLabel = ""
    @Volatile var lastStatusText = ""
    // The anchor: last accepted fix, its bearing and the integrator totals at that moment.
    @Volatile var anchorLatitude = 0.0
    @Volatile var anchorLongitude = 0.0
    @Volatile var anchorAccuracy = 0.0f
    @Volatile var headYaw = 0.0
    @Volatile var baseTimestamp = 0.0
    @Volatile var baseAltitude = 0.0
    @Volatile var baseLatitude = 0.0
    // Distance: since the anchor, and the total over earlier anchors.
    @Volatile var lastValue = 0.0
    @Volatile var baseValue = 0.0
    // First anchor of the session.
    @Volatile var startLatitude = 0.0
    @Volatile var startLongitude = 0.0
    @Volatile var startAccuracy = 0.0f
    @Volatile var startTime = 0L
    // Last two output positions.
    @Volatile var lastLatitude = 0.0
    @Volatile var lastLongitude = 0.0
    @Volatile var lastAccuracy = 0.0f
    @Volatile var prevLatitude = 0.0
    @Volatile var prevLongitude = 0.0
    @Volatile var prevAccuracy = 0.0f
    @Volatile var lastEventTimestamp = 0L
    @Volatile var lastTracked = 0L
    @Volatile var cutoffDurationChannel = 0.0f
    val trackPoints = ArrayList<TrackedLocation>()
    // The position offered by find-me: the last output and its bearing.
    @Volatile var startResult = false
    @Volatile var baseLat = 0.0
    @Volatile var baseLon = 0.0
    @Volatile var currentBearing = 0.0f

    /** DR carries the position: the gyro bias is known and an anchor is set. */
    val calibrated: Boolean get() = isSettled && HeadingTracker.recalculated
    /** DR is armed: enabled in the settings and the gyro bias is known. */
    val calibrated2: Boolean get() = HeadingTracker.recalculated && isSavedFlagSet()
    val isCalibrated: Boolean get() = calibrated
    /** DR is bridging a gap in the fixes now. */
    val inertialNavActive: Boolean get() = trackingActive

    // ---- Safe mode ----
    @Volatile var mode = FixPhase.NORMAL
    @Volatile var phase = FixPhase.NORMAL
    @Volatile var stabilityScore = 0.0
    @Volatile var lastWarning = 0
    @Volatile var priorityLevel = State.DEFAULT
    val lastStatus2 = ArrayList<TrustState>()
    @Volatile var monitorJob: Job? = null
    @Volatile var idleDetector: Job = Job()
    @Volatile var lastMaxValue: Job = Job()
    @Volatile var previousValueChannel: Job? = null
    @Volatile var startTimePrefKey = 0.0
    @Volatile var appContext2 = 0.0
    @Volatile var lastLevel2 = 0L
    @Volatile var channel = 0
    @Volatile var onProcessChanged = 0L
    var statusListener: (() -> Unit)? = null

    // ---- Receiver summary ----
    @Volatile private var lastFix: TrackedLocation? = null
    @Volatile private var lastEventElapsed = 0L
    @Volatile private var satellites: List<Item> = emptyList()
    @Volatile private var linkUpSince = 0L

    // ---- Find-me spoof mode ----
    @Volatile var isSpoofMode = false
    @Volatile var lastFixTimestampMs: Long? = null
    @Volatile var offsetX = 0.0
    @Volatile var offsetY = 0.0
    @Volatile var saveJob: Job? = null
    @Volatile var sampleJob: Job? = null
    val sampleQueue = ArrayList<Pair<Long, Double>>()

    // ---- Street lookup ----
    @Volatile var pendingJob: TrackRecord? = null

    // ---- DR test and track log ----
    @Volatile var isRunning = false
    @Volatile var isDebug = false
    @Volatile var logEnabled = false
    val isLogEnabled: Boolean get() = logEnabled
    @Volatile var isLogging = false
    @Volatile var loggingStartTime = 0L
    @Volatile var logWriter: Writer? = null
    @Volatile var logWriter2: Writer? = null
    @Volatile var logFile2: File? = null
    @Volatile var fileSuffix: String? = null
    @Volatile var logPrefix = ""
    @Volatile var partIndex = 0
    @Volatile var lastAccelTime = 0L
    var debugLog: ((String) -> Unit)? = null
    var logListener: ((String) -> Unit)? = null
    var logListener2: ((String) -> Unit)? = null
    var monitorListener: ((String) -> Unit)? = null
    /** Car speed samples (km/h, external) forwarded by the speed log. */
    var previousCallback: ((Float, Float) -> Unit)? = null

    // ---- Wi-Fi locator ----
    @Volatile var locationClient: WifiLocator? = null

    // =====================================================================

    /** DR is enabled in the settings. */
    fun isSavedFlagSet(): Boolean {
        val ctx = serviceContext ?: return false
        return DeviceHelper.getPrefBoolean(ctx, PREF_DR_ENABLED, false)
    }

    @JvmStatic
    fun normalizeAngle(angle: Double): Double {
        var a = angle % 360.0
        if (a > 180.0) a -= 360.0
        if (a <= -180.0) a += 360.0
        return a
    }

    /** Every event the service receives: keeps the satellite page and the last fix for the summary. */
    fun onDeviceEvent(event: BaseFix) {
        lastEventElapsed = SystemClock.elapsedRealtime()
        if (linkUpSince == 0L) linkUpSince = lastEventElapsed
        when (event) {
            is TrackedLocation -> lastFix = event
            is PagedList<*> -> satellites = event.items.filterIsInstance<Item>()
            else -> {}
        }
    }

    /** A fix the trust check accepted: becomes the DR anchor when accurate enough. */
    fun onAcceptedFix(fix: TrackedLocation) {
        lastEventTimestamp = fix.time
        trackingActive = false
        if (fix.accuracy > 0f && fix.accuracy <= thresholdValue) {
            baseValue += lastValue
            lastValue = 0.0
            anchorLatitude = fix.latitude
            anchorLongitude = fix.longitude
            anchorAccuracy = fix.accuracy
            headYaw = fix.bearing.toDouble()
            baseTimestamp = HeadingTracker.rawHeading
            baseAltitude = HeadingTracker.sessionDistance
            if (!isSettled) {
                startLatitude = fix.latitude
                startLongitude = fix.longitude
                startAccuracy = fix.accuracy
                startTime = fix.time
            }
            isSettled = true
        }
        if (mode == FixPhase.SAFE_MODE) stabilityScore = (stabilityScore + 1.0).coerceAtMost(10.0)
        onOutput(fix)
    }

    /** The trust check distrusts the source: output is held until it recovers. */
    fun onRejectedFix(state: TrustState?) {
        if (state == TrustState.UNTRUSTED && mode == FixPhase.NORMAL) {
            mode = FixPhase.SAFE_MODE
            phase = FixPhase.SAFE_MODE
            stabilityScore = 0.0
            lastWarning++
            writeLog("SAFE", "enter")
            monitorJob?.cancel()
            monitorJob = monitorScope.launch { PeriodicRetryLoop().run(this) }
        }
        if (state != null) {
            synchronized(lastStatus2) {
                lastStatus2.add(state)
                if (lastStatus2.size > 20) lastStatus2.removeAt(0)
            }
        }
    }

    /** Every position that goes out, measured or dead-reckoned. */
    fun onOutput(fix: TrackedLocation) {
        prevLatitude = lastLatitude
        prevLongitude = lastLongitude
        prevAccuracy = lastAccuracy
        lastLatitude = fix.latitude
        lastLongitude = fix.longitude
        lastAccuracy = fix.accuracy
        lastTracked = System.currentTimeMillis()
        baseLat = fix.latitude
        baseLon = fix.longitude
        currentBearing = fix.bearing
        startResult = true
        if (isRunning) {
            synchronized(trackPoints) { trackPoints.add(fix) }
            writeLog("FIX", String.format(Locale.US, "%.6f,%.6f,%.1f,%.1f,%.1f", fix.latitude, fix.longitude, fix.accuracy, fix.bearing, fix.speed))
        }
        statusListener?.invoke()
    }

    /** Safe-mode retry: back to NORMAL once the trust check trusts the source again. */
    fun processSafeModeIteration() {
        val state = SpoofDetector.lastSpeedCheck?.state
        if (state == TrustState.TRUSTED) {
            mode = FixPhase.NORMAL
            phase = FixPhase.NORMAL
            writeLog("SAFE", "leave")
        }
    }

    fun currentStatus(): TrackerStatus? {
        if (!isRunning2) return null
        return TrackerStatus(stabilityScore.toInt(), mode)
    }

    fun resetCounters() {
        lastWarning = 0
        statusCode = 0
        partIndex = 0
        synchronized(sampleQueue) { sampleQueue.clear() }
    }

    /** Drops the anchor and the spoof mode: DR starts again from the next accepted fix. */
    @JvmStatic
    fun resetState() {
        isSpoofMode = false
        sampleJob?.cancel()
        sampleJob = null
        offsetX = 0.0
        offsetY = 0.0
        isSettled = false
        trackingActive = false
        baseValue += lastValue
        lastValue = 0.0
        mode = FixPhase.NORMAL
        phase = FixPhase.NORMAL
        lastStatusText = ""
        writeLog("DR", "reset")
        statusListener?.invoke()
    }

    /** Starts the street lookup of the current DR position. */
    @JvmStatic
    fun startSearch() {
        requestDirections(lastLatitude, lastLongitude)
    }

    @JvmStatic
    fun reset() {
        resetState()
        saveJob?.cancel()
        saveJob = null
        pendingJob = null
    }

    /**
     * Asks for the streets near a position; [pendingJob] holds the answer. The lookup itself is
     * the routing client's (RouteTracker's nearest-road query).
     */
    fun requestDirections(lat: Double, lon: Double) {
        pendingJob = null
        lastStatusText = ""
        directionsLookup?.let { lookup ->
            coroutineScope.launch {
                val found = try {
                    lookup(lat, lon)
                } catch (e: Exception) {
                    Logger.instance.warn(e, "LocationTracker: street lookup failed")
                    null
                }
                if (found == null) lastStatusText = "Улица не найдена" else pendingJob = found
            }
        }
    }

    /** Street lookup of [requestDirections], set by the routing client. */
    var directionsLookup: (suspend (Double, Double) -> TrackRecord?)? = null

    /** The user picked a direction of a street: the DR anchor moves there with that bearing. */
    fun forwardUpdate(tracker: LocationTracker, lat: Double, lon: Double, bearing: Float, name: String) {
        tracker.baseValue += tracker.lastValue
        tracker.lastValue = 0.0
        tracker.anchorLatitude = lat
        tracker.anchorLongitude = lon
        tracker.headYaw = bearing.toDouble()
        tracker.baseTimestamp = HeadingTracker.rawHeading
        tracker.baseAltitude = HeadingTracker.sessionDistance
        tracker.isSettled = true
        tracker.pendingJob = null
        tracker.lastStatusText = name
        tracker.writeLog("DR", String.format(Locale.US, "manual %.6f,%.6f %.0f %s", lat, lon, bearing, name))
    }

    /** A fix snapped to the road by map matching: the DR anchor moves onto the road. */
    fun onMatchedFix(snapped: MatchedFix) {
        baseValue += lastValue
        lastValue = 0.0
        anchorLatitude = snapped.latitude
        anchorLongitude = snapped.longitude
        headYaw = snapped.bearing.toDouble()
        baseTimestamp = HeadingTracker.rawHeading
        baseAltitude = HeadingTracker.sessionDistance
    }

    /** A position entered by hand (summary screen). */
    fun updateCoordinates(lat: Double, lon: Double) {
        forwardUpdate(this, lat, lon, headYaw.toFloat(), "")
    }

    // ---- DR test ----

    fun start(ctx: Context, lat: Double, lon: Double, bearing: Float, manual: Boolean) {
        serviceContext = ctx.applicationContext
        forwardUpdate(this, lat, lon, bearing, if (manual) "manual" else "")
        synchronized(trackPoints) { trackPoints.clear() }
        isRunning = true
        isDebug = DeviceHelper.getPrefBoolean(ctx, "dr_allow_test_mode", false)
        if (!logEnabled) openLogFile(ctx, "DR_TEST")
        writeLog("DR", String.format(Locale.US, "test start %.6f,%.6f %.0f", lat, lon, bearing))
        saveJob?.cancel()
        saveJob = monitorScope.launch { DelayedReport().invoke() }
    }

    fun stop() {
        isRunning = false
        saveJob?.cancel()
        saveJob = null
    }

    /** Ends the DR test and closes its log. */
    fun finishAndSave() {
        val points = synchronized(trackPoints) { trackPoints.size }
        writeLog("DR", "test end points=$points distance=${String.format(Locale.US, "%.0f", baseValue + lastValue)}")
        stop()
        if (!logEnabled) closeLog()
    }

    fun setDebugRecording(enabled: Boolean) {
        isDebug = enabled
        val ctx = serviceContext ?: return
        if (enabled && !isLogging) {
            isLogging = true
            loggingStartTime = System.currentTimeMillis()
            openLogFile(ctx, "Manual_Diagnostics")
        }
    }

    fun openLogFile(ctx: Context, prefix: String) {
        val dir = File(ctx.filesDir, "dr_logs").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(dir, "dr_" + prefix + "_" + stamp + (fileSuffix?.let { "_$it" } ?: "") + "_" + partIndex + ".txt")
        DiagLogs.writeLog(file, fileSuffix ?: "")
        synchronized(this) {
            logWriter2?.close()
            logFile2 = file
            logWriter2 = FileWriter(file, true)
        }
    }

    private fun closeLog() {
        synchronized(this) {
            try {
                logWriter2?.close()
            } catch (_: Exception) {
            }
            logWriter2 = null
        }
    }

    @JvmName("installLogListener")
    fun setLogListener(listener: (String) -> Unit) {
        logListener = listener
    }

    @JvmName("installLogListener2")
    fun setLogListener2(listener: (String) -> Unit) {
        logListener2 = listener
    }

    @JvmStatic
    fun writeLog(tag: String, message: String) {
        val line = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + " " + tag + " " + message
        synchronized(this) {
            try {
                logWriter2?.write(line + "\n")
                logWriter2?.flush()
            } catch (e: Exception) {
                Logger.instance.warn(e, "LocationTracker: log write failed")
            }
        }
        logListener?.invoke(line)
    }

    @JvmStatic
    fun logMessage(tag: String, message: String) {
        writeLog(tag, message)
        logListener2?.invoke("$tag: $message")
    }

    /** Writes [message] to the log as it is (the "# EV=", "# STARTUP=", "# ANT=" lines). */
    @JvmStatic
    fun appendLog(message: String) {
        synchronized(this) {
            try {
                logWriter2?.write(message + "\n")
                logWriter2?.flush()
            } catch (e: Exception) {
                Logger.instance.warn(e, "LocationTracker: log write failed")
            }
        }
        logListener2?.invoke(message)
        debugLog?.invoke(message)
    }

    fun logEvent(event: String) {
        writeLog("EV", event)
    }

    /** Reports the last car speed to the log listener (speed log, CallbackDispatcher kind 3). */
    fun reportSpeed() {
        logListener2?.invoke(String.format(Locale.US, "speed %.1f km/h", HeadingTracker.lastSpeed * 3.6))
    }

    fun showToastOnMain(duration: Int, text: String) {
        val ctx = serviceContext ?: return
        mainHandler.post { Toast.makeText(ctx, text, duration).show() }
    }

    /** Loads a saved track (one "lat,lon,acc,bearing,speed" line per point) into [trackPoints]. */
    suspend fun readTrackFile(file: File, format: ExportFormat) {
        if (format != ExportFormat.FILE || !file.exists()) return
        val template = lastFix ?: return
        val points = file.readLines().mapNotNull { line ->
            val parts = line.substringAfter("FIX ", "").split(',')
            if (parts.size < 5) return@mapNotNull null
            val lat = parts[0].toDoubleOrNull() ?: return@mapNotNull null
            val lon = parts[1].toDoubleOrNull() ?: return@mapNotNull null
            template.copyWith(latitude = lat, longitude = lon, bearing = parts[3].toFloatOrNull() ?: 0f)
        }
        synchronized(trackPoints) {
            trackPoints.clear()
            trackPoints.addAll(points)
        }
    }

    /** Turns the tracker on or off (ToggleSuspendLambda, AppController). */
    suspend fun runExclusive(enabled: Boolean) {
        synchronized(this) {
            isActive = enabled
            started = enabled
        }
        if (!enabled) {
            resetState()
            stop()
        }
    }

    // ---- Satellite summary ----

    fun buildSpeedReading(): SpeedReading {
        val now = SystemClock.elapsedRealtime()
        val fix = lastFix
        val sats = satellites
        val strengths = sats.map { it.strength().toDouble() }.sortedDescending()
        val top4 = strengths.take(4)
        val avg = if (strengths.isNotEmpty()) strengths.average() else null
        val top = top4.firstOrNull()
        val age = if (lastEventElapsed > 0L) now - lastEventElapsed else null
        val status = when {
            !isRunning2 -> ReadingStatus.DISCONNECTED
            lastEventElapsed == 0L -> ReadingStatus.NO_DATA
            age != null && age > 5_000L -> ReadingStatus.STALE
            fix == null || !fix.mock -> ReadingStatus.SEARCHING
            else -> ReadingStatus.OK
        }
        // Score: mean of the four strongest signals against a good 45 dB-Hz, in percent.
        val score = if (top4.size >= 4) (top4.average() / 45.0 * 100.0).coerceAtMost(100.0).toFloat() else null
        return SpeedReading(
            status = status,
            score = score,
            sampleCount = strengths.size,
            averageSignal = avg,
            topSignal = top,
            uptimeMs = if (linkUpSince > 0L) now - linkUpSince else null,
            ageMs = fix?.let { System.currentTimeMillis() - it.time },
            accuracy = fix?.accuracy,
            snr = if (top4.isNotEmpty()) top4.average() else null,
            satellites = sats.count { it.inUse() },
            altitude = null
        )
    }

    // ---- Wi-Fi locator ----

    /** Locates by the visible Wi-Fi networks and hands the position to the service as a LOCATOR fix. */
    suspend fun requestYandexLocator(tracker: LocationTracker) {
        val snapshot = ActionRunner(tracker.locator() ?: return).run() as? WifiLocator.Snapshot ?: return
        val service = MainService.instance ?: return
        val fix = TrackedLocation(
            snapshot.latitude, snapshot.longitude, snapshot.accuracy, 0f, 0f, snapshot.timeMs, true,
            FixMode.D2, 0f, ActiveState.NOT_ACTIVE, 0, ConnectionType.LOCATOR, DeviceInfo("locator", ""), 0, false
        )
        withContext(Dispatchers.Main) { service.fixLiveData.value = fix }
    }

    /** The same request, only logged: checks the locator without moving the position. */
    suspend fun requestTestYandexLocator(tracker: LocationTracker) {
        val snapshot = tracker.locator()?.let { ActionLauncher(it).run() } as? WifiLocator.Snapshot
        tracker.writeLog(
            "LOCATOR",
            if (snapshot == null) "no answer" else String.format(Locale.US, "%.6f,%.6f ±%.0f", snapshot.latitude, snapshot.longitude, snapshot.accuracy)
        )
    }

    private fun locator(): WifiLocator? {
        val ctx = serviceContext ?: return null
        return locationClient ?: WifiLocator(ctx).also { locationClient = it }
    }

    fun isSwitchEnabled(): Boolean {
        val ctx = serviceContext ?: return false
        return DeviceHelper.getPrefBoolean(ctx, PREF_LOCATOR, false)
    }

    fun getUpdateIntervalMillis(): Long {
        val ctx = serviceContext ?: return 30_000L
        return (DeviceHelper.getPrefString(ctx, PREF_LOCATOR_INTERVAL, "30")?.toLongOrNull() ?: 30L).coerceAtLeast(5L) * 1000L
    }
}
