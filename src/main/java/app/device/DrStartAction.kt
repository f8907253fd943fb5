/*
 * A no-argument action whose kind chooses the behaviour. Kind 0 starts the tracker's DR run from
 * the cached diagnostics position. Any other kind opens a consent-gated manual speed log on the
 * tracker. Both paths give feedback through toasts or log calls.
 */
package app.device

import android.widget.Toast
import app.log.Logger
import app.strings.StringDecoder
import app.tracking.LocationTracker
import androidx.fragment.app.FragmentActivity

/** Starts the DR test (kind 0) or the manual speed log (any other kind). */
internal class DrStartAction(
    private val activity: FragmentActivity,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val ctx = activity
                // Without the saved flag, a toast is shown and nothing starts.
                if (!LocationTracker.isSavedFlagSet()) {
                    Toast.makeText(ctx, "DR не включён в настройках", 0)
                        .show()
                } else {
                    val state = DiagnosticsControl.getCachedState()
                    // Starts only from a cached state whose mock flag is set, using its latitude,
                    // longitude and bearing. Otherwise a toast is shown. A successful start also
                    // bumps the diagnostics sequence.
                    if (state != null && state.mock) {
                        LocationTracker.instance.start(
                            ctx, state.latitude, state.longitude, state.bearing, false
                        )
                        DiagnosticsManager.bumpSequence()
                    } else {
                        Toast.makeText(ctx, "Нет GPS данных для старта DR TEST", 0)
                            .show()
                    }
                }
            }

            else -> {
                val ctx = activity
                val tracker = LocationTracker.instance
                // The prefix depends on calibrated2, and it names both the log file and logPrefix.
                val prefix = if (LocationTracker.calibrated2) "Manual_SPD_DR" else "Manual_SPD_PREARM"
                // Holds the same tracker monitor as DiagnosticsManager.reset. It starts only with
                // consent and when logging is not already on, so a second call while logging does
                // nothing.
                synchronized(tracker) {
                    if (DiagnosticsManager.isConsented(DiagnosticsManager.serialNumber) && !LocationTracker.logEnabled) {
                        // The tracker state is set before openLogFile: the serial as the file
                        // suffix, part index 0, the current time and the application context.
                        LocationTracker.fileSuffix = DiagnosticsManager.serialNumber
                        LocationTracker.logEnabled = true
                        LocationTracker.lastAccelTime = System.currentTimeMillis()
                        LocationTracker.partIndex = 0
                        LocationTracker.serviceContext = ctx.applicationContext
                        LocationTracker.logPrefix = prefix
                        tracker.openLogFile(ctx, prefix)
                        Logger.e(StringDecoder.decode(-8854817303220992963L))
                        LocationTracker.writeLog(StringDecoder.decode(-8854817535149226947L), StringDecoder.decode(-8854817569508965315L))
                        LocationTracker.logListener2?.invoke(StringDecoder.decode(-8854817603868703683L))
                    }
                }
            }
        }
    }
}
