/*
 * Works out, once the device has been up for 20 seconds, which car data source is configured and
 * whether it works, then records and reports the outcome. runCheck reads the configured source and
 * the vendor detection from CarInterfaceDetector and builds a ReadResult. For certain sources it
 * binds or starts the matching adapter, and if that fails it turns the result into FAILED and
 * clears detector flags. A result that is not active resets the live values held in CarSensorHub.
 * The outcome is then saved to preferences, may switch tracking off and may show a one-time toast,
 * and the service's sensor tracker registers its sensors last.
 */
package app.tracking

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.buffer.CarInterfaceDetector
import app.buffer.CarPropertyInterface
import app.buffer.CarSensorHub
import app.buffer.CarSourceKind
import app.buffer.CarSourceRegistry
import app.buffer.EcarxSensorBridge
import app.buffer.FytHiworldConnection
import app.buffer.GwmAdapterInterface
import app.buffer.HeadingTracker
import app.buffer.ReadResult
import app.buffer.SourceError
import app.buffer.SourceState
import app.buffer.VendorAdaptor
import app.debuglog.Utils.getContextString
import app.diagnostics.ToastPoster
import app.log.Logger
import app.setup.DeviceHelper
import app.strings.StringDecoder
import kotlinx.coroutines.delay
import org.velneno.hwgps.service.MainService

/**
 * Runs the startup check for one MainService and uses only its application context and
 * sensorTracker.
 */
class CarSourceCheck(private val service: MainService) {
    /**
     * Suspends instead of blocking, so the boot wait below does not hold a thread; callers must
     * invoke it from a coroutine.
     */
    suspend fun runCheck() {
        // Give the car services time to come up after boot
        while (SystemClock.uptimeMillis() < 20000L) {
            // Polls once per second on uptime, not wall-clock time, so a call at uptime 5 s waits
            // about 15 iterations and a call after 20 s skips the loop.
            delay(1000)
        }
        val override = CarInterfaceDetector.readSpeedSource(service.applicationContext)
        val detected = CarInterfaceDetector.detectVendor(service.applicationContext)
        // Baseline result: a match with the decoded constant means DISABLED with an empty active
        // source; otherwise a detected vendor gives ACTIVE with override as the active source, and
        // anything else gives FAILED with the detector's own status as the error.
        val check = if (override == StringDecoder.decode(-8854450723467312067L)) {
            ReadResult(override, "", SourceState.DISABLED)
        } else if (detected) {
            ReadResult(override, override, SourceState.ACTIVE)
        } else {
            ReadResult(override, "", SourceState.FAILED, CarInterfaceDetector.status)
        }
        // At most one branch of the else-if chain below can replace this; if none matches, the
        // baseline stands. When the first two branches succeed they do not reassign it, so it
        // stays the ACTIVE value from the baseline, because detected is true there.
        var result = check
        if (detected && override == StringDecoder.decode(-8854450744942148547L) && CarInterfaceDetector.harmanAdaptor) {
            try {
                // A false return or a thrown exception both end as INIT_FAILED, and both clear
                // available and harmanAdaptor so other code sees the adaptor as unusable.
                val ok = VendorAdaptor.bind(service.applicationContext)
                if (ok) {
                    Logger.info(StringDecoder.decode(-8854450916740840387L))
                    HeadingTracker.resetStats()
                } else {
                    Logger.warn(StringDecoder.decode(-8854451131489205187L))
                    CarInterfaceDetector.available = false
                    CarInterfaceDetector.harmanAdaptor = false
                    result = ReadResult(override, "", SourceState.FAILED, SourceError.INIT_FAILED)
                }
            } catch (e: Throwable) {
                Logger.error(e, StringDecoder.decode(-8854451363417439171L))
                CarInterfaceDetector.available = false
                CarInterfaceDetector.harmanAdaptor = false
                result = ReadResult(override, "", SourceState.FAILED, SourceError.INIT_FAILED)
            }
        } else if (detected && override == StringDecoder.decode(-8854451616820509635L) && CarInterfaceDetector.gwmAdapter) {
            try {
                // Same pattern as the branch above, but clears gwmAdapter instead of harmanAdaptor
                // on failure.
                val ok2 = GwmAdapterInterface.start(service.applicationContext)
                if (ok2) {
                    Logger.info(StringDecoder.decode(-8854451784324234179L))
                    HeadingTracker.resetStats()
                } else {
                    Logger.warn(StringDecoder.decode(-8854451960417893315L))
                    CarInterfaceDetector.available = false
                    CarInterfaceDetector.gwmAdapter = false
                    result = ReadResult(override, "", SourceState.FAILED, SourceError.INIT_FAILED)
                }
            } catch (e: Throwable) {
                Logger.error(e, StringDecoder.decode(-8854452153691421635L))
                CarInterfaceDetector.available = false
                CarInterfaceDetector.gwmAdapter = false
                result = ReadResult(override, "", SourceState.FAILED, SourceError.INIT_FAILED)
            }
        } else if (detected && override == StringDecoder.decode(-8854452368439786435L) && CarInterfaceDetector.fx11Bridge) {
            try {
                // On a false return the error comes from EcarxSensorBridge.initStatus rather than
                // a fixed INIT_FAILED; only an exception maps to INIT_FAILED.
                val ok3 = EcarxSensorBridge.init(service.applicationContext)
                if (ok3) {
                    Logger.info(StringDecoder.decode(-8854452531648543683L))
                    HeadingTracker.resetStats()
                    result = ReadResult(override, override, SourceState.ACTIVE)
                } else {
                    Logger.warn(StringDecoder.decode(-8854452737806973891L))
                    CarInterfaceDetector.available = false
                    CarInterfaceDetector.fx11Bridge = false
                    result = ReadResult(override, "", SourceState.FAILED, EcarxSensorBridge.initStatus)
                }
            } catch (e: Throwable) {
                Logger.error(e, StringDecoder.decode(-8854452961145273283L))
                CarInterfaceDetector.available = false
                CarInterfaceDetector.fx11Bridge = false
                result = ReadResult(override, "", SourceState.FAILED, SourceError.INIT_FAILED)
            }
        } else if (detected && override == StringDecoder.decode(-8854453205958409155L)) {
            try {
                val ok4 = FytHiworldConnection.connect(service.applicationContext)
                if (ok4) {
                    Logger.info(StringDecoder.decode(-8854453373462133699L))
                    HeadingTracker.resetStats()
                    result = ReadResult(override, override, SourceState.ACTIVE)
                } else {
                    Logger.warn(StringDecoder.decode(-8854453549555792835L))
                    CarInterfaceDetector.available = false
                    // A false return from connect is reported as SERVICE_MISSING, while an
                    // exception is reported as INIT_FAILED.
                    result = ReadResult(override, "", SourceState.FAILED, SourceError.SERVICE_MISSING)
                }
            } catch (e: Throwable) {
                Logger.error(e, StringDecoder.decode(-8854453742829321155L))
                CarInterfaceDetector.available = false
                result = ReadResult(override, "", SourceState.FAILED, SourceError.INIT_FAILED)
            }
        } else if (detected && (override == "car_api" || override == "android_car" || override == "lynkco_flyme" || override == "standard_vhal" || override == "ecarx" || override == "ecarx_atlas" || override == "ecarx_okavango" || override == "ecarx_fx11" || override == "ecarx_livan" || override == "soueast_s09" || override == "gac")) {
            try {
                CarSensorHub.start(service.applicationContext)
                if (CarInterfaceDetector.available) {
                    HeadingTracker.resetStats()
                    result = ReadResult(override, override, SourceState.ACTIVE)
                } else {
                    // A denied permission recorded by CarPropertyInterface takes priority in the
                    // error; otherwise INIT_FAILED.
                    result = ReadResult(override, "", SourceState.FAILED, if (CarPropertyInterface.permissionDenied) SourceError.PERMISSION_MISSING else SourceError.INIT_FAILED)
                }
            } catch (e: Throwable) {
                Logger.error(e, StringDecoder.decode(-8854454073541802947L))
                // An exception here clears every mode flag this path can depend on, not only
                // available.
                CarInterfaceDetector.available = false
                CarInterfaceDetector.forcedVhal = false
                CarInterfaceDetector.okavangoMode = false
                CarInterfaceDetector.fx11Bridge = false
                result = ReadResult(override, "", SourceState.FAILED, SourceError.INIT_FAILED)
            }
        }
        // Without an active source, clear all live values published by the hub
        if (result.status != SourceState.ACTIVE) {
            // Numeric fields reset to -1, floats to NaN or 0, and the orientation and odometer
            // fields to null, so readers cannot mistake values from a failed source for live data.
            CarSensorHub.lastStatus = CarSourceKind.NONE
            CarSensorHub.modeCode = -1
            CarSensorHub.modeValue = -1
            CarSensorHub.currentState = StringDecoder.decode(-8854932661747596227L)
            CarSensorHub.currentMode = StringDecoder.decode(-8854932666042563523L)
            CarSensorHub.lastState = StringDecoder.decode(-8854932670337530819L)
            CarSensorHub.lastUpdateMillis = 0L
            CarSensorHub.statusCode = -1
            CarSensorHub.accuracy = Float.NaN
            CarSensorHub.errorCode = -1
            CarSensorHub.gearCount = -1
            CarSensorHub.lastErrorCount = -1
            CarSensorHub.sampleCount = -1
            CarSensorHub.sampleIndex = -1
            CarSensorHub.latency = Float.NaN
            CarSensorHub.source = StringDecoder.decode(-8854932674632498115L)
            CarSensorHub.sensorState = 0
            CarSensorHub.initState = 0
            CarSensorHub.displaySpeed = StringDecoder.decode(-8854932678927465411L)
            CarSensorHub.speed = 0.0f
            CarSensorHub.unitLabel = StringDecoder.decode(-8854932683222432707L)
            CarSensorHub.gear = 0
            CarSensorHub.pitch = null
            CarSensorHub.roll = null
            CarSensorHub.odometer = null
            CarSensorHub.yaw = null
            CarSensorHub.temperature = 0.0f
        }
        // Persisted on every path, whatever the status, so the last outcome is always readable
        // from preferences.
        val ctx = service.applicationContext
        val now = System.currentTimeMillis()
        DeviceHelper.putPrefString(ctx, "car_source_desired", result.desiredSource)
        DeviceHelper.putPrefString(ctx, "car_source_active", result.activeSource)
        // Status and error are stored as their code strings, and the timestamp as a decimal string
        // of wall-clock milliseconds.
        DeviceHelper.putPrefString(ctx, "car_source_status", result.status.code)
        DeviceHelper.putPrefString(ctx, "car_source_error", result.error.code)
        DeviceHelper.putPrefString(ctx, "car_source_last_checked_ms", now.toString())
        // Only FAILED, not DISABLED, can turn tracking off, and only while the stored flag is
        // true; the flag is cleared first, so this happens at most once per time it is set.
        if (result.status == SourceState.FAILED) {
            val failedCtx: Context = service.applicationContext
            if (DeviceHelper.getPrefBoolean(failedCtx, getContextString(-8854895188157938627L, failedCtx, -8854895304122055619L), false)) {
                val resetCtx: Context = service.applicationContext
                DeviceHelper.putPrefBoolean(resetCtx, getContextString(-8854895351366695875L, resetCtx, -8854895467330812867L), false)
                AppController.setTracking(false)
                Logger.info(StringDecoder.decode(-8854895514575453123L), result.desiredSource, result.error.code)
            }
        }
        val ctx2 = service.applicationContext
        // The pending-validation flag is read and cleared before the toast is built, so each time
        // it is set yields exactly one toast.
        val pendingToast = DeviceHelper.getPrefBoolean(ctx2, "car_source_pending_validation", false)
        if (pendingToast) {
            DeviceHelper.putPrefBoolean(ctx2, "car_source_pending_validation", false)
        }
        if (pendingToast) {
            val ctx3 = service.applicationContext
            // The message uses the profile label of the desired source, not the active one,
            // because the active source is empty on failure.
            val profile = CarSourceRegistry.profileFor(result.desiredSource)
            val message: String
            // Both when expressions cover every SourceState and SourceError value, which is what
            // lets message be a val assigned in each branch without a default.
            when (result.status) {
                SourceState.ACTIVE -> {
                    message = "Источник " + profile.label + " : данные от машины доступны."
                }
                SourceState.FAILED -> {
                    val reason: String = when (result.error) {
                        SourceError.NONE -> "нет ошибки"
                        SourceError.CLASS_MISSING -> "API не найден"
                        SourceError.PERMISSION_MISSING -> "нет разрешения"
                        SourceError.SERVICE_MISSING -> "сервис не найден"
                        SourceError.INIT_FAILED -> "ошибка инициализации"
                    }
                    message = "Источник " + profile.label + " : данные от машины недоступны.\n" + reason
                }
                SourceState.DISABLED -> {
                    message = (("Источник " + profile.label) + " : данные от машины недоступны.") + "\nисточник отключён"
                }
            }
            // Posts through the main looper, so the toast is created on the main thread whatever
            // thread the coroutine is running on.
            Handler(Looper.getMainLooper()).post(ToastPoster(1, ctx3, message))
        }
        // Runs last and unconditionally, after the result is saved and any toast is queued.
        service.sensorTracker.registerSensors()
    }
}
