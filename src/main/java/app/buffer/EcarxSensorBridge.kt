package app.buffer

import android.content.Context
import app.log.Logger
import com.ecarx.xui.adaptapi.car.sensor.ISensor
import java.lang.reflect.InvocationTargetException

/**
 * Acquires ECARX vehicle-speed / gear sensors from the car service by reflection
 * and registers a listener proxy for them.
 */
internal object EcarxSensorBridge {

    /** The CarImpl instance, its sensor manager and the registered listener proxy. */
    var carService: Any? = null
    var sensorManager: Any? = null
    var sensorListener: Any? = null

    /** ECARX acquisition counters, reset on every fresh init. */
    var speedEventCount = 0
    var gearEventCount = 0

    @Volatile var initStatus: SourceError = SourceError.NONE

    /** Registers [listener] for one ECARX sensor id on [sensorManager], trying the overload with a rate first. */
    fun registerSensor(sensorManager: Any, listener: Any, sensor: Int, note: String): Boolean {
        // Looks up the overload by name and arity, because the manager's type is only reachable by
        // reflection. This is the three-argument form, and 5 is passed as its rate.
        val registerWithRate = sensorManager.javaClass.methods.firstOrNull {
            it.name == "registerListener" && it.parameterTypes.size == 3
        }
        if (registerWithRate != null) {
            // A non-Boolean return counts as not registered, and so does an exception. Either way
            // the two-argument overload is tried next.
            val result = runCatching { registerWithRate.invoke(sensorManager, listener, sensor, 5) as? Boolean == true }
            if (result.isSuccess) {
                val ok = result.getOrThrow()
                Logger.info("EcarxFx11Function: register $note sensor=$sensor rate=5 result=$ok")
                if (ok) return true
            }
            // Only logs when the call with a rate threw. A plain false return falls through to the
            // fallback without a warning.
            result.exceptionOrNull()?.let { Logger.warnWithCause(it, "EcarxFx11Function: register $note sensor=$sensor with rate failed") }
        }

        val register = sensorManager.javaClass.methods.firstOrNull {
            it.name == "registerListener" && it.parameterTypes.size == 2
        } ?: return false
        val result = runCatching { register.invoke(sensorManager, listener, sensor) as? Boolean == true }
        result.exceptionOrNull()?.let {
            Logger.warnWithCause(it, "EcarxFx11Function: register $note sensor=$sensor failed")
            return false
        }
        val ok = result.getOrThrow()
        Logger.info("EcarxFx11Function: register $note sensor=$sensor result=$ok")
        return ok
    }

    /**
     * Acquires the reflective ECARX sensor service on first use.
     *
     * Safe to call repeatedly: returns true immediately if the sensor manager and
     * listener are already set.
     */
    @Synchronized
    fun init(context: Context): Boolean {
        // Both fields must be set to skip work. If both registrations failed earlier, they were
        // cleared, so later calls try to register again.
        if (sensorManager != null && sensorListener != null) return true
        // Cleared so a retry does not keep reporting the previous attempt's error.
        initStatus = SourceError.NONE
        return try {
            val carImpl = Class.forName("com.ecarx.xui.adaptapi.car.CarImpl")
            // The constructor may be non-public. The application context is passed so the car
            // instance does not pin a shorter-lived context.
            val ctor = carImpl.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
            val car = ctor.newInstance(context.applicationContext)
            val sensorManager = car.javaClass.getMethod("getSensorManager").invoke(car)
            if (sensorManager == null) {
                initStatus = SourceError.SERVICE_MISSING
                Logger.warn("EcarxFx11Function: getSensorManager returned null")
                return false
            }

            carService = car
            this.sensorManager = sensorManager
            speedEventCount = 0
            gearEventCount = 0

            val iface = ISensor.ISensorListener::class.java
            // Every listener method call on the proxy goes to CarCallbackHandler(1).
            val listener = java.lang.reflect.Proxy.newProxyInstance(
                iface.classLoader,
                arrayOf(iface),
                CarCallbackHandler(1),
            )
            sensorListener = listener

            val speedOk = registerSensor(sensorManager, listener, 1048832, "speed")
            val gearOk = registerSensor(sensorManager, listener, 2097664, "gear")
            // Init succeeds if either sensor registered. INIT_FAILED is set only when both fail.
            val ok = speedOk || gearOk
            if (!ok) {
                initStatus = SourceError.INIT_FAILED
                this.sensorManager = null
                sensorListener = null
            }
            Logger.info("EcarxFx11Function: init ok=$ok speedRegistered=$speedOk gearRegistered=$gearOk")
            ok
        } catch (t: Throwable) {
            // Reflective calls wrap the real error in InvocationTargetException, so it is
            // unwrapped before the error is classified.
            val cause = if (t is InvocationTargetException && t.targetException != null) t.targetException else t
            initStatus = when {
                cause is ClassNotFoundException || cause is NoClassDefFoundError -> SourceError.CLASS_MISSING
                cause is SecurityException -> SourceError.PERMISSION_MISSING
                else -> SourceError.INIT_FAILED
            }
            Logger.error(cause, "EcarxFx11Function: init failed error=$initStatus")
            false
        }
    }
}
