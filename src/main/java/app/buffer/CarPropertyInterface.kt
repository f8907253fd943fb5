/*
 * Connects to the Android Car property service entirely through reflection, decodes the property
 * events handed to onPropertyEvent, and publishes speed, gear, fuel and AVM readings to
 * CarSensorHub. The active VendorKind in profile decides which property ids are registered, how
 * each event is scaled, and which source name it is published under. When events may not arrive,
 * Handler loops poll readProperty instead: one on the main looper, and one each on dedicated GAC
 * and Geely threads. Each loop reposts itself until its flag drops. Counters and the diagRegisters
 * and diagReads maps collect per-attach state that buildDiagnosticsDump renders into one line.
 * attachContext clears that state, and disconnect stops the loops, unregisters the listener and
 * releases the car.
 */
package app.buffer

import app.log.Logger
import app.tracking.SpoofDetector

import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock

import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

/**
 * Reflection-based access to the Android Car property service.
 *
 * Registers vehicle property listeners for the active profile and publishes
 * speed, gear and AVM values to [CarSensorHub]. Diagnostics are rendered into
 * the # CAR_SENSORS record.
 */
object CarPropertyInterface {

    /**
     * The property manager used by every read and by the poll tasks. Each poll task stops
     * rescheduling itself as soon as it finds this null. disconnect clears it only after using it
     * to unregister the listener.
     */
    var carManager: Any? = null
    /**
     * disconnect unregisters only when carManager, listenerCallback and callbackInterface are all
     * set. It looks for an unregister method whose single parameter type is exactly
     * callbackInterface.
     */
    var listenerCallback: Any? = null
    var callbackInterface: Class<*>? = null
    /**
     * Gates mainPollTask and disconnect. While false, the main poll returns without rescheduling
     * and disconnect does nothing at all.
     */
    var initialized = false
    var connecting = false
    /**
     * Set when registerSignal or readProperty finds a SecurityException in a failure's cause
     * chain. Neither attachContext nor disconnect resets it.
     */
    @Volatile var permissionDenied = false
    @Volatile var appContext: Context? = null
    /**
     * Per-property event counters, filled by countEvent and read through getEventCount. The dump
     * reports only the 207, 208 and gear counts.
     */
    val eventCounts = ConcurrentHashMap<Int, AtomicLong>()
    /**
     * Incremented by each decoded event and each poll read, whether or not the value turned out
     * usable. disconnect resets it; attachContext does not.
     */
    val eventTotal = AtomicLong(0)
    /**
     * Insertion-ordered maps, so the dump lists keys in the order they were first written. Keys
     * come from describeRegister. Values are "ok", "false", "denied", "err", or the Geely poll's
     * "poll-ok" and "poll-zero".
     */
    val diagRegisters = Collections.synchronizedMap(LinkedHashMap<String, String>())
    /**
     * Holds readDiagnostics outcomes under the keys "207", "208" and "gear". The Geely poll may
     * later rewrite the 207 and 208 entries.
     */
    val diagReads = Collections.synchronizedMap(LinkedHashMap<String, String>())
    /**
     * Chooses the branch in onPropertyEvent, the registration lists and the fuel source name.
     * HAVAL is both the initial value and the value disconnect restores.
     */
    var profile = VendorKind.HAVAL
    /**
     * Free-text progress marker, shown as stage: in the dump. attachContext sets it to "start".
     */
    @Volatile var stage = "idle"

    /**
     * Time of the last Geely 208 event, in elapsedRealtime milliseconds; 0 means none since
     * attach. Both the 207 event path and the Geely poll treat speed as stale once more than 2000
     * ms have passed since this time.
     */
    @Volatile var lastSpeedTime: Long = 0
    /**
     * Records which Geely event last published speed: "208" or "207kmh". Reset to "-" on attach.
     */
    @Volatile var speedSource = "-"
    @Volatile var lastPerfSpeedTime: Long = 0
    /**
     * Counts every Geely poll read of 207, including reads that returned nothing usable.
     */
    val poll207Count = AtomicLong(0)
    /**
     * Raw gear value from the last Geely gear event, shown as gear: in the dump.
     */
    @Volatile var currentGear: Int? = null
    /**
     * Counts Geely gear events whose raw value is 2, the only value mapped to REVERSE.
     */
    val revCount = AtomicLong(0)

    /** The Car instance returned by createCar. */
    var listenerProxy: Any? = null

    /**
     * Returns the short key used in the diagnostics maps. Any other id becomes its lowercase hex,
     * so id 255 gives "ff".
     */
    @JvmStatic
    fun describeRegister(id: Int): String = when (id) {
        291504647 -> "207"
        291504648 -> "208"
        289408001 -> "gear"
        else -> Integer.toHexString(id)
    }

    /**
     * Returns 0 for ids that have had no events since attach.
     */
    @JvmStatic
    fun getEventCount(id: Int): Long = eventCounts[id]?.get() ?: 0

    val telemetrySignals = listOf(
        557843105 to "TCU_GB_POSITION_DISPLAY",
        557843332 to "SHIFT_CHANGE_INFO",
        557843106 to "TCU_LEVER_MODE_DISPLAY",
        557843107 to "EMS_TARGET_GEAR_POSITION",
        557843716 to "GEAR_GBC"
    )

    /**
     * Lazy, so the main-looper Handler is created only on first use.
     */
    val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Every 100 ms on the main thread, reads five AVM diagnostic properties and copies the numeric
     * results into CarSensorHub fields. A null or non-numeric read leaves the matching field
     * unchanged.
     */
    val mainPollTask = object : Runnable {
        override fun run() {
            // Returning here skips the postDelayed below, which ends the loop; it does not restart
            // on its own.
            if (!initialized) return
            val mgr = carManager ?: return
            readProperty(557844737, mgr)?.let { v ->
                (v as? Number)?.toInt()?.let { CarSensorHub.errorCode = it }
            }
            readProperty(557844746, mgr)?.let { v ->
                (v as? Number)?.toInt()?.let { CarSensorHub.gearCount = it }
            }
            readProperty(557844745, mgr)?.let { v ->
                (v as? Number)?.toInt()?.let { CarSensorHub.lastErrorCount = it }
            }
            readProperty(557844744, mgr)?.let { v ->
                (v as? Number)?.toInt()?.let { CarSensorHub.sampleCount = it }
            }
            readProperty(557844747, mgr)?.let { v ->
                (v as? Number)?.toInt()?.let { CarSensorHub.sampleIndex = it }
            }
            // Runs after all five reads, even when every one of them returned null.
            CarSensorHub.setTelemetryBitmap()
            mainHandler.postDelayed(this, 100L)
        }
    }
    /**
     * Checked at the start of each run; false stops the loop. startGeelyPoll and disconnect lower
     * it before removing callbacks.
     */
    @Volatile var geelyPollActive = false
    var geelyThread: android.os.HandlerThread? = null
    var geelyHandler: Handler? = null
    /**
     * Every 50 ms on the GeelyPerfPoll thread, fills in speed from 207 while 208 events are
     * absent. It publishes under the same "android_car" source as the event path.
     */
    val geelyPollTask = object : Runnable {
        override fun run() {
            if (!geelyPollActive) return
            val mgr = carManager ?: return
            val now = SystemClock.elapsedRealtime()
            // lastSpeedTime is advanced only by 208 events. Right after attach it is 0, so the
            // difference is the full elapsedRealtime, and runs are stale once the device has been
            // up more than 2 s.
            val speedStale = (now - lastSpeedTime) > 2000
            if (speedStale) {
                try {
                    val resp = readProperty(291504647, mgr)
                    poll207Count.incrementAndGet()
                    // A non-number or null response becomes null here, and the else branch then
                    // publishes 0.
                    val raw = (resp as? Number)?.toFloat()
                    eventTotal.getAndIncrement()
                    if (raw != null && !raw.isNaN() && raw >= 0f) {
                        // PERF_VEHICLE_SPEED (207) comes in km/h, as in the event path.
                        val decoded = geelyPerfSpeedToMs(raw)
                        CarSensorHub.onSpeedUpdate("android_car", decoded, null)
                        // readDiagnostics stores the literal "null" when its one-shot
                        // read got nothing. The first good poll overwrites the 207 and 208
                        // entries, so this rewrite happens at most once per attach.
                        if (diagReads["207"] == "null") {
                            // Formats to a whole number in the default locale, so 9.7 is written
                            // as "10".
                            diagReads["207"] = String.format("%.0f", decoded)
                            diagReads["208"] = "0"
                            diagRegisters["207"] = "poll-ok"
                            diagRegisters["208"] = "poll-zero"
                        }
                    } else {
                        // A missing, negative or NaN reading publishes speed 0 instead of skipping
                        // the update.
                        CarSensorHub.onSpeedUpdate("android_car", 0f, null)
                    }
                } catch (_: Throwable) {}
            }
            // The repost sits outside the try, so a failing read does not end the loop.
            geelyHandler?.postDelayed(this, 50L)
        }
    }
    var gacThread: android.os.HandlerThread? = null
    var gacHandler: Handler? = null
    @Volatile var gacPollActive = false
    /**
     * Every 50 ms on the GacSpeedPoll thread, reads the GAC speed property and publishes it under
     * "gac" with no scaling.
     */
    val gacPollTask = object : Runnable {
        override fun run() {
            if (!gacPollActive) return
            val mgr = carManager ?: return
            try {
                val resp = readProperty(559940103, mgr)
                val raw = (resp as? Number)?.toFloat()
                eventTotal.getAndIncrement()
                if (raw != null && !raw.isNaN() && raw >= 0f) {
                    CarSensorHub.onSpeedUpdate("gac", raw, null)
                } else {
                    CarSensorHub.onSpeedUpdate("gac", 0f, null)
                }
            } catch (_: Throwable) {}
            gacHandler?.postDelayed(this, 50L)
        }
    }

    @JvmStatic
    fun attachContext(ctx: Context) {
        // Keeps the application context rather than ctx. buildDiagnosticsDump uses it for its
        // permission checks.
        appContext = ctx.applicationContext
        // Resets per-attach diagnostics only. eventTotal, profile, initialized and
        // permissionDenied are left as they are.
        diagRegisters.clear()
        diagReads.clear()
        eventCounts.clear()
        stage = "start"
        lastSpeedTime = 0L
        speedSource = "-"
        lastPerfSpeedTime = 0L
        poll207Count.set(0)
        currentGear = null
        revCount.set(0)
    }

    /**
     * Dispatches first by profile and then by property id; ids not listed for the active profile
     * are ignored. HAVAL, STANDARD_VHAL and GAC treat a record whose id cannot be read (null) as a
     * speed record.
     */
    fun onPropertyEvent(record: Any?) {
        when (profile) {
            VendorKind.HAVAL -> {
                when (getPropertyId(record)) {
                    // Both 207 and 208 go through the same divide-by-64 decoding.
                    291504647, 291504648 -> publishCarApiSpeed(record)
                    678429191 -> publishVendorRemainingOil(678429191, record)
                    289408000 -> {
                        getIntValue(record)?.let { CarSensorHub.modeCode = it }
                        eventTotal.getAndIncrement()
                    }
                    289408001 -> {
                        getIntValue(record)?.let { CarSensorHub.modeValue = it }
                        eventTotal.getAndIncrement()
                    }
                    null -> publishCarApiSpeed(record)
                }
            }
            VendorKind.GEELY_ANDROID_CAR -> {
                when (getPropertyId(record)) {
                    291504648 -> {
                        // The timestamp is stamped before decoding. So even an unreadable 208
                        // value holds off 207 events and the poll for 2000 ms.
                        lastSpeedTime = SystemClock.elapsedRealtime()
                        speedSource = "208"
                        publishScaledSpeed(record, CarPropertyInterface::geelyDisplaySpeedToMs)
                    }
                    291504647 -> {
                        val sinceDisplay = SystemClock.elapsedRealtime() - lastSpeedTime
                        // Example: a 208 event at 10 000 ms, then a 207 event at 11 500 ms, is
                        // dropped; a 207 event at 12 500 ms is published with km/h decoding.
                        if (lastSpeedTime == 0L || sinceDisplay > 2000) {
                            lastPerfSpeedTime = SystemClock.elapsedRealtime()
                            speedSource = "207kmh"
                            publishScaledSpeed(record, CarPropertyInterface::geelyPerfSpeedToMs)
                        }
                    }
                    289408001 -> {
                        getIntValue(record)?.let { gear ->
                            eventTotal.getAndIncrement()
                            // Only 2 maps to REVERSE. Every other value, including one outside
                            // this set, is logged and treated as FORWARD.
                            if (gear !in setOf(1, 2, 4, 8)) {
                                Logger.instance.warn("CarPropertyInterface: unknown CURRENT_GEAR raw=$gear, treating as forward")
                            }
                            currentGear = gear
                            if (gear == 2) revCount.incrementAndGet()
                            CarSensorHub.applyStatus(
                                "android_car",
                                if (gear == 2) CarSourceKind.REVERSE else CarSourceKind.FORWARD,
                                rawGear = gear
                            )
                        }
                    }
                    678429191 -> publishVendorRemainingOil(678429191, record)
                }
            }
            VendorKind.STANDARD_VHAL -> {
                when (getPropertyId(record)) {
                    291504647, 291504648 -> publishStandardSpeed(record)
                    null -> publishStandardSpeed(record)
                }
            }
            VendorKind.SOUEAST_S09 -> {
                val id = getPropertyId(record)
                when (id) {
                    // The CLUSTER_AVM_SPEED id (as initialRead names it) arrives in km/h.
                    559941888 -> {
                        val raw = getFloatValue(record)
                        eventTotal.getAndIncrement()
                        // Example: 72 km/h is published as 20 m/s. The raw km/h value is also
                        // stored in CarSensorHub.accuracy.
                        if (raw != null && !raw.isNaN() && raw >= 0f) {
                            CarSensorHub.accuracy = raw
                            CarSensorHub.onSpeedUpdate("soueast_s09", raw / 3.6f, null)
                        } else {
                            CarSensorHub.onSpeedUpdate("soueast_s09", 0f, null)
                        }
                    }
                    557844746,
                    557844745,
                    557844744,
                    557844747 -> {
                        // The ?: return leaves onPropertyEvent without counting the event when no
                        // integer can be read.
                        val n = getIntValue(record) ?: return
                        eventTotal.getAndIncrement()
                        when (id) {
                            557844746 -> CarSensorHub.gearCount = n
                            557844745 -> CarSensorHub.lastErrorCount = n
                            557844744 -> CarSensorHub.sampleCount = n
                            557844747 -> CarSensorHub.sampleIndex = n
                        }
                    }
                    557843105 -> {
                        val gear = getIntValue(record) ?: return
                        eventTotal.getAndIncrement()
                        CarSensorHub.applyStatus(
                            "soueast_s09",
                            if (gear == 2) CarSourceKind.REVERSE else CarSourceKind.FORWARD,
                            rawGear = gear
                        )
                    }
                    557844737 -> {
                        // A missing or non-integer value is stored as -1 rather than skipped.
                        CarSensorHub.errorCode = getIntValue(record) ?: -1
                        eventTotal.getAndIncrement()
                    }
                    559941893 -> {
                        val angle = getFloatValue(record) ?: return
                        eventTotal.getAndIncrement()
                        // Only finite angles are stored in CarSensorHub.latency.
                        if (!angle.isNaN() && !angle.isInfinite()) {
                            CarSensorHub.latency = angle
                        }
                    }
                }
            }
            VendorKind.GAC -> {
                when (getPropertyId(record)) {
                    // GAC speed is published as read, with no km/h conversion, unlike the Soueast
                    // path.
                    559940103, null -> {
                        val raw = getFloatValue(record)
                        eventTotal.getAndIncrement()
                        if (raw != null && !raw.isNaN() && raw >= 0f) {
                            CarSensorHub.onSpeedUpdate("gac", raw, null)
                        } else {
                            CarSensorHub.onSpeedUpdate("gac", 0f, null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Divides a valid raw value by 64, so 640 is published as 10. A negative, NaN or unreadable
     * value publishes 0.
     */
    @JvmStatic
    fun publishCarApiSpeed(record: Any?) {
        val raw = getFloatValue(record)
        eventTotal.getAndIncrement()
        if (raw != null && !raw.isNaN() && raw >= 0f) {
            val meters = raw / 64f
            CarSensorHub.onSpeedUpdate("car_api", meters, null)
        } else {
            CarSensorHub.onSpeedUpdate("car_api", 0f, null)
        }
    }

    @JvmStatic
    fun publishVendorRemainingOil(propertyId: Int, record: Any?) {
        // The counter is incremented before the id check, so a call with any other id counts an
        // event but publishes nothing.
        eventTotal.getAndIncrement()
        if (propertyId != 678429191) return
        val raw = unwrapValue(record)
        // Failure to find or call getValue on the unwrapped record yields null, which ends the
        // method at the fuel line.
        val value = try { raw?.javaClass?.getMethod("getValue")?.invoke(raw) } catch (_: Throwable) { null }
        // A one-element byte array or a Byte is read unsigned. Example: byte 0x32 gives 50, which
        // becomes 50f; byte 0xC8 gives 200, which is out of 0..100, so nothing is published. An
        // array of any other length yields null.
        val fuel = when (value) {
            is ByteArray -> value.singleOrNull()?.toInt()?.and(0xFF)
            is Byte -> value.toInt() and 0xFF
            is Number -> value.toInt()
            else -> null
        }?.takeIf { it in 0..100 }?.toFloat() ?: return
        // This when has no else, so a new VendorKind entry will not compile until a source is
        // chosen here.
        val source = when (profile) {
            VendorKind.HAVAL -> "car_api"
            VendorKind.GEELY_ANDROID_CAR -> "android_car"
            VendorKind.STANDARD_VHAL -> "standard_vhal"
            VendorKind.SOUEAST_S09 -> "soueast_s09"
            VendorKind.GAC -> "gac"
        }
        // The source name follows the active profile, not the path the record came through.
        CarSensorHub.updateVehicleInfo(source = source, fuel = fuel)
    }

    /** PERF_VEHICLE_SPEED_DISPLAY (208) comes in m/s, as VHAL defines it. */
    @JvmStatic
    fun geelyDisplaySpeedToMs(speed: Float): Float = speed

    /** Geely reports PERF_VEHICLE_SPEED (207) in km/h (the "207kmh" source). */
    @JvmStatic
    fun geelyPerfSpeedToMs(kmh: Float): Float = kmh / 3.6f

    /**
     * Passes a valid raw value through unchanged under "standard_vhal". Invalid readings publish
     * 0.
     */
    @JvmStatic
    fun publishStandardSpeed(record: Any?) {
        val raw = getFloatValue(record)
        eventTotal.getAndIncrement()
        if (raw != null && !raw.isNaN() && raw >= 0f) {
            CarSensorHub.onSpeedUpdate("standard_vhal", raw, null)
        } else {
            CarSensorHub.onSpeedUpdate("standard_vhal", 0f, null)
        }
    }

    /**
     * decode is applied only to valid readings; invalid ones publish 0 undecoded. Everything is
     * published under "android_car".
     */
    @JvmStatic
    fun publishScaledSpeed(record: Any?, decode: (Float) -> Float) {
        val raw = getFloatValue(record)
        eventTotal.getAndIncrement()
        if (raw != null && !raw.isNaN() && raw >= 0f) {
            CarSensorHub.onSpeedUpdate("android_car", decode(raw), null)
        } else {
            CarSensorHub.onSpeedUpdate("android_car", 0f, null)
        }
    }

    /** Registers one property; [rate] is the parameter count of [register]. */
    @JvmStatic
    fun registerSignal(register: Method, manager: Any, listener: Any, rate: Int, id: Int, name: String): Boolean {
        try {
            Logger.instance.info("CarPropertyInterface: registering $name (0x${Integer.toHexString(id)}), params=$rate")
            // With 2 parameters the call is (listener, id). With 3 it adds rate 10f, and with 4 it
            // also adds true. Any other count is tried as the 3-parameter form; if that mismatches
            // the method, reflection throws and the catch records "err".
            val ok = when (rate) {
                2 -> register.invoke(manager, listener, id)
                3 -> register.invoke(manager, listener, id, 10f)
                4 -> register.invoke(manager, listener, id, 10f, true)
                else -> register.invoke(manager, listener, id, 10f)
            }
            // A Boolean false result is recorded as "false", while null (a void method) or true is
            // recorded as "ok". The method still returns true in either case.
            diagRegisters[describeRegister(id)] = if (ok == false) "false" else "ok"
            Logger.instance.info("CarPropertyInterface: $name → OK (result=$ok)")
            return true
        } catch (t: Throwable) {
            // Reflection wraps the callee's exception in an InvocationTargetException. That is why
            // the cause chain is walked and why t.cause?.message is preferred in the logs.
            if (isPermissionError(t)) {
                permissionDenied = true
                diagRegisters[describeRegister(id)] = "denied"
                Logger.instance.warn("CarPropertyInterface: $name → PERMISSION DENIED: ${t.cause?.message ?: t.message}")
            } else {
                diagRegisters[describeRegister(id)] = "err"
                Logger.instance.warn("CarPropertyInterface: $name → failed: ${t.cause?.message ?: t.message}")
            }
            return false
        }
    }

    /** Profile-specific primary property registration order. */
    @JvmStatic
    fun registerProfileSignals(register: Method, manager: Any, listener: Any, rate: Int, profile: VendorKind): String {
        // Tries each property independently, so one failure does not stop the rest. Unlike
        // registerSignal, it does not set permissionDenied. It returns, for example,
        // "INFO_GEAR_SELECTION+INFO_CURRENT_GEAR", or "none" for the empty lists.
        val registered = mutableListOf<String>()
        val props = when (profile) {
            VendorKind.HAVAL -> listOf(289408000 to "INFO_GEAR_SELECTION", 289408001 to "INFO_CURRENT_GEAR")
            VendorKind.GEELY_ANDROID_CAR -> listOf(289408001 to "INFO_CURRENT_GEAR")
            VendorKind.STANDARD_VHAL -> emptyList<Pair<Int, String>>()
            VendorKind.SOUEAST_S09 -> listOf(557843105 to "TCU_GB_POSITION_DISPLAY")
            VendorKind.GAC -> emptyList<Pair<Int, String>>()
        }
        for ((id, name) in props) {
            try {
                Logger.instance.info("CarPropertyInterface: registering $name (0x${Integer.toHexString(id)}), params=$rate")
                val ok = when (rate) {
                    2 -> register.invoke(manager, listener, id)
                    3 -> register.invoke(manager, listener, id, 10f)
                    4 -> register.invoke(manager, listener, id, 10f, true)
                    else -> register.invoke(manager, listener, id, 10f)
                }
                registered += name
                diagRegisters[describeRegister(id)] = if (ok == false) "false" else "ok"
                Logger.instance.info("CarPropertyInterface: $name → OK (result=$ok)")
            } catch (t: Throwable) {
                diagRegisters[describeRegister(id)] = if (isPermissionError(t)) "denied" else "err"
                Logger.instance.warn("CarPropertyInterface: $name → failed: ${t.cause?.message ?: t.message}")
            }
        }
        return if (registered.isEmpty()) "none" else registered.joinToString("+")
    }

    /** Register speed sources separately from the main profile properties. */
    @JvmStatic
    fun registerSpeedForProfile(register: Method, manager: Any, listener: Any, rate: Int, profile: VendorKind): String? {
        val candidates = when (profile) {
            VendorKind.HAVAL -> listOf(291504647 to "PERF_VEHICLE_SPEED", 291504648 to "PERF_VEHICLE_SPEED_DISPLAY")
            // Geely lists the display speed first, matching the event path where 208 takes
            // priority over 207.
            VendorKind.GEELY_ANDROID_CAR -> listOf(291504648 to "PERF_VEHICLE_SPEED_DISPLAY", 291504647 to "PERF_VEHICLE_SPEED")
            VendorKind.STANDARD_VHAL -> listOf(291504647 to "PERF_VEHICLE_SPEED", 291504648 to "PERF_VEHICLE_SPEED_DISPLAY")
            VendorKind.SOUEAST_S09 -> listOf(559941888 to "CLUSTER_AVM_SPEED")
            VendorKind.GAC -> listOf(559940103 to "GAC_VEHICLE_SPEED")
        }
        // For STANDARD_VHAL and Geely, filter calls registerSignal on every candidate, so both
        // speeds can register; the result is names joined with "+", or null. The other profiles
        // stop at the first success, so HAVAL tries PERF_VEHICLE_SPEED_DISPLAY only if
        // PERF_VEHICLE_SPEED fails.
        return when (profile) {
            VendorKind.STANDARD_VHAL, VendorKind.GEELY_ANDROID_CAR -> {
                val names = candidates.filter { (id, name) ->
                    registerSignal(register, manager, listener, rate, id, name)
                }.map { it.second }
                if (names.isEmpty()) null else names.joinToString("+")
            }
            else -> candidates.firstOrNull { (id, name) ->
                registerSignal(register, manager, listener, rate, id, name)
            }?.second
        }
    }

    @JvmStatic
    fun registerAvmSignals(register: Method, manager: Any, listener: Any, rate: Int): String {
        val avmDiagnosticSignals = listOf(
            557844737 to "CLUSTER_AVM_SPEED_VALID",
            557844746 to "CLUSTER_AVM_WHEEL_LHF_PULSE",
            557844745 to "CLUSTER_AVM_WHEEL_RHF_PULSE",
            557844744 to "CLUSTER_AVM_WHEEL_LHR_PULSE",
            557844747 to "CLUSTER_AVM_WHEEL_RHR_PULSE",
            559941893 to "CLUSTER_AVM_STEER_ANGLE"
        )
        // Every AVM signal is attempted even after earlier failures. Each one gets its own
        // diagRegisters entry, keyed by its hex id.
        val names = avmDiagnosticSignals.filter { (id, name) ->
            registerSignal(register, manager, listener, rate, id, name)
        }.map { it.second }
        return if (names.isEmpty()) "none" else names.joinToString("+")
    }

    /** Register vendor telemetry properties. */
    @JvmStatic
    fun registerVendorTelemetry(register: Method, manager: Any, listener: Any, rate: Int): String {
        // Registers at rate 1f instead of 10f. It writes no diagRegisters entry and does not
        // record permission failures.
        return run {
                val applied = mutableListOf<String>()
                for ((id, name) in listOf(678429191 to "VENDOR_REMAINING_OIL")) {
                    try {
                        Logger.instance.info("CarPropertyInterface: registering telemetry $name (0x${Integer.toHexString(id)}), params=$rate")
                        when (rate) {
                            2 -> register.invoke(manager, listener, id)
                            3 -> register.invoke(manager, listener, id, 1f)
                            4 -> register.invoke(manager, listener, id, 1f, true)
                            else -> register.invoke(manager, listener, id, 1f)
                        }
                        applied += name
                        Logger.instance.info("CarPropertyInterface: telemetry $name → OK")
                    } catch (e: Throwable) {
                        Logger.instance.warn("CarPropertyInterface: telemetry $name → failed: ${e.cause?.message ?: e.message}")
                    }
                }
                if (applied.isEmpty()) "none" else applied.joinToString("+")
            }
    }

    /** Builds the # CAR_SENSORS diagnostics record. */
    @JvmStatic
    fun buildDiagnosticsDump(): String {
        val ctx = appContext
        // Android UIDs are grouped per user in ranges of 100000, so uid 1010123 gives user 10.
        val uid = android.os.Process.myUid() / 100000

        // Gives "y" or "n", or "?" when there is no context or the check throws.
        val permSpeed = try { if (ctx != null) if (ctx.checkSelfPermission("android.car.permission.CAR_SPEED") == PackageManager.PERMISSION_GRANTED) "y" else "n" else "?" } catch (_: Throwable) { "?" }
        val permGear = try { if (ctx != null) if (ctx.checkSelfPermission("android.car.permission.CAR_POWERTRAIN") == PackageManager.PERMISSION_GRANTED) "y" else "n" else "?" } catch (_: Throwable) { "?" }
        // Iterating a Collections.synchronizedMap requires holding the map's own lock, as is done
        // here.
        val regText = synchronized(diagRegisters) {
            diagRegisters.entries.joinToString(",") { (k, v) -> "$k=$v" }
        }
        val readText = synchronized(diagReads) {
            diagReads.entries.joinToString(",") { (k, v) -> "$k=$v" }
        }
        // Produces a single line such as "# CAR_SENSORS=vhal mode:haval user:0 …
        // reg:207=ok,208=denied …". Empty maps are shown as "-", and fg: falls back to "?" if the
        // reflective getCurrentUser call fails.
        return "# CAR_SENSORS=vhal" +
            " mode:${profile.name.lowercase()}" +
            " user:$uid" +
            " fg:${try { Class.forName("android.app.ActivityManager").getMethod("getCurrentUser").invoke(null)!!.toString() } catch (_: Throwable) { "?" }}" +
            " p_speed:$permSpeed" +
            " p_gear:$permGear" +
            " stage:$stage" +
            " reg:" + (regText.ifEmpty { "-" }) +
            " read:" + (readText.ifEmpty { "-" }) +
            " ev207:${getEventCount(291504647)}" +
            " ev208:${getEventCount(291504648)}" +
            " evgear:${getEventCount(289408001)}" +
            " evall:${eventTotal.get()}" +
            " spd:$speedSource" +
            " poll207:${poll207Count.get()}" +
            " gear:${currentGear ?: "-"}" +
            " rev:${revCount.get()}"
    }

    @JvmStatic
    fun publishDiagnostics() {
        // Any exception becomes a short record carrying the exception's class name, so a note is
        // always logged and passed on.
        val text = runCatching { buildDiagnosticsDump() }
            .getOrElse { "# CAR_SENSORS=vhal err:${it.javaClass.simpleName}" }
        Logger.instance.info("CarPropertyInterface: $text")
        // Errors from SpoofDetector are ignored, so publishing diagnostics never throws.
        try { SpoofDetector.setLastNote(text) } catch (_: Throwable) {}
    }

    @JvmStatic
    fun countEvent(obj: Any?) {
        // Records with no readable id are not counted.
        val id = getPropertyId(obj) ?: return
        // Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so concurrent first events for
        // one id end up sharing a single counter.
        eventCounts.getOrPut(id) { AtomicLong(0) }.incrementAndGet()
    }

    /** Walks the cause chain (up to 8 levels) looking for a [SecurityException]. */
    @JvmStatic
    fun isPermissionError(error: Throwable?): Boolean {
        // Stops at the first SecurityException, at a null cause, or after 8 links; the limit also
        // bounds a cyclic chain. Example: an InvocationTargetException wrapping a
        // SecurityException returns true on the second step.
        var current = error
        var depth = 0
        while (current != null && depth < 8) {
            if (current is SecurityException) return true
            current = current.cause
            depth++
        }
        return false
    }

    @JvmStatic
    fun findListenerCallback(car: Any): Pair<Class<*>?, Method?> {
        // A candidate must be named registerListener or registerCallback, with an interface as its
        // first parameter and an int as its second.
        val candidates = car.javaClass.methods.filter {
            (it.name == "registerListener" || it.name == "registerCallback") &&
            it.parameterTypes.size >= 2 &&
            it.parameterTypes[1] == Integer.TYPE &&
            it.parameterTypes[0].isInterface
        }.sortedByDescending { m ->
            val iface = m.parameterTypes[0].name
            // Each method is scored by the first branch that matches. Because the sort is
            // descending, score 4 (no pattern) comes first and android.car (0) comes last; equal
            // scores keep the order from getMethods, since the sort is stable.
            when {
                iface.startsWith("android.car") -> 0
                iface.contains("propertyalign") -> 1
                iface.contains("CarPropertyEventListener") -> 2
                iface.contains("CarPropertyEventCallback") -> 3
                else -> 4
            }
        }
        candidates.firstOrNull()?.let { m ->
            val listenerClass = m.parameterTypes[0]
            Logger.instance.info("CarPropertyInterface: found ${m.name}(${m.parameterTypes.joinToString { it.simpleName }}), listener=${listenerClass.name}")
            return listenerClass to m
        }

        // Used only when no method passed the filter above. Each class is loaded by name and any
        // register method whose first parameter is exactly that class is accepted, with no check
        // on the second parameter. Classes that are not found are skipped.
        val fallbackNames = listOf(
            "android.car.property.CarPropertyEventCallback",
            "android.car.hardware.property.CarPropertyManager\$CarPropertyEventCallback",
            "android.car.hardware.property.CarPropertyManager\$CarPropertyEventListener"
        )
        for (name in fallbackNames) {
            try {
                val cls = Class.forName(name)
                val m = car.javaClass.methods.find {
                    (it.name == "registerListener" || it.name == "registerCallback") &&
                    it.parameterTypes.isNotEmpty() && it.parameterTypes[0] == cls
                }
                if (m != null) {
                    Logger.instance.info("CarPropertyInterface: fallback $name → ${m.name}")
                    return cls to m
                }
            } catch (_: ClassNotFoundException) {}
        }
        Logger.instance.warn("CarPropertyInterface: callback interface not found")
        // Both parts are null when neither search finds anything.
        return Pair(null, null)
    }

    @JvmStatic
    fun getPropertyId(obj: Any?): Int? {
        // Works on both events and values, through unwrapValue.
        val v = unwrapValue(obj) ?: return null
        return try {
            val m = v.javaClass.getMethod("getPropertyId")
            // A non-Int number is truncated by toInt.
            when (val r = m.invoke(v)) { is Int -> r; is Number -> r.toInt(); else -> null }
        } catch (_: Throwable) { null }
    }

    @JvmStatic
    fun getFloatValue(obj: Any?): Float? {
        val v = unwrapValue(obj) ?: return null
        return try {
            // Any non-numeric value, such as an array, yields null.
            when (val r = v.javaClass.getMethod("getValue").invoke(v)) {
                is Float -> r; is Double -> r.toFloat(); is Number -> r.toFloat(); else -> null
            }
        } catch (_: Throwable) { null }
    }

    @JvmStatic
    fun getIntValue(obj: Any?): Int? {
        val v = unwrapValue(obj) ?: return null
        return try {
            when (val r = v.javaClass.getMethod("getValue").invoke(v)) {
                is Int -> r; is Long -> r.toInt(); is Number -> r.toInt();
                is Short -> r.toInt(); is Byte -> r.toInt(); else -> null
            }
        } catch (_: Throwable) { null }
    }

    /** Returns the CarPropertyValue carried by an event, or the object itself. */
    @JvmStatic
    fun unwrapValue(obj: Any?): Any? {
        // An object whose class name contains "CarPropertyValue" is returned as is. Otherwise
        // getCarPropertyValue is called, and a null result falls back to obj. A missing method or
        // any other failure returns null instead.
        if (obj == null) return null
        return try {
            if (obj.javaClass.name.contains("CarPropertyValue")) obj
            else obj.javaClass.getMethod("getCarPropertyValue").invoke(obj) ?: obj
        } catch (_: Throwable) { null }
    }

    @JvmStatic
    fun disconnect() {
        if (!initialized) return

        // Each loop is stopped in the same order. Its flag is lowered so a run already in progress
        // will not repost, removeCallbacks drops queued runs, and quitSafely ends the thread after
        // messages already due.
        mainHandler.removeCallbacks(mainPollTask)

        geelyPollActive = false
        geelyHandler?.removeCallbacks(geelyPollTask)
        geelyThread?.quitSafely()
        geelyHandler = null
        geelyThread = null

        // Also resets GearReaderService and CarAdapterReader state, including unbinding
        // CarAdapterReader's connection; errors from unbinding are ignored.
        GearReaderService.running = false
        GearReaderService.readerHandler?.removeCallbacks(GearReaderService.pollTask)
        GearReaderService.readerThread?.quitSafely()
        GearReaderService.readerHandler = null
        GearReaderService.readerThread = null
        GearReaderService.appContext = null
        GearReaderService.lastValue = null

        gacPollActive = false
        gacHandler?.removeCallbacks(gacPollTask)
        gacThread?.quitSafely()
        gacHandler = null
        gacThread = null

        CarAdapterReader.active = false
        CarAdapterReader.pollHandler?.removeCallbacks(CarAdapterReader.pollTask)
        CarAdapterReader.pollThread?.quitSafely()
        CarAdapterReader.pollHandler = null
        CarAdapterReader.pollThread = null
        CarAdapterReader.appContext?.let { try { it.unbindService(CarAdapterReader.connection) } catch (_: Throwable) {} }
        CarAdapterReader.appContext = null
        CarAdapterReader.adapterBinder = null
        CarAdapterReader.vendorBinder = null
        CarAdapterReader.serviceBinder = null
        CarAdapterReader.lastResult = null

        // Unregistering must come before carManager is cleared, because the lookup needs it. If no
        // unregister method with exactly one parameter of type callbackInterface exists, this step
        // is skipped silently.
        try {
            if (listenerCallback != null && carManager != null && callbackInterface != null) {
                val unregister = carManager!!::class.java.methods.find {
                    (it.name == "unregisterListener" || it.name == "unregisterCallback") &&
                    it.parameterTypes.size == 1 && it.parameterTypes[0] == callbackInterface
                }
                unregister?.invoke(carManager, listenerCallback)
            }
        } catch (t: Throwable) {
            Logger.instance.error(t, "CarPropertyInterface: unregister error")
        }

        // The stored object is released through disconnectCar, which ignores failures.
        listenerProxy?.let { disconnectCar(it) }
        listenerProxy = null
        carManager = null
        listenerCallback = null
        callbackInterface = null
        // eventTotal is reset here rather than in attachContext.
        eventTotal.set(0)
        profile = VendorKind.HAVAL
        initialized = false
        connecting = false
        Logger.instance.info("CarPropertyInterface: disconnected")
    }

    @JvmStatic
    fun readProperty(id: Int, mgr: Any): Any? {
        // Tries the typed getters float, int and boolean in that order, each with (id, 0). A
        // missing getter or a non-permission failure moves on to the next one.
        for (name in listOf("getFloatProperty", "getIntProperty", "getBooleanProperty")) {
            try {
                val m = mgr.javaClass.getMethod(name, Integer.TYPE, Integer.TYPE)
                // The first getter that does not throw wins, even when it returns null; the
                // remaining getters are then not tried.
                return m.invoke(mgr, id, 0)
            } catch (_: NoSuchMethodException) {
            } catch (t: Throwable) {
                if (isPermissionError(t)) {
                    permissionDenied = true
                    Logger.instance.warn("CarPropertyInterface: $name(0x${Integer.toHexString(id)}) → PERMISSION DENIED")
                    // A permission failure ends the whole lookup at once and sets
                    // permissionDenied.
                    return null
                }
            }
        }
        try {
            // The last resort is the generic getProperty with Any::class.java as the type. Its
            // result is unwrapped through getValue.
            val m = mgr.javaClass.getMethod("getProperty", Class::class.java, Integer.TYPE, Integer.TYPE)
            val pv = m.invoke(mgr, Any::class.java, id, 0) ?: return null
            val vm = pv.javaClass.getMethod("getValue")
            return vm.invoke(pv)
        } catch (t: Throwable) {
            if (isPermissionError(t)) permissionDenied = true
            return null
        }
    }

    /** Reads the current AVM and gear values once and publishes them. */
    @JvmStatic
    fun initialRead(manager: Any) {
        // Reads each AVM and gear signal once and publishes what it gets, using the same decoding
        // as the Soueast event path.
        val signals = listOf(
            559941888 to "CLUSTER_AVM_SPEED",
            557844737 to "CLUSTER_AVM_SPEED_VALID",
            557843105 to "TCU_GB_POSITION_DISPLAY",
            557844746 to "CLUSTER_AVM_WHEEL_LHF_PULSE",
            557844745 to "CLUSTER_AVM_WHEEL_RHF_PULSE",
            557844744 to "CLUSTER_AVM_WHEEL_LHR_PULSE",
            557844747 to "CLUSTER_AVM_WHEEL_RHR_PULSE",
            559941893 to "CLUSTER_AVM_STEER_ANGLE"
        )
        for ((id, name) in signals) {
            val value = readProperty(id, manager)
            // An unreadable signal is logged and skipped; the rest are still read.
            if (value == null) {
                Logger.instance.warn("CarPropertyInterface: initial read $name \u2192 \u043d\u0435\u0442 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f")
                continue
            }
            Logger.instance.info("CarPropertyInterface: initial read $name = $value")
            when (id) {
                557843105 -> {
                    (value as? Number)?.toInt()?.let { gear ->
                        CarSensorHub.applyStatus(
                            "soueast_s09",
                            if (gear == 2) CarSourceKind.REVERSE else CarSourceKind.FORWARD,
                            rawGear = gear
                        )
                    }
                }
                // A non-numeric value is stored as -1.
                557844737 -> CarSensorHub.errorCode = (value as? Number)?.toInt() ?: -1
                557844744 -> CarSensorHub.sampleCount = (value as? Number)?.toInt() ?: -1
                557844745 -> CarSensorHub.lastErrorCount = (value as? Number)?.toInt() ?: -1
                557844746 -> CarSensorHub.gearCount = (value as? Number)?.toInt() ?: -1
                557844747 -> CarSensorHub.sampleIndex = (value as? Number)?.toInt() ?: -1
                559941888 -> {
                    (value as? Number)?.toFloat()?.let { kmh ->
                        if (abs(kmh) <= Float.MAX_VALUE && kmh >= 0f) {
                            CarSensorHub.accuracy = kmh
                            CarSensorHub.onSpeedUpdate("soueast_s09", kmh / 3.6f, null)
                        }
                    }
                }
                559941893 -> {
                    (value as? Number)?.toFloat()?.let { angle ->
                        if (abs(angle) <= Float.MAX_VALUE) {
                            CarSensorHub.latency = angle
                        }
                    }
                }
            }
        }
    }

    /** Reads speed and gear once and stores the outcome in [diagReads]. */
    @JvmStatic
    fun readDiagnostics(manager: Any) {
        for ((id, key) in listOf(291504647 to "207", 291504648 to "208", 289408001 to "gear")) {
            // Gear is read with getIntProperty and the two speeds with getFloatProperty. There is
            // no fallback to other getters, unlike readProperty.
            val methodName = if (id == 289408001) "getIntProperty" else "getFloatProperty"
            // The outcome is the value's text, "null", "nomethod", "denied" or "err". Each run
            // overwrites the earlier entry.
            val result = try {
                manager.javaClass.getMethod(methodName, Integer.TYPE, Integer.TYPE)
                    .invoke(manager, id, 0)?.toString() ?: "null"
            } catch (_: NoSuchMethodException) {
                "nomethod"
            } catch (t: Throwable) {
                if (isPermissionError(t)) "denied" else "err"
            }
            diagReads[key] = result
        }
    }

    @JvmStatic
    fun startGacPoll() {
        // Tears down any earlier loop first, so repeated calls leave only one loop running. The
        // flag is lowered before removeCallbacks so a run in progress will not repost.
        gacPollActive = false
        gacHandler?.removeCallbacks(gacPollTask)
        gacThread?.quitSafely()
        gacHandler = null
        gacThread = null
        gacPollActive = true
        val t = android.os.HandlerThread("GacSpeedPoll").also { it.start() }
        gacThread = t
        val h = Handler(t.looper)
        // The GAC poll starts at once, whereas the Geely poll's first run is delayed by 1000 ms.
        h.post(gacPollTask)
        gacHandler = h
        Logger.instance.info("CarPropertyInterface: GAC speed poll started")
    }

    @JvmStatic
    fun startGeelyPoll() {
        // Uses the same teardown sequence as startGacPoll, so a restart replaces the previous
        // thread.
        geelyPollActive = false
        geelyHandler?.removeCallbacks(geelyPollTask)
        geelyThread?.quitSafely()
        geelyHandler = null
        geelyThread = null
        geelyPollActive = true
        val t = android.os.HandlerThread("GeelyPerfPoll").also { it.start() }
        geelyThread = t
        val h = Handler(t.looper)
        h.postDelayed(geelyPollTask, 1000L)
        geelyHandler = h
        Logger.instance.info("CarPropertyInterface: android_car PERF speed poll started")
    }

    @JvmStatic
    fun tryCreateCar(ctx: Context, carClass: Class<*>): Any? {
        val appCtx = ctx.applicationContext

        // createCar(Context, Handler)
        try {
            val mth = carClass.getMethod("createCar", Context::class.java, Handler::class.java)
            val car = mth.invoke(null, appCtx, Handler(Looper.getMainLooper()))
            if (car != null) {
                // A missing or throwing isConnected counts as not connected, so the car from this
                // overload is not used.
                val conn = try { car.javaClass.getMethod("isConnected").invoke(car) == true } catch (_: Throwable) { false }
                Logger.instance.info("CarPropertyInterface: createCar(Ctx, Handler) → ${car.javaClass.name}, connected=$conn")
                if (conn) return car
            } else Logger.instance.info("CarPropertyInterface: createCar(Ctx, Handler) → null")
        } catch (_: NoSuchMethodException) {
            Logger.instance.info("CarPropertyInterface: createCar(Ctx, Handler) → method not found")
        } catch (t: Throwable) {
            Logger.instance.info("CarPropertyInterface: createCar(Ctx, Handler) → error: ${t.cause?.message ?: t.message}")
        }

        // createCar(Context)
        try {
            val mth = carClass.getMethod("createCar", Context::class.java)
            val car = mth.invoke(null, appCtx)
            if (car != null) {
                val conn = try { car.javaClass.getMethod("isConnected").invoke(car) == true } catch (_: Throwable) { false }
                Logger.instance.info("CarPropertyInterface: createCar(Ctx) → ${car.javaClass.name}, connected=$conn")
                if (conn) return car
            } else Logger.instance.info("CarPropertyInterface: createCar(Ctx) → null")
        } catch (_: NoSuchMethodException) {
            Logger.instance.info("CarPropertyInterface: createCar(Ctx) → method not found")
        } catch (t: Throwable) {
            Logger.instance.info("CarPropertyInterface: createCar(Ctx) → error: ${t.cause?.message ?: t.message}")
        }

        // createCar(Context, ServiceConnection, Handler), then wait up to 10 s for the connection
        try {
            val mth = carClass.getMethod("createCar", Context::class.java,
                ServiceConnection::class.java, Handler::class.java)
            // The latch is handed to ServiceConnectionHandler behind a Proxy that implements
            // ServiceConnection. await returns true only if the latch is counted down within 10 s.
            val latch = CountDownLatch(1)
            val car = mth.invoke(null, appCtx,
                Proxy.newProxyInstance(
                    ServiceConnection::class.java.classLoader,
                    arrayOf<Class<*>>(ServiceConnection::class.java),
                    ServiceConnectionHandler(latch)
                ), Handler(Looper.getMainLooper()))
            if (car != null) {
                Logger.instance.info("CarPropertyInterface: createCar(Ctx, SC, Handler) → ${car.javaClass.name}, calling connect()...")
                // A missing connect() is tolerated. Any other failure from connect goes to the
                // outer catch and ends with null.
                try { car.javaClass.getMethod("connect").invoke(car) }
                catch (_: NoSuchMethodException) { Logger.instance.info("CarPropertyInterface: connect() not found (auto-connect)") }
                // This blocks the calling thread for up to 10 seconds.
                val got = latch.await(10, TimeUnit.SECONDS)
                if (got) Logger.instance.info("CarPropertyInterface: onServiceConnected received, connected!")
                else {
                    // After a timeout, the car is still accepted if isConnected reports true.
                    // Otherwise it is disconnected and null is returned.
                    val ok = try { car.javaClass.getMethod("isConnected").invoke(car) == true } catch (_: Throwable) { false }
                    Logger.instance.warn("CarPropertyInterface: timeout 10s, isConnected=$ok")
                    if (ok) return car
                    disconnectCar(car)
                    return null
                }
                return car
            } else Logger.instance.info("CarPropertyInterface: createCar(Ctx, SC, Handler) → null")
        } catch (_: NoSuchMethodException) {
            Logger.instance.info("CarPropertyInterface: createCar(Ctx, SC, Handler) → method not found")
        } catch (t: Throwable) {
            Logger.instance.warn("CarPropertyInterface: createCar(Ctx, SC, Handler) → error: ${t.cause?.message ?: t.message}")
        }

        return null
    }

    @JvmStatic
    fun disconnectCar(r: Any) {
        // All failures are ignored, including an object that has no disconnect method.
        try { r.javaClass.getMethod("disconnect").invoke(r) }
        catch (_: Throwable) {}
    }

    @JvmStatic
    fun getCarManager2(primary: Any): Any? {
        // Each CarManagerLookup is invoked with no arguments, in the order listed.
        val attempts = listOf(
            "getCarPropertyManager()" to CarManagerLookup(primary, 0),
            "getPropertyManager()" to CarManagerLookup(primary, 1),
            "getCarManager(PROPERTY_SERVICE)" to CarManagerLookup(primary, 2)
        )
        // Returns the first non-null manager. Null results and exceptions are logged, and the next
        // attempt is tried; null is returned if all three fail.
        for ((name, attempt) in attempts) {
            try {
                val m = attempt()
                if (m != null) {
                    Logger.instance.info("CarPropertyInterface: $name → OK (${m.javaClass.name})")
                    return m
                } else Logger.instance.info("CarPropertyInterface: $name → null")
            } catch (_: NoSuchMethodException) {
                Logger.instance.info("CarPropertyInterface: $name → method not found")
            } catch (t: Throwable) {
                Logger.instance.info("CarPropertyInterface: $name → ${t.cause?.message ?: t.message}")
            }
        }
        return null
    }
}
