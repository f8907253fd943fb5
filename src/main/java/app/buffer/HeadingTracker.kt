package app.buffer

import android.content.Context
import android.os.SystemClock
import app.log.Logger
import app.tracking.DrEventLog
import java.util.Locale
import kotlin.math.sqrt

/**
 * Dead-reckoning integrator fed by SensorProcessor: the last accelerometer and gyro samples, the
 * gyro bias found at rest, and the heading and distance integrated from the yaw rate and the car
 * speed. The DR provider reads [rawHeading] and [sessionDistance] as running totals.
 */
object HeadingTracker {

    /** Counts of accelerometer samples and the largest magnitude per PerfMonitor window. */
    class Reading {
        var totalCount = 0
        var current = 0f
        var peak = 0f
    }

    /** Repeated-value detector of the yaw axis while moving. */
    class FreezeDetector {
        var state = false
        var cycles = 0
        var angle = Float.NaN
        var since = 0L
        var calls = 0
        var maxCycles = 0
    }

    @Volatile var appContext: Context? = null

    // Last accelerometer sample (x, y, z).
    @Volatile var currentHeading = 0f
    @Volatile var currentY = 0f
    @Volatile var currentZ = 0f
    val defaultReading = Reading()

    // Last gyro sample, bias-corrected by the sensor where it reports a bias.
    @Volatile var prevX = 0f
    @Volatile var prevY = 0f
    @Volatile var prevZ = 0f
    /** Gyro samples seen, the sensor rate PerfMonitor reports. */
    @Volatile var lastSyncMillis = 0L
    var syncCount: Long
        get() = lastSyncMillis
        set(value) { lastSyncMillis = value }
    @Volatile var lastRegisterTime = 0L

    val freezeDetector = FreezeDetector()

    // Configuration: which gyro axis is yaw, its units and sign, and the scales.
    @Volatile var axisMode: YawAxis = YawAxis.Z
    @Volatile var angleUnit: Units = Units.RADIANS
    @Volatile var inverted = false
    @Volatile var yawScale = 1f
    @Volatile var speedScale = 1f
    var scaleFactor: Float
        get() = speedScale
        set(value) { speedScale = value }
    /** Longest gap (s) integrated as is; longer gaps up to 5 s are bridged. */
    @Volatile var gearInactiveTolerance = 0.5

    // Integration.
    @Volatile var lastGearUpdate = 0L
    var gearNormalCount = 0
    var gearFastestDt = Double.POSITIVE_INFINITY
    var gearMaxDt = 0.0
    var gearRawDistance = 0.0
    var gearSmoothedDistance = 0.0
    var gearProcessedDistance = 0.0
    var gearTrueDistance = 0.0
    /** Integrated heading change, degrees clockwise. */
    @Volatile var rawHeading = 0.0
    /** Unscaled yaw since YawCalibrator last read it, degrees. */
    @Volatile var rawDyaw = 0.0
    var gearGrossDistance = 0.0
    /** Distance from the car speed, metres. */
    @Volatile var sessionDistance = 0.0
    @Volatile var lastSpeed = 0.0
    var integratedCount = 0
    var integratedTime = 0.0
    var gapCount = 0
    var gapTime = 0.0
    var gearUpPending = 0

    // Gyro bias calibration at rest.
    var steerAt = 0L
    var sumX = 0f
    var sumY = 0f
    var sumZ = 0f
    var sampleCount = 0
    var recalculated = false
    var editingKept = false
    var swatted = false
    var sysSinceOld = 0L
    @Volatile var offsetX = 0f
    @Volatile var offsetY = 0f
    @Volatile var offsetZ = 0f
    var calibrationState = 0
    var calibrationSince = 0L
    /** Called with the previous and the new bias after each calibration. */
    var onUpdate: ((Float, Float) -> Unit)? = null

    /** Loads the yaw axis, units, sign and scales of the configured car source. */
    fun start(context: Context) {
        appContext = context.applicationContext
        val cfg = GearReaderService.loadEffectiveConfig(context)
        axisMode = cfg.yawAxis
        angleUnit = cfg.gyroUnits
        inverted = cfg.gyroInvert
        yawScale = cfg.yawScale
        speedScale = cfg.speedScale
        gearInactiveTolerance = cfg.maxGyroIntegrationDtSec
    }

    fun publish() {
        val r = defaultReading
        r.totalCount++
        r.current = sqrt(currentHeading * currentHeading + currentY * currentY + currentZ * currentZ)
        if (r.current > r.peak) r.peak = r.current
    }

    /** Bias of the yaw axis, in gyro units. */
    fun biasAngle(): Float = axisMode.project(offsetX, offsetY, offsetZ)

    /**
     * Yaw rate in degrees per second, clockwise positive: the yaw axis less its bias, turned to
     * degrees, signed and scaled by YAW_SCALE.
     */
    fun computeSteerError(): Float {
        val raw = axisMode.project(prevX, prevY, prevZ) - biasAngle()
        return (if (inverted) -1f else 1f) * -angleUnit.toDegrees(raw) * yawScale
    }

    fun formatDegrees(value: Float): String = String.format(Locale.US, "%.1f", value)

    fun emitEvent(event: String, fields: List<Pair<String, Any?>>) {
        DrEventLog.emitWithCap(SystemClock.elapsedRealtime(), event, fields)
    }

    /** Clears the statistics, kept integrals aside. */
    fun resetStats() {
        gearNormalCount = 0
        gearFastestDt = Double.POSITIVE_INFINITY
        gearMaxDt = 0.0
        integratedCount = 0
        integratedTime = 0.0
        gapCount = 0
        gapTime = 0.0
        defaultReading.peak = defaultReading.current
    }

    /** Drops the integrals, the bias calibration and the freeze detector. */
    fun reset() {
        resetStats()
        lastGearUpdate = 0L
        gearRawDistance = 0.0
        gearSmoothedDistance = 0.0
        gearProcessedDistance = 0.0
        gearTrueDistance = 0.0
        gearGrossDistance = 0.0
        rawHeading = 0.0
        rawDyaw = 0.0
        sessionDistance = 0.0
        lastSpeed = 0.0
        steerAt = 0L
        sampleCount = 0; sumX = 0f; sumY = 0f; sumZ = 0f
        // A restart after reset keeps the last bias until the next rest recalibrates it.
        editingKept = recalculated
        freezeDetector.state = false
        freezeDetector.cycles = 0
        freezeDetector.angle = Float.NaN
    }

    /** Starts integrating afresh from the next gyro sample. */
    fun restart() {
        lastGearUpdate = 0L
        gearUpPending = 0
    }
}

/** SensorProcessor's names for the end of a frozen-gyro pause. */
typealias EndSignal = End
val End.angleRad: Float get() = value
val End.durationMs: Long get() = durMs

/** Info-level log with format arguments, as SensorProcessor calls it. */
fun Logger.Companion.i(message: String?, vararg args: Any?) = info(message, *args)
