/*
 * Holds the latest mocked Bluetooth or USB fix for the connected module and gates the start of
 * diagnostics behind device mode, module presence and consent. Fixes enter through updateCache(),
 * device and Bluetooth events reach onStateChanged() and reset or reassign the cache owner, and
 * getCachedState() returns a fix only when the current serial matches that owner. Because update()
 * ignores writes until an owner is set, a DeviceConfigChanged event must come before any fix is
 * cached.
 */
package app.device

import android.os.SystemClock
import android.view.WindowManager
import android.widget.Toast
import app.connection.ConnectionType
import app.device.model.BaseFix
import app.device.model.BtStateChanged
import app.device.model.CacheCleared
import app.device.model.CacheEvent
import app.device.model.ConnectionState2
import app.device.model.DeviceConfigChanged
import app.device.model.NullCommand
import app.device.model.TrackedLocation
import app.hints.DialogFactory
import app.setup.DeviceHelper
import app.tracking.LocationTracker
import androidx.fragment.app.FragmentActivity

object DiagnosticsControl {

    @JvmField
    val cache = StateCache()

    // Cached fix of the current module, only while it is younger than 3 seconds.
    @JvmStatic
    fun getCachedState(): TrackedLocation? {
        val serial = DiagnosticsManager.serialNumber
        val now = SystemClock.elapsedRealtime()
        val cached = synchronized(cache) {
            // Negative ages are rejected as well as old ones: with time 10000, now 12500 gives age
            // 2500 and returns the fix, while now 13000 gives 3000 and returns null.
            val age = now - cache.time
            val value = cache.value
            if (value == null || serial == null || serial != cache.owner || age !in 0 until 3000) null else value
        }
        return cached as TrackedLocation?
    }

    @JvmStatic
    fun updateCache(input: BaseFix, state: BaseFix?, owner: String?) {
        // A NullCommand drops the fix but keeps the owner, so later fixes for the same module are
        // still cached.
        if (input is NullCommand) {
            synchronized(cache) {
                cache.value = null
                cache.time = 0L
            }
            return
        }
        if (input !is TrackedLocation || (input.kind != ConnectionType.BLUETOOTH && input.kind != ConnectionType.USB)) return
        val prev = state as? TrackedLocation
        // The stored value is a copy of the previous state, not of input; a previous state that is
        // not a mock Bluetooth or USB fix stores null with a fresh time.
        val snapshot =
            if (prev == null || !prev.mock || (prev.kind != ConnectionType.BLUETOOTH && prev.kind != ConnectionType.USB)) null
            else prev.copyWith()
        cache.update(
            SystemClock.elapsedRealtime(),
            snapshot,
            owner
        )
    }

    @JvmStatic
    fun onStateChanged(state: CacheEvent) {
        when (state) {
            is DeviceConfigChanged -> {
                val serial = state.config.serialNumber
                synchronized(cache) {
                    // A new serial drops the old fix, and the owner is set even when the serial is
                    // null.
                    if (cache.owner != serial) {
                        cache.value = null
                        cache.time = 0L
                    }
                    cache.owner = serial
                }
            }

            is BtStateChanged -> when (state.btState) {
                // clear() also wipes the owner, so fixes are ignored until the next
                // DeviceConfigChanged sets it again.
                ConnectionState2.DISCONNECTED, ConnectionState2.CONNECTED -> cache.clear()
                else -> {}
            }

            is CacheCleared -> cache.clear()
            else -> {}
        }
    }

    @JvmStatic
    fun toggleTest(activity: FragmentActivity) {
        val tracker = LocationTracker.instance
        // A running test is stopped and saved; otherwise starting goes through the same checks as
        // any other diagnostics action.
        if (tracker.isRunning) {
            tracker.finishAndSave()
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            Toast.makeText(activity, "DR TEST остановлен", Toast.LENGTH_SHORT).show()
            DiagnosticsManager.bumpSequence()
            return
        }
        runWhenAvailable(activity, DrStartAction(activity, 0))
    }

    /** The name DiagnosticsActionTask uses for [runWhenAvailable]. */
    @JvmStatic
    fun start(activity: FragmentActivity, action: () -> Unit) = runWhenAvailable(activity, action)

    @JvmStatic
    fun runWhenAvailable(activity: FragmentActivity, action: () -> Unit) {
        DiagnosticsManager.initialize(activity)
        val mode = DeviceHelper.getPrefString(activity, "device_mode", "WIFI")
        // Any other mode, including the WIFI default, returns without a message.
        if (mode != "BLUETOOTH" && mode != "USB") return
        val serial = DiagnosticsManager.serialNumber
        if (serial == null) {
            Toast.makeText(activity, "Подключите модуль для диагностики", Toast.LENGTH_SHORT).show()
            return
        }
        // A missing consent store counts as not allowed, because the result is compared with true.
        if (DiagnosticsManager.consentStore?.isAllowed(serial) != true) {
            Toast.makeText(activity, "Диагностика недоступна для этого модуля", Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (DiagnosticsManager.isConsented(serial)) {
            action()
            return
        }
        val builder = DialogFactory.createTitleView(activity, "Диагностика")
        builder.setMessage(
            "Вы согласны с тем, что диагностические логи будут отправляться разработчику? Логи будут удалены с сервера через 30 дней"
        )
        // Declining only closes the dialog; consent is recorded, and the action run, only from the
        // positive button.
        builder.setNegativeButton("Отказаться", null)
        builder.setPositiveButton("Согласен") { _, _ ->
            DiagnosticsManager.recordConsent(serial)
            action()
        }
        DialogFactory.createBuilder(builder)
    }
}
