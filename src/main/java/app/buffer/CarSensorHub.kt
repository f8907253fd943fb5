/*
 * Collects live vehicle readings (speed, gear, pitch, roll, odometer, yaw, vendor telemetry,
 * status codes) into one shared singleton and tracks how fresh the speed data is. `start` picks
 * one way to attach, based on `CarInterfaceDetector` flags: binding the Autolink car service for
 * the S09 vendor, a reflective `android.car` setup through `CarPropertyInterface` when
 * `forcedVhal` is set, an `IConnectable` connect when `okavangoMode` is set, and otherwise the
 * ecarx `ISensor` manager with its listeners and a poll `HandlerThread`. Readings arrive through
 * `onSpeedUpdate`, `applyStatus`, `updateVehicleInfo` and `onSensorValue`, which overwrite the
 * shared fields that `isDataFresh`, `snapshotValues` and `reportMetrics` read back. `release`
 * tears every path down and clears `sensorsRegistered`, which is the guard that lets `start` run
 * again. `startWorker` and `stopWorker` separately own a worker thread that runs `pollTask`.
 */
package app.buffer

import app.debuglog.CallbackDispatcher
import app.log.Logger
import app.strings.StringDecoder
import app.tracking.DrEventLog
import app.tracking.SpoofDetector
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import com.ecarx.xui.adaptapi.binder.IConnectable
import com.ecarx.xui.adaptapi.car.Car
import com.ecarx.xui.adaptapi.car.sensor.ISensor
import java.lang.reflect.Proxy

internal object CarSensorHub {
    init {
        // Decoded once before the fields below; the result is not used.
        StringDecoder.decode(-8854943480770214851L)
    }

    /**
     * Wall-clock time of the last `onSpeedUpdate`, using the same clock as the default in
     * `isDataFresh`; 0 means no speed has arrived yet, and `isDataFresh` reports stale in that
     * case.
     */
    @Volatile
    var lastUpdateMillis: Long = 0L

    /**
     * Speed in metres per second as stored by `onSpeedUpdate`, which stores 0 in place of any
     * negative, NaN or infinite input.
     */
    var speed = 0f
    /**
     * Written through `updateVehicleInfo(gearValue = ...)`; `onSensorValue` fills it from property
     * 1050880 by truncating the float to an int.
     */
    var gear = 0
    /**
     * Stays null until `updateVehicleInfo` accepts a finite value from -80 to 80 inclusive; values
     * outside that range leave the previous value in place. `roll` follows the same rule.
     */
    var pitch: Float? = null
    var roll: Float? = null
    /**
     * Accepted only when finite, above 0 and at or below a limit that depends on the source, so it
     * can stay null for a long time.
     */
    var odometer: Float? = null
    /**
     * Unlike pitch and roll, yaw is stored with no range or finiteness check.
     */
    var yaw: Float? = null
    /** Vendor telemetry from `updateVehicleInfo`, null until reported. */
    var externalTemp: Float? = null
    var batteryVoltage: Float? = null
    var fuelVolume: Float? = null
    var engineSpeed: String? = null
    var fuel: Float? = null
    var temperature = 0f
    var fuelLevel = 0f
    var batteryLevel = 0f
    var throttle = 0f
    /**
     * The ecarx sensor manager currently in use, set by `initSensors`, `registerListeners` or the
     * ecarx branch of `start`. `release` unregisters listeners from it but leaves the reference in
     * place.
     */
    var sensor: ISensor? = null
    var tickCount = 0
    /**
     * Holds either a `SensorListener` or a `RefreshTask`. Each setup path checks the type with
     * `as?` and replaces the listener when the type differs, so only the kind last installed is
     * kept here.
     */
    var listener: ISensor.ISensorListener? = null
    /**
     * Created once and reused; registered with mask 8389632 by `initSensors` and by the ecarx
     * branch of `start`.
     */
    var carListener: GearSteerListener? = null
    /**
     * Set only by the okavango branch of `start` when the `Car` is an `IConnectable`; `release`
     * unregisters its watcher, disconnects it and clears it.
     */
    var connectable: IConnectable? = null
    /**
     * `start` returns at once while this is true. Each successful attach path, and
     * `registerListeners`, sets it; only `release` clears it.
     */
    var sensorsRegistered = false
    /**
     * Filled only on the ecarx branch, and only when the sensor reports mount angles; any of the
     * three components may still be null.
     */
    var mountAngles: FloatTriple? = null
    /**
     * Both are reset to 0 each time `registerListeners` takes a new sensor.
     */
    var sensorState = 0
    var initState = 0
    /**
     * Owned by `startWorker` and `stopWorker`; non-null only while a worker is running or has not
     * yet been stopped.
     */
    @Volatile
    var workerThread: HandlerThread? = null
    @Volatile
    var workerHandler: Handler? = null
    /**
     * Guards `startWorker` so that only one worker thread exists; `stopWorker` clears it.
     */
    @Volatile
    var running = false
    var sensorPollCount = 0
    /**
     * Created on the ecarx branch of `start`. While it is non-null, a later `start` skips
     * resetting the trip counters and metrics; `release` quits it and sets it back to null.
     */
    @Volatile
    var pollThread: HandlerThread? = null
    @Volatile
    var pollHandler: Handler? = null
    @Volatile
    var appContext: Context? = null
    /**
     * The trip counters are reset to zero each time a new poll thread is created and are reported
     * through `snapshotValues`.
     */
    var distance = 0
    var tripCount = 0
    var tripDistance = 0
    var averageSpeed = 0f
    /**
     * Posted once by `startWorker` on the worker looper and removed by `stopWorker`; any repeating
     * is left to `PollTask` itself.
     */
    val pollTask: PollTask = PollTask(2)
    /**
     * Accessed under its own monitor in `start` and in `reportMetrics`, so the quiet flag and its
     * timestamps are read and written together.
     */
    val metrics = SpeedMetrics()
    /**
     * NaN until it is measured; `snapshotValues` formats it with `DrEventLog.formatOneDecimal`.
     */
    var tripSpeed = Float.NaN
    /**
     * Posted on the poll handler 1000 ms after the poll thread starts; `release` removes it before
     * quitting the thread.
     */
    val stopTask: PollTask = PollTask(1)
    /**
     * The kind passed to the most recent `applyStatus` call.
     */
    var lastStatus: CarSourceKind = CarSourceKind.NONE
    /**
     * Both stay at -1 until `applyStatus` sees a source that writes them with a non-null code or
     * value; after that, calls with null keep the earlier value.
     */
    @Volatile
    var modeCode = -1
    @Volatile
    var modeValue = -1
    /**
     * The source name of the last call to `onSpeedUpdate`, `applyStatus` or `updateVehicleInfo`,
     * whichever came last.
     */
    @Volatile
    var currentState: String = StringDecoder.decode(-8854943523719887811L)
    /**
     * Set only by `onSpeedUpdate`; `isDataFresh` treats a blank value as no speed data at all.
     */
    @Volatile
    var currentMode: String = StringDecoder.decode(-8854943528014855107L)
    /**
     * Set only by `applyStatus`, so it can differ from `currentState` once speed or vehicle info
     * arrives later.
     */
    @Volatile
    var lastState: String = StringDecoder.decode(-8854943532309822403L)
    @Volatile
    var statusCode = -1
    @Volatile
    var accuracy = Float.NaN
    /**
     * This field and the four below hold -1 until reported; `setTelemetryBitmap` turns each one
     * that is not negative into a bit.
     */
    @Volatile
    var errorCode = -1
    @Volatile
    var gearCount = -1
    @Volatile
    var lastErrorCount = -1
    @Volatile
    var sampleCount = -1
    @Volatile
    var sampleIndex = -1
    @Volatile
    var latency = Float.NaN
    @Volatile
    var source: String = StringDecoder.decode(-8854943536604789699L)
    /**
     * Whole km/h as text, truncated rather than rounded by `onSpeedUpdate`.
     */
    var displaySpeed: String = StringDecoder.decode(-8854943540899756995L)
    /**
     * Written from `updateVehicleInfo(label = ...)`; `onSensorValue` passes the float from
     * property 1050368 as its text form.
     */
    var unitLabel: String = StringDecoder.decode(-8854943545194724291L)
    /**
     * Called synchronously at the end of `onSpeedUpdate` on the caller's thread with the cleaned
     * speed in m/s; the default does nothing.
     */
    var speedCallback: (Float) -> Unit = {}
    /** Which AVM telemetry values have been reported: bit 0 speed-valid flag, bits 1-4 the wheel pulse counters. */
    @Volatile
    var telemetryBitmap = 0

    /**
     * Bit i is set when the i-th value in the list is 0 or more. For example, errorCode 3,
     * gearCount -1, lastErrorCount 0 and the last two at -1 give bits 0 and 2, so the bitmap is 5.
     */
    fun setTelemetryBitmap() {
        telemetryBitmap = listOf(errorCode, gearCount, lastErrorCount, sampleCount, sampleIndex)
            .foldIndexed(0) { i, bits, v -> if (v >= 0) bits or (1 shl i) else bits }
    }

    @Synchronized
    fun initSensors(): Boolean {
        val ctx = appContext ?: return false

        // Reuses the existing listeners where their types match, so repeated calls do not keep
        // making new listener objects.
        var sensorListener = listener as? SensorListener
        if (sensorListener == null) {
            sensorListener = SensorListener()
            listener = sensorListener
        }

        var gearListener = carListener
        if (gearListener == null) {
            gearListener = GearSteerListener()
            carListener = gearListener
        }

        val existingSensor = sensor
        // Unregisters both listeners from the previous manager before registering on the new one,
        // so they are not attached twice. Each call is wrapped on its own, so one failing does not
        // skip the other.
        if (existingSensor != null) {
            val s = existingSensor
            runCatching {
                s.unregisterListener(sensorListener)
                Unit
            }
            runCatching {
                s.unregisterListener(gearListener)
                Unit
            }
        }

        var sensorManager: ISensor? = null
        // A failure to create the `Car` or its manager is logged, and the method then returns
        // false with `sensor` unchanged.
        try {
            sensorManager = Car.create(ctx).getSensorManager()
        } catch (e: Throwable) {
            Logger.Companion.i(e, StringDecoder.decode(-8854937231592799171L))
        }

        val result = sensorManager ?: return false
        // `sensor` is replaced only once a new manager has been obtained.
        sensor = result

        logVehicleInfo(sensorListener)

        // Returns true whenever the registration call does not throw; the value `registerListener`
        // itself returns is not checked.
        return runCatching { result.registerListener(gearListener, 8389632) }.isSuccess
    }

    /**
     * Asks the listener for each of seven property id and label pairs through
     * `CallbackDispatcher(sensorListener, 2)`, joins the answers with a separator, logs the line
     * and stores it as the `SpoofDetector` note. A failure to store the note is logged and not
     * rethrown.
     */
    fun logVehicleInfo(sensorListener: SensorListener) {
        val fields = listOf(
            Pair(1048832, StringDecoder.decode(-8854935814253591491L)),
            Pair(1050368, StringDecoder.decode(-8854935840023395267L)),
            Pair(1050880, StringDecoder.decode(-8854935857203264451L)),
            Pair(1051392, StringDecoder.decode(-8854935874383133635L)),
            Pair(1051648, StringDecoder.decode(-8854935900152937411L)),
            Pair(1050112, StringDecoder.decode(-8854935921627773891L)),
            Pair(1050624, StringDecoder.decode(-8854935943102610371L))
        )

        val message = fields.joinToString(
            StringDecoder.decode(-8854935968872414147L),
            transform = { CallbackDispatcher(sensorListener, 2)(it) as CharSequence }
        )

        Logger.Companion.e(StringDecoder.decode(-8854935977462348739L) + message)
        runCatching { SpoofDetector.setLastNote(StringDecoder.decode(-8854936127786204099L) + message) }
            .onFailure { Logger.Companion.i(it, StringDecoder.decode(-8854936192210713539L)) }
    }

    @Synchronized
    fun registerListeners(sensor: ISensor?): Boolean {
        var registered = false
        if (sensor == null) {
            return false
        }
        try {
            // Stored before any call on it, so it stays set even when a later step throws.
            this.sensor = sensor
            sensorState = 0
            initState = 0
            // Replaces a `SensorListener` left by the ecarx path with a `RefreshTask`, because the
            // registration helper needs that type.
            var sl = listener as? RefreshTask
            if (sl == null) {
                sl = RefreshTask()
                listener = sl
            }
            // Logging runs first, and `logSensorState` also passes the current values of
            // properties 1050368, 1050880 and 1050624 into `onSensorValue`, so those fields hold
            // values before any listener event arrives.
            logSensorState(sensor, 1048832, StringDecoder.decode(-8854939864407751619L))
            logSensorState(sensor, 1055232, StringDecoder.decode(-8854939928832261059L))
            logSensorState(sensor, 2097664, StringDecoder.decode(-8854940023321541571L))
            logSensorState(sensor, 1050368, StringDecoder.decode(-8854940083451083715L))
            logSensorState(sensor, 1050880, StringDecoder.decode(-8854940160760495043L))
            logSensorState(sensor, 1050624, StringDecoder.decode(-8854940216595069891L))
            val speedOk = registerSensorListener(sensor, sl, 1048832, StringDecoder.decode(-8854940328264219587L), false)
            val odoOk = registerSensorListener(sensor, sl, 1055232, StringDecoder.decode(-8854940392688729027L), false)
            val tempOk = registerSensorListener(sensor, sl, 2097664, StringDecoder.decode(-8854940487178009539L), false)
            // These three ask for rate 3 first and fall back to the plain call; their results are
            // only logged.
            registerSensorListener(sensor, sl, 1050368, StringDecoder.decode(-8854940547307551683L), true)
            registerSensorListener(sensor, sl, 1050880, StringDecoder.decode(-8854940624616963011L), true)
            registerSensorListener(sensor, sl, 1050624, StringDecoder.decode(-8854940680451537859L), true)
            sensorsRegistered = true
            Logger.Companion.e(StringDecoder.decode(-8854940792120687555L) + speedOk + StringDecoder.decode(-8854941114243234755L) + odoOk + StringDecoder.decode(-8854941161487875011L) + tempOk)
            // The worker starts only when registering property 1048832 succeeded; `startWorker`
            // ignores repeated calls.
            if (speedOk) {
                startWorker()
            }
            registered = true
        } catch (e: Throwable) {
            Logger.Companion.c(e, StringDecoder.decode(-8854941208732515267L))
            // With `okavangoMode` cleared, a later `start` no longer takes the okavango branch.
            CarInterfaceDetector.available = false
            CarInterfaceDetector.okavangoMode = false
        }
        return registered
    }

    /**
     * Runs three independent queries (whether the property is supported, its latest value and its
     * event), each wrapped on its own. A failure is shown as a prefix, the exception's simple
     * class name and its message, so one failing query never hides the others in the log line.
     */
    fun logSensorState(sensor: ISensor, propertyId: Int, label: String) {
        val supported = runCatching { sensor.isSensorSupported(propertyId).toString() }
        val supportedStr = supported.getOrElse { t ->
            StringDecoder.decode(-8854941462135585731L) + t::class.java.getSimpleName() + ':' +
                (t.message ?: StringDecoder.decode(-8854941492200356803L))
        }

        val latest = runCatching { sensor.getSensorLatestValue(propertyId) }
        val value = latest.getOrNull()
        // Only these three ids are forwarded, and only finite values; NaN or infinite readings are
        // logged but never stored.
        if (value != null && (propertyId == 1050368 || propertyId == 1050880 || propertyId == 1050624)) {
            if (value.isFinite()) {
                onSensorValue(value, propertyId)
            }
        }
        val valueStr: String
        // A null here means either that the read threw or that it returned null. In both cases the
        // property is read a second time to build the text, which then shows either the value or
        // the error.
        if (value != null) {
            valueStr = value.toString()
        } else {
            val fallback = runCatching { sensor.getSensorLatestValue(propertyId).toString() }
            valueStr = fallback.getOrElse { t ->
                StringDecoder.decode(-8854941496495324099L) + t::class.java.getSimpleName() + ':' +
                    (t.message ?: StringDecoder.decode(-8854941526560095171L))
            }
        }

        val event = runCatching { sensor.getSensorEvent(propertyId).toString() }
        val eventStr = event.getOrElse { t ->
            StringDecoder.decode(-8854941530855062467L) + t::class.java.getSimpleName() + ':' +
                (t.message ?: StringDecoder.decode(-8854941560919833539L))
        }
        Logger.Companion.e(StringDecoder.decode(-8854941565214800835L) + label + StringDecoder.decode(-8854941775668198339L) + propertyId + StringDecoder.decode(-8854941814322904003L) + supportedStr + StringDecoder.decode(-8854941857272576963L) + valueStr + StringDecoder.decode(-8854941895927282627L) + eventStr)
    }

    /**
     * Returns true at once if the rate-based call returns true. Otherwise the result is that of
     * the plain call, and false if the plain call throws. Every attempt is logged with its label
     * and property id.
     */
    fun registerSensorListener(
        sensor: ISensor,
        listener: RefreshTask,
        propertyId: Int,
        label: String,
        withRate: Boolean,
    ): Boolean {
        var fallback = false
        // Rate-based registration first; the plain call is the fallback.
        if (withRate) {
            try {
                val primary = sensor.registerListener(listener, propertyId, 3)
                Logger.Companion.e(StringDecoder.decode(-8854941930287020995L) + label + StringDecoder.decode(-8854942123560549315L) + propertyId + StringDecoder.decode(-8854942162215254979L) + primary)
                if (primary) {
                    return true
                }
            } catch (e: Throwable) {
                Logger.Companion.i(e, StringDecoder.decode(-8854942230934731715L) + label + StringDecoder.decode(-8854942424208260035L) + propertyId + StringDecoder.decode(-8854942462862965699L))
            }
        }

        // Reached when `withRate` is false, or when the rate call returned false or threw.
        try {
            val fallbackOk = sensor.registerListener(listener, propertyId)
            Logger.Companion.e(StringDecoder.decode(-8854942540172377027L) + label + StringDecoder.decode(-8854942733445905347L) + propertyId + StringDecoder.decode(-8854942772100611011L) + fallbackOk)
            fallback = fallbackOk
        } catch (e: Throwable) {
            Logger.Companion.i(e, StringDecoder.decode(-8854942810755316675L) + label + StringDecoder.decode(-8854943004028844995L) + propertyId + StringDecoder.decode(-8854943042683550659L))
        }
        return fallback
    }

    /**
     * Fresh means some speed source has been recorded and the last speed is at most 5000 ms older
     * than `referenceMillis`. For example, a last update at 100000 is fresh at 104000 (4000) and
     * stale at 105001 (5001). A reference earlier than the last update gives a negative gap and
     * counts as fresh.
     */
    fun isDataFresh(referenceMillis: Long = System.currentTimeMillis()): Boolean {
        if (currentMode.isBlank()) return false
        if (lastUpdateMillis <= 0L) return false
        return referenceMillis - lastUpdateMillis <= 5000L
    }

    fun start(context: Context) {
        // Once any path has succeeded, repeated calls do nothing until `release` runs.
        if (sensorsRegistered) return

        // S09: native Autolink attach.
        if (CarInterfaceDetector.vendor == VendorKind.SOUEAST_S09) {
            val attached: Boolean
            // When the service is already bound, it does not bind again; it counts as attached
            // only while the stored binder is alive.
            if (AdapterConnector.bound) {
                attached = AdapterConnector.service?.isBinderAlive == true
            } else {
                val appCtx = context.getApplicationContext()
                AdapterConnector.context = appCtx
                val intent = Intent("android.autolink.IAutoLinkCar").setPackage("com.autolink.carservice")
                attached = runCatching {
                    // Flag 1 is `Context.BIND_AUTO_CREATE`. Attached here means `bindService`
                    // accepted the request, which can be before the connection callback arrives.
                    appCtx.bindService(intent, AdapterConnector.serviceConnection, 1).also { ok ->
                        AdapterConnector.bound = ok
                        Logger.Companion.e("AutolinkCar: bindService(android.autolink.IAutoLinkCar) → $ok")
                    }
                }.onFailure { t ->
                    Logger.Companion.c(t, "AutolinkCar: bindService failed")
                    AdapterConnector.bound = false
                }.getOrDefault(false)
            }
            // If the S09 attach fails, control falls through to the VHAL, okavango or ecarx
            // branches below.
            if (attached) {
                Logger.Companion.e(StringDecoder.decode(-8854932721877138371L))
                sensorsRegistered = true
                return
            }
            Logger.Companion.h(StringDecoder.decode(-8854933026819816387L))
        }

        // VHAL profiles use the unified CarPropertyInterface; on failure its flags are cleared.
        if (CarInterfaceDetector.forcedVhal) {
            var ok = true
            val vendor = CarInterfaceDetector.vendor
            val wasInitialized = CarPropertyInterface.initialized
            // Sets up again when not initialized, when still marked `connecting` (which the
            // telemetry-only setup in the okavango branch leaves set), or when the stored profile
            // is not the current vendor. Otherwise `ok` stays true and the existing connection is
            // reused.
            val profileMismatch = !wasInitialized || CarPropertyInterface.connecting || CarPropertyInterface.profile != vendor
            if (profileMismatch) {
                if (wasInitialized) {
                    CarPropertyInterface.disconnect()
                }
                // Each step either stores its result and moves on, or sets `ok` to false, records
                // `fail:` plus the step name, publishes diagnostics and disconnects any `Car` it
                // created.
                runCatching {
                    CarPropertyInterface.profile = vendor
                    CarPropertyInterface.permissionDenied = false
                    CarPropertyInterface.attachContext(context)
                    Logger.Companion.e("CarPropertyInterface: init start, mode=${CarPropertyInterface.profile}, useCarPropertyApi=${CarInterfaceDetector.forcedVhal}")
                    val carClass = Class.forName("android.car.Car")
                    // `stage` is updated before each risky step, so a thrown exception is recorded
                    // with the step it happened in; for example an exception while creating the
                    // car gives `fail:exception@create_car`.
                    CarPropertyInterface.stage = "create_car"
                    val car = CarPropertyInterface.tryCreateCar(context, carClass)
                    if (car == null) {
                        ok = false
                        Logger.Companion.h("CarPropertyInterface: tryCreateCar → null, ABORT")
                        CarPropertyInterface.stage = "fail:create_car"
                        CarPropertyInterface.publishDiagnostics()
                    } else {
                        CarPropertyInterface.listenerProxy = car
                        Logger.Companion.e("CarPropertyInterface: Car created: ${car.javaClass.name}")
                        CarPropertyInterface.stage = "property_manager"
                        val pm = CarPropertyInterface.getCarManager2(car)
                        if (pm == null) {
                            ok = false
                            Logger.Companion.h("CarPropertyInterface: PropertyManager → null, ABORT")
                            CarPropertyInterface.disconnectCar(car)
                            CarPropertyInterface.listenerProxy = null
                            CarPropertyInterface.stage = "fail:property_manager"
                            CarPropertyInterface.publishDiagnostics()
                        } else {
                            CarPropertyInterface.carManager = pm
                            Logger.Companion.e("CarPropertyInterface: PropertyManager OK: ${pm.javaClass.name}")
                            val callbackPair = CarPropertyInterface.findListenerCallback(pm)
                            val cb = callbackPair.component1()
                            val reg = callbackPair.component2()
                            if (cb == null || reg == null) {
                                ok = false
                                Logger.Companion.h("CarPropertyInterface: callback/register → null, ABORT")
                                CarPropertyInterface.disconnectCar(car)
                                CarPropertyInterface.listenerProxy = null
                                CarPropertyInterface.stage = "fail:callback"
                                CarPropertyInterface.publishDiagnostics()
                            } else {
                                CarPropertyInterface.callbackInterface = cb
                                Logger.Companion.e("CarPropertyInterface: callback=${cb.name}, reg=${reg.name}(${reg.getParameterTypes().joinToString { it -> it.name }})")
                                // The listener is a dynamic proxy of the callback interface that
                                // was found, with each call handled by `CarCallbackHandler(0)`.
                                val proxy = Proxy.newProxyInstance(pm.javaClass.getClassLoader(), arrayOf<Class<*>>(cb), CarCallbackHandler(0))
                                CarPropertyInterface.listenerCallback = proxy
                                CarPropertyInterface.stage = "register"
                                if (CarPropertyInterface.profile == VendorKind.GEELY_ANDROID_CAR || CarPropertyInterface.profile == VendorKind.STANDARD_VHAL) {
                                    CarPropertyInterface.readDiagnostics(pm)
                                }
                                // The parameter count of the register method is passed on, so the
                                // helpers can call it in the form it expects.
                                val registerArgs = reg.getParameterTypes().size
                                val speedRegistered = CarPropertyInterface.registerSpeedForProfile(reg, pm, proxy, registerArgs, CarPropertyInterface.profile)
                                // A null result means the speed property could not be registered;
                                // without it the whole setup is dropped.
                                if (speedRegistered == null) {
                                    ok = false
                                    CarPropertyInterface.stage = "fail:speed_register"
                                    CarPropertyInterface.publishDiagnostics()
                                    Logger.Companion.h("CarPropertyInterface: register speed property → FAIL, ABORT")
                                    if (CarPropertyInterface.profile == VendorKind.SOUEAST_S09) {
                                        Logger.Companion.h("CarPropertyInterface: S09 vendor props denied=${CarPropertyInterface.permissionDenied}; ${CarPropertyInterface.buildDiagnosticsDump()}")
                                    }
                                    CarPropertyInterface.disconnectCar(car)
                                    CarPropertyInterface.listenerProxy = null
                                } else {
                                    val gearStatus = CarPropertyInterface.registerProfileSignals(reg, pm, proxy, registerArgs, CarPropertyInterface.profile)
                                    // Telemetry registration is chosen by the profile's position in its enum.
                                    val diagStatus = when (CarPropertyInterface.profile.ordinal) {
                                        2, 4 -> "skipped"
                                        3 -> CarPropertyInterface.registerAvmSignals(reg, pm, proxy, registerArgs)
                                        else -> CarPropertyInterface.registerVendorTelemetry(reg, pm, proxy, registerArgs)
                                    }
                                    // Only this branch marks the interface fully set up:
                                    // initialized, and no longer connecting.
                                    CarPropertyInterface.initialized = true
                                    CarPropertyInterface.connecting = false
                                    if (CarPropertyInterface.profile == VendorKind.STANDARD_VHAL) {
                                        GearReaderService.startReader(context)
                                    }
                                    if (CarPropertyInterface.profile == VendorKind.SOUEAST_S09) {
                                        CarPropertyInterface.initialRead(pm)
                                    }
                                    if (CarPropertyInterface.profile == VendorKind.GEELY_ANDROID_CAR) {
                                        CarPropertyInterface.startGeelyPoll()
                                    }
                                    if (CarPropertyInterface.profile == VendorKind.GAC) {
                                        CarPropertyInterface.startGacPoll()
                                        CarAdapterReader.restart(context)
                                    }
                                    Logger.Companion.e("CarPropertyInterface: INITIALIZED OK, speed=$speedRegistered, gear=$gearStatus, telemetry=$diagStatus")
                                    CarPropertyInterface.stage = "ok"
                                    // Removing before posting leaves at most one pending
                                    // `mainPollTask` on the main handler.
                                    CarPropertyInterface.mainHandler.removeCallbacks(CarPropertyInterface.mainPollTask)
                                    CarPropertyInterface.mainHandler.post(CarPropertyInterface.mainPollTask)
                                }
                            }
                        }
                    }
                    Unit
                }.onFailure { t ->
                    ok = false
                    Logger.Companion.c(t, "CarPropertyInterface: init failed")
                    CarPropertyInterface.listenerProxy?.let { CarPropertyInterface.disconnectCar(it) }
                    CarPropertyInterface.listenerProxy = null
                    // For example, a permission error thrown during registration records
                    // `fail:denied@register`.
                    CarPropertyInterface.stage = "fail:" + (if (CarPropertyInterface.isPermissionError(t)) "denied" else "exception") + "@" + CarPropertyInterface.stage
                    CarPropertyInterface.publishDiagnostics()
                }
            }
            // `ok` is also true when the existing interface matched and nothing was rebuilt.
            if (ok) {
                Logger.Companion.e(StringDecoder.decode(-8854933340352428995L))
                sensorsRegistered = true
                return
            }
            Logger.Companion.h(StringDecoder.decode(-8854933606640401347L))
            // On failure both flags are cleared, so a later `start` no longer takes the VHAL
            // branch.
            CarInterfaceDetector.available = false
            CarInterfaceDetector.forcedVhal = false
            return
        }

        if (CarInterfaceDetector.okavangoMode) {
            val okavangoOk = runCatching {
                val car = Car.create(context)
                // A `Car` that is not an `IConnectable` gets its listeners registered directly,
                // and that result decides success.
                val maybe = car as? IConnectable
                if (maybe == null) {
                    Logger.Companion.e(StringDecoder.decode(-8854939301767035843L))
                    return@runCatching registerListeners(car.getSensorManager())
                }
                connectable = maybe
                // Success here means `connect()` did not throw, which can be before any connection
                // event is delivered. This branch does not set `sensorsRegistered` itself.
                maybe.registerConnectWatcher(CacheHolder(car))
                maybe.connect()
                true
            }.onFailure { t ->
                Logger.Companion.c(t, StringDecoder.decode(-8854939649659386819L))
            }.getOrDefault(false)

            if (okavangoOk) {
                Logger.Companion.e(StringDecoder.decode(-8854933920173013955L))
                // When `CarPropertyInterface` is not set up yet, only vendor telemetry is
                // registered, with no speed or gear, and `connecting` is left true to mark the
                // setup as partial.
                val telemetryInit = if (CarPropertyInterface.initialized) {
                    true
                } else {
                    runCatching {
                        CarPropertyInterface.profile = CarInterfaceDetector.vendor
                        Logger.Companion.e("CarPropertyInterface: telemetry-only init start, mode=${CarPropertyInterface.profile}")
                        val carClass = Class.forName("android.car.Car")
                        val car = CarPropertyInterface.tryCreateCar(context, carClass)
                        if (car == null) {
                            Logger.Companion.h("CarPropertyInterface: telemetry-only tryCreateCar → null")
                            false
                        } else {
                            CarPropertyInterface.listenerProxy = car
                            val pm = CarPropertyInterface.getCarManager2(car)
                            if (pm == null) {
                                Logger.Companion.h("CarPropertyInterface: telemetry-only PropertyManager → null")
                                CarPropertyInterface.disconnectCar(car)
                                CarPropertyInterface.listenerProxy = null
                                false
                            } else {
                                CarPropertyInterface.carManager = pm
                                val callbackPair = CarPropertyInterface.findListenerCallback(pm)
                                val cb = callbackPair.component1()
                                val reg = callbackPair.component2()
                                if (cb != null && reg != null) {
                                    CarPropertyInterface.callbackInterface = cb
                                    val proxy = Proxy.newProxyInstance(pm.javaClass.getClassLoader(), arrayOf<Class<*>>(cb), CarCallbackHandler(0))
                                    CarPropertyInterface.listenerCallback = proxy
                                    val telemetryStatus = CarPropertyInterface.registerVendorTelemetry(reg, pm, proxy, reg.getParameterTypes().size)
                                    CarPropertyInterface.initialized = true
                                    CarPropertyInterface.connecting = true
                                    Logger.Companion.e("CarPropertyInterface: telemetry-only INITIALIZED OK, telemetry=$telemetryStatus")
                                    true
                                } else {
                                    Logger.Companion.h("CarPropertyInterface: telemetry-only callback/register → null")
                                    CarPropertyInterface.disconnectCar(car)
                                    CarPropertyInterface.listenerProxy = null
                                    false
                                }
                            }
                        }
                    }.onFailure { t ->
                        Logger.Companion.c(t, "CarPropertyInterface: telemetry-only init failed")
                        // On failure every `CarPropertyInterface` reference made so far is
                        // cleared, so a later setup starts from nothing.
                        CarPropertyInterface.listenerProxy?.let { CarPropertyInterface.disconnectCar(it) }
                        CarPropertyInterface.listenerProxy = null
                        CarPropertyInterface.carManager = null
                        CarPropertyInterface.listenerCallback = null
                        CarPropertyInterface.callbackInterface = null
                    }.getOrDefault(false)
                }
                // Both results return; the okavango flags stay set whether or not the telemetry
                // setup worked.
                if (telemetryInit) {
                    Logger.Companion.e(StringDecoder.decode(-8854934126331444163L))
                    return
                }
                Logger.Companion.h(StringDecoder.decode(-8854934504288566211L))
                return
            }

            // Reached when `Car.create` or `connect` threw, or when direct registration returned
            // false.
            Logger.Companion.h(StringDecoder.decode(-8854934899425557443L))
            CarInterfaceDetector.available = false
            CarInterfaceDetector.okavangoMode = false
            return
        }

        var ecarxOk = false
        // A failure to create the manager is dropped without logging and leaves `ecarxOk` false.
        try {
            sensor = Car.create(context).getSensorManager()
            ecarxOk = true
        } catch (t: Throwable) {
        }
        if (ecarxOk && sensor != null) {
            Logger.Companion.e(StringDecoder.decode(-8854935208663202755L))
            // Set before the listeners are registered, so a later `start` will not repeat this
            // branch.
            sensorsRegistered = true

            // The mount angles are read only when the sensor says it has them; otherwise
            // `mountAngles` keeps its previous value.
            val hasAngles = sensor?.getMountAngle()?.hasMountAngle() == true
            if (hasAngles) {
                val pitch = sensor?.getMountAngle()?.getPitchMountAngle()
                val roll = sensor?.getMountAngle()?.getRollMountAngle()
                val yaw = sensor?.getMountAngle()?.getYawMountAngle()
                mountAngles = FloatTriple(pitch, roll, yaw)
                Logger.Companion.e(StringDecoder.decode(-8854935307447450563L) + mountAngles)
            } else {
                Logger.Companion.e(StringDecoder.decode(-8854935397641763779L))
            }

            var sensorListener = listener as? SensorListener
            if (sensorListener == null) {
                sensorListener = SensorListener()
                listener = sensorListener
            }

            var gearListener = carListener
            if (gearListener == null) {
                gearListener = GearSteerListener()
                carListener = gearListener
            }

            // Vehicle info is logged before the gear listener is registered.
            logVehicleInfo(sensorListener)

            sensor?.registerListener(gearListener, 8389632)
            // Storing the context here is what lets `initSensors` work later.
            appContext = context.getApplicationContext()
            // The trip counters and metrics are reset only when no poll thread exists, which means
            // the first start or a start after release. The metrics are reset under their own lock
            // because `reportMetrics` reads them under the same lock. For example, with
            // elapsedRealtime at 120000, the first resubscribe is due at 125000. `stopTask` first runs
            // 1000 ms after the thread starts.
            if (pollThread == null) {
                distance = 0
                tripCount = 0
                tripDistance = 0
                tripSpeed = Float.NaN
                averageSpeed = 0f
                val elapsedRealtime = SystemClock.elapsedRealtime()
                synchronized(metrics) {
                    metrics.firstMillis = elapsedRealtime
                    metrics.lastMillis = 0L
                    metrics.quiet = false
                    metrics.quietSince = 0L
                    metrics.count = 0
                    // Five seconds of silence are allowed from the reset time; `nextCheck` at 0
                    // and `count` at 0 mean no check or sample has happened yet.
                    metrics.silentUntil = elapsedRealtime + 5000L
                    metrics.nextCheck = 0L
                }
                val handlerThread = HandlerThread(StringDecoder.decode(-8854936432728882115L))
                handlerThread.start()
                pollThread = handlerThread
                val handler = Handler(handlerThread.getLooper())
                handler.postDelayed(stopTask, 1000L)
                pollHandler = handler
                Logger.Companion.e(StringDecoder.decode(-8854936501448358851L))
            }
        } else {
            // Without a manager only the available flag is cleared; `sensorsRegistered` stays
            // false, so `start` can be tried again.
            Logger.Companion.h(StringDecoder.decode(-8854935543670651843L))
            CarInterfaceDetector.available = false
        }
    }

    /**
     * Teardown order: worker, poll thread, property interface, adapter, bridge, connection, sensor
     * listeners, connectable. `sensorsRegistered` is cleared last, so a later start sets up
     * again.
     */
    fun release() {
        stopWorker()
        val thread = pollThread
        // The fields are cleared before `quitSafely`, which lets messages already due finish while
        // `stopTask` has already been removed.
        if (thread !== null) {
            val handler = pollHandler
            if (handler !== null) {
                handler.removeCallbacks(stopTask)
            }
            pollHandler = null
            pollThread = null
            thread.quitSafely()
        }

        if (CarPropertyInterface.initialized) {
            CarPropertyInterface.disconnect()
        }

        AdapterConnector.disconnect()

        // Locks on `EcarxSensorBridge` while it unregisters through the first one-argument
        // `unregisterListener` method found by reflection. Both references are cleared whether or
        // not that call succeeded.
        synchronized(EcarxSensorBridge) {
            val manager = EcarxSensorBridge.sensorManager
            val sensorListener = EcarxSensorBridge.sensorListener
            if (manager != null && sensorListener != null) {
                runCatching {
                    manager.javaClass.methods.firstOrNull { it -> it.name == "unregisterListener" && it.parameterTypes.size == 1 }
                        ?.invoke(manager, sensorListener)
                }.onFailure { t ->
                    Logger.Companion.i(t, "EcarxFx11Function: unregister listener failed")
                }
            }
            EcarxSensorBridge.sensorManager = null
            EcarxSensorBridge.sensorListener = null
        }

        FytHiworldConnection.disconnect()

        val currentSensor = sensor
        if (currentSensor != null) {
            val s1 = currentSensor
            // These calls are not wrapped, so an exception thrown here leaves `sensorsRegistered`
            // set.
            listener?.let { it -> s1.unregisterListener(it) }
            carListener?.let { it -> sensor?.unregisterListener(it) }
        }

        val maybeConnectable = connectable
        if (maybeConnectable != null) {
            runCatching {
                maybeConnectable.unregisterConnectWatcher()
                maybeConnectable.disconnect()
                Unit
            }.onFailure { t ->
                Logger.Companion.i(t, StringDecoder.decode(-8854943077043289027L))
            }
        }
        // `sensor` and the listener objects are kept, so a later `initSensors` can unregister them
        // again before it registers.
        connectable = null
        sensorsRegistered = false
    }

    /**
     * Does nothing while a worker is running. Otherwise it resets the poll count and starts a new
     * `HandlerThread` with `pollTask` posted right away.
     */
    fun startWorker() {
        if (running) return
        running = true
        sensorPollCount = 0

        val thread = HandlerThread(StringDecoder.decode(-8854937944557370307L))
        thread.start()
        workerThread = thread

        val handler = Handler(thread.looper)
        handler.post(pollTask)
        workerHandler = handler

        Logger.Companion.e(StringDecoder.decode(-8854938021866781635L))
    }

    fun stopWorker() {
        // Returns early only when nothing is running and no thread is left; either one alone is
        // enough to run the full teardown.
        if (!running && workerThread == null) {
            return
        }
        running = false

        workerHandler?.removeCallbacks(pollTask)
        workerThread?.quitSafely()

        workerHandler = null
        workerThread = null

        Logger.Companion.e(StringDecoder.decode(-8854938292449721283L))
    }

    fun applyStatus(
        source: String,
        kind: CarSourceKind,
        rawValue: Int? = null,
        shifterState: Int? = null,
        parkingBrake: Int? = null,
        gearStatus: Int? = null,
        gear: Int? = null,
        rawGear: Int? = null,
    ) {
        // Sources name their raw readings differently: a shifter or gear status is the code, any
        // other raw reading the value.
        val code = shifterState ?: gearStatus
        // The first non-null wins in the order written; for example rawValue null, parkingBrake 1
        // and gear 3 give the value 1.
        val value = rawValue ?: parkingBrake ?: gear ?: rawGear
        System.currentTimeMillis()
        lastStatus = kind
        currentState = source
        lastState = source
        // The source name chooses which of `modeCode`, `modeValue` or `statusCode` may change. A
        // source that matches no case, or a case with an empty body, updates only `lastStatus`,
        // `currentState` and `lastState`.
        when (source) {
            StringDecoder.decode(-8854932051862240195L) -> {
                if (code != null) {
                    modeCode = code
                }
                if (value != null) {
                    modeValue = value
                }
            }
            StringDecoder.decode(-8854932356804918211L) -> {
                if (value != null) {
                    modeValue = value
                }
            }
            StringDecoder.decode(-8854932270905572291L) -> {}
            StringDecoder.decode(-8854932163531389891L) -> {}
            StringDecoder.decode(-8854932322445179843L) -> {
                if (code != null) {
                    modeCode = code
                }
                if (value != null) {
                    modeValue = value
                }
            }
            StringDecoder.decode(-8854932227955899331L) -> {
                if (code != null) {
                    statusCode = code
                }
            }
            StringDecoder.decode(-8854932000322632643L) -> {
                if (value != null) {
                    modeValue = value
                }
            }
            StringDecoder.decode(-8854932111991782339L) -> {
                if (value != null) {
                    modeValue = value
                }
            }
            StringDecoder.decode(-8854931953077992387L) -> {}
        }
    }

    /**
     * Stores the cleaned speed, its km/h display text, the source and the time, then calls
     * `speedCallback`. Because this is the only writer of `currentMode` and `lastUpdateMillis`, it
     * is what makes `isDataFresh` return true.
     */
    fun onSpeedUpdate(
        source: String,
        speedMps: Float,
        displayKmh: Float? = null,
    ) {
        val timestamp = System.currentTimeMillis()
        val safeSpeed = if (speedMps.isFinite() && speedMps >= 0f) {
            speedMps
        } else {
            0f
        }
        speed = safeSpeed

        // Without `displayKmh` the km/h value is 3.6 times m/s, truncated; for example 13.9 m/s
        // gives 50.04 and then "50", and a given 49.6 gives "49".
        displaySpeed = (displayKmh ?: (3.6f * safeSpeed)).toInt().toString()

        currentState = source
        currentMode = source
        lastUpdateMillis = timestamp
        // The callback runs after every field is updated, so it sees the new values.
        speedCallback(safeSpeed)
    }

    /**
     * Updates only the fields whose arguments are non-null and that pass their range checks.
     * `currentState` is set to the source even if every value was rejected.
     */
    fun updateVehicleInfo(
        source: String,
        label: String? = null,
        gearValue: Int? = null,
        pitchValue: Float? = null,
        rollValue: Float? = null,
        odoValue: Float? = null,
        yawValue: Float? = null,
        externalTemp: Float? = null,
        batteryVoltage: Float? = null,
        fuelVolume: Float? = null,
        engineSpeed: String? = null,
        fuel: Float? = null,
    ) {
        System.currentTimeMillis()
        // Vendor telemetry is stored as reported; null keeps the previous value.
        externalTemp?.let { this.externalTemp = it }
        batteryVoltage?.let { this.batteryVoltage = it }
        fuelVolume?.let { this.fuelVolume = it }
        engineSpeed?.let { this.engineSpeed = it }
        fuel?.let { this.fuel = it }
        if (label != null) {
            unitLabel = label
        }
        if (gearValue != null) {
            gear = gearValue
        }
        if (pitchValue != null) {
            // `Math.abs(...).isFinite()` rules out NaN and both infinities; for example 85.0 is
            // ignored and the previous pitch is kept.
            if (Math.abs(pitchValue).isFinite() && pitchValue >= -80.0f && pitchValue <= 80.0f) {
                pitch = pitchValue
            }
        }
        if (rollValue != null) {
            if (Math.abs(rollValue).isFinite() && rollValue >= -80.0f && rollValue <= 80.0f) {
                roll = rollValue
            }
        }
        if (odoValue != null) {
            if (Math.abs(odoValue).isFinite() && odoValue > 0.0f) {
                // The odometer limit is 100 for every source except one, which allows up to
                // 150000; so 120.5 is kept only from that source.
                var limit = 100.0f
                if (source == StringDecoder.decode(-8854931549351066563L)) {
                    limit = 150000.0f
                }
                if (odoValue <= limit) {
                    odometer = odoValue
                }
            }
        }
        if (yawValue != null) {
            yaw = yawValue
        }
        currentState = source
    }

    /**
     * Returns six labelled values in a fixed order, in the same form as the `snapshot` parameter
     * of `reportMetrics`. `metrics.count` is read here without the metrics lock.
     */
    fun snapshotValues(): List<Pair<String, Any>> =
        listOf(
            StringDecoder.decode(-8854937480700902339L) to distance,
            StringDecoder.decode(-8854937506470706115L) to tripCount,
            StringDecoder.decode(-8854937532240509891L) to tripDistance,
            StringDecoder.decode(-8854937562305280963L) to DrEventLog.formatOneDecimal(tripSpeed),
            StringDecoder.decode(-8854937583780117443L) to DrEventLog.formatOneDecimal(averageSpeed),
            StringDecoder.decode(-8854937600959986627L) to metrics.count
        )

    /**
     * Elapsed time is `endTime` minus `quietSince` while quiet, otherwise 0. For example, 160000
     * minus 100000 reports 60000 ms. Any failure is logged and not rethrown.
     */
    fun reportMetrics(
        endTime: Long,
        reason: String,
        snapshot: List<Pair<String, Any>>,
    ) {
        runCatching {
            val stage = StringDecoder.decode(-8854937631024757699L)
            val reasonField = StringDecoder.decode(-8854937673974430659L) to reason
            val elapsedKey = StringDecoder.decode(-8854937699744234435L)
            // Reads `quiet` and `quietSince` under one lock, so they come from the same state.
            val elapsedMs: Long = synchronized(metrics) {
                if (metrics.quiet) {
                    endTime - metrics.quietSince
                } else {
                    0L
                }
            }
            // The emitted fields are in this order: the reason, the elapsed seconds, then the
            // snapshot pairs.
            DrEventLog.emitWithCap(
                endTime,
                stage,
                listOf(
                    reasonField,
                    elapsedKey to DrEventLog.formatSeconds(elapsedMs)
                ) + snapshot
            )
            Unit
        }.onFailure { t ->
            Logger.Companion.i(t, StringDecoder.decode(-8854937738398940099L))
        }
    }

    /**
     * Sends three ecarx property ids to the matching `updateVehicleInfo` argument; any other id is
     * ignored.
     */
    fun onSensorValue(value: Float, propertyId: Int) {
        when (propertyId) {
            1050368 -> {
                updateVehicleInfo(StringDecoder.decode(-8854932438409296835L), label = value.toString())
            }

            1050624 -> {
                updateVehicleInfo(StringDecoder.decode(-8854932567258315715L), yawValue = value)
            }

            1050880 -> {
                // The float is truncated toward zero, so 2.9 becomes gear 2.
                updateVehicleInfo(StringDecoder.decode(-8854932502833806275L), gearValue = value.toInt())
            }
        }
    }
}
