/*
 * Waits fifteen minutes, then, only if tracking is still running in debug mode, logs the elapsed
 * minutes, copies that to any attached debug log and finishes and saves tracking.
 */
package app.tracking

import app.debuglog.Utils
import app.log.Logger
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.minutes

class DelayedReport {

    suspend operator fun invoke() {
        delay(15.minutes)

        // Either flag being off after the wait ends the call with nothing logged or saved.
        if (!LocationTracker.isRunning2 || !LocationTracker.isDebug) {
            return
        }

        Logger.e(W2.a_2.a(-8854886843036482499L), 15L)

        // Also record the event in the debug log when one is attached
        val debugLog = LocationTracker.debugLog
        if (debugLog != null) {
            val message = String.format(W2.a_2.a(-8854887139389225923L), 15L)
            Utils.writeEntry(-8854887324072819651L, message, debugLog, message)
        }

        LocationTracker.finishAndSave()
    }

}
