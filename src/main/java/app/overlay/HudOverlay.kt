/*
 * Keeps at most one HUD window, with rootLayout marking whether it exists: show returns early
 * while it is set and hide while it is not, so repeated calls do nothing. show connects several
 * sources to the same text and icon helpers: two coroutine loops on the main thread, a broadcast
 * receiver, configuration callbacks, the firmware-update listener and a binding to MainService.
 * hide unregisters each of these before removing the view. Every update method looks up rootLayout
 * on each call, so an update that arrives after hide finds no view and changes nothing.
 */
package app.overlay

import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.buffer.CarSensorHub
import app.device.model.ConnectionState
import app.setup.InternetState
import app.strings.StringDecoder
import app.tracking.FirmwareUpdater
import app.tracking.ServiceState
import app.tracking.UpdateAvailable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.velneno.hwgps.R
import org.velneno.hwgps.service.MainService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The HUD: a small window over other apps with clock, date, outside temperature, speed, internet
 * and receiver-link icons and the service indicator. It is dragged by DragTouchListener, fits its
 * window to its content (TaskRunner 0) and follows MainService while that runs
 * (AppServiceConnection kind 0).
 */
object HudOverlay {
    var scope: CoroutineScope? = null
    var windowManager: WindowManager? = null
    var layoutParams: WindowManager.LayoutParams? = null
    var rootLayout: View? = null
    /** The service state last collected (ServiceStateCollector). */
    var serviceState: ServiceState? = null

    private var appContext: Context? = null
    private var receiver: BootReceiver? = null
    private var connection: AppServiceConnection? = null
    private val updateListener = ServiceEventListener()
    /**
     * Registered in show and unregistered in hide. A configuration change reruns
     * ContextInitCoroutine in the HUD scope with the application context, and does nothing once
     * the HUD is hidden and scope is null.
     */
    private val configCallbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            val ctx = appContext ?: return
            scope?.launch { ContextInitCoroutine(ctx)(this) }
        }

        override fun onLowMemory() {}
    }

    fun show(ctx: Context) {
        if (rootLayout != null) return
        val app = ctx.applicationContext
        // Without the draw-over-apps permission no window can be added.
        if (!Settings.canDrawOverlays(app)) return
        val wm = app.getSystemService(WindowManager::class.java) ?: return
        val root = LayoutInflater.from(app).inflate(R.layout.overlay_hud, null)
        // The position DragTouchListener saved on release.
        val prefs = app.getSharedPreferences(StringDecoder.decode(-8854530579794246595L), Context.MODE_PRIVATE)
        // A position that was never saved defaults to 0, 0, the top left corner. The window takes
        // no focus, so key input stays with the app underneath.
        val lp = FloatingOverlay.windowParams(
            prefs.getInt(StringDecoder.decode(-8854530614153984963L), 0),
            prefs.getInt(StringDecoder.decode(-8854530622743919555L), 0)
        )
        root.setOnTouchListener(DragTouchListener(app))
        wm.addView(root, lp)
        appContext = app
        windowManager = wm
        layoutParams = lp
        rootLayout = root

        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope = s
        s.launch {
            // Date, clock and temperature on every minute boundary.
            while (isActive) {
                ReinitCoroutine(this)
                // Waits until the next whole minute of the epoch clock. At 42 500 ms past a minute
                // it waits 17 500 ms, so every pass after the first wakes near a minute boundary.
                delay(60_000L - System.currentTimeMillis() % 60_000L)
            }
        }
        s.launch {
            while (isActive) {
                // The first run comes 10 s after show, not at once.
                delay(10_000L)
                ScheduleCoroutine(this)
                CacheCoroutine(this)
            }
        }
        receiver = BootReceiver(1).also {
            registerOverlayReceiver(app, it, StringDecoder.decrypt(-8854526714323680195L))
        }
        app.registerComponentCallbacks(configCallbacks)
        FirmwareUpdater.addListener(updateListener)
        // Connects when MainService runs; the HUD does not start it.
        connection = AppServiceConnection(app, 0).also {
            // With flags 0 there is no BIND_AUTO_CREATE, so the connection forms only while the
            // service is already running.
            app.bindService(Intent(app, MainService::class.java), it, 0)
        }
        // Until the collectors report, the starting icons come from the current values. With no
        // service instance the status is DISCONNECTED and the indicator takes the overlay_none
        // colour.
        serviceState = MainService.instance?.currentState()
        updateSignalIcon(InternetState.current)
        updateStatusIcon(MainService.instance?.serviceStates?.value ?: ConnectionState.DISCONNECTED)
        updateIndicator()
    }

    fun hide(ctx: Context) {
        val root = rootLayout ?: return
        val app = appContext ?: ctx.applicationContext
        // Cancelling the scope stops both loops first. unregisterReceiver and unbindService throw
        // IllegalArgumentException for a receiver or connection Android no longer holds, and
        // runCatching swallows it.
        scope?.cancel()
        scope = null
        receiver?.let { runCatching { app.unregisterReceiver(it) } }
        receiver = null
        connection?.let { runCatching { app.unbindService(it) } }
        connection = null
        app.unregisterComponentCallbacks(configCallbacks)
        FirmwareUpdater.removeListener(updateListener)
        runCatching { windowManager?.removeView(root) }
        rootLayout = null
        layoutParams = null
        windowManager = null
        appContext = null
    }

    fun updateDate() {
        text(R.id.hud_date, SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(Date()))
    }

    fun updateClock() {
        text(R.id.hud_clock, SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()))
    }

    /** The car's outside temperature, "—" while the head unit has not reported one. */
    fun updateTemperature() {
        // Locale.US fixes the number format whatever the device locale. %.0f rounds, so 21.6 shows
        // as 22°.
        text(R.id.hud_temperature, CarSensorHub.externalTemp?.let { "%.0f°".format(Locale.US, it) } ?: "—")
    }

    fun updateSpeed(speedMps: Float) {
        // Metres per second to km/h, cut toward zero: 13.9 m/s is 50.04 km/h and shows as 50.
        text(R.id.hud_speed, (speedMps * 3.6f).toInt().toString())
    }

    fun updateSignalIcon(state: InternetState) {
        // Reuses the floating button's drawables: working routes show overlay_fix_on, limited ones
        // overlay_fix_dr, no route overlay_fix_off, and any state not listed overlay_fix_none.
        icon(
            R.id.hud_signal, when (state) {
                InternetState.CONNECTED, InternetState.PRIMARY_OK, InternetState.FALLBACK_OK -> R.drawable.overlay_fix_on
                InternetState.LIMITED, InternetState.CONNECTED_LIMITED -> R.drawable.overlay_fix_dr
                InternetState.NONE, InternetState.UNREACHABLE -> R.drawable.overlay_fix_off
                else -> R.drawable.overlay_fix_none
            }
        )
    }

    fun updateStatusIcon(state: ConnectionState) {
        // This when has no else and is used as a value, so a new ConnectionState value must be
        // added here before the code compiles.
        icon(
            R.id.hud_status, when (state) {
                ConnectionState.LIVE -> R.drawable.overlay_fix_on
                ConnectionState.CONNECTING, ConnectionState.CONFIGURING, ConnectionState.STALE -> R.drawable.overlay_fix_dr
                ConnectionState.DISCONNECTED -> R.drawable.overlay_fix_off
            }
        )
    }

    /** The service state as a coloured dot, with "↑" while an app or firmware update is available. */
    fun updateIndicator() {
        val view = rootLayout?.findViewById<TextView>(R.id.hud_indicator) ?: return
        val colour = when (serviceState) {
            ServiceState.RUNNING -> R.color.overlay_on
            ServiceState.STARTING -> R.color.overlay_dr
            else -> R.color.overlay_none
        }
        // Either check being UpdateAvailable adds the arrow. handleServiceUpdate calls this method
        // again when a new update snapshot arrives.
        val updates = FirmwareUpdater.getState()
        val update = updates.appCheck is UpdateAvailable || updates.firmwareCheck is UpdateAvailable
        view.setTextColor(ContextCompat.getColor(view.context, colour))
        view.text = if (update) "● ↑" else "●"
        fit()
    }

    private fun text(id: Int, value: String) {
        rootLayout?.findViewById<TextView>(id)?.text = value
        fit()
    }

    private fun icon(id: Int, res: Int) {
        rootLayout?.findViewById<ImageView>(id)?.setImageResource(res)
    }

    /** The window follows its content's size once the new text is laid out. */
    private fun fit() {
        // Each text or indicator change posts its own run, so a burst of updates queues several
        // resizes.
        rootLayout?.post(TaskRunner(0))
    }
}

/** Registers an overlay's BootReceiver for [action], not exported from API 33 on. */
internal fun registerOverlayReceiver(ctx: Context, receiver: BootReceiver, action: String) {
    // Context.RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the overload
    // without flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ctx.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
    } else {
        ctx.registerReceiver(receiver, IntentFilter(action))
    }
}
