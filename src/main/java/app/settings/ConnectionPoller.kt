package app.settings

import app.tracking.LocationTracker
import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Once a second while active: when location tracking runs and the view exists, writes a line
// with SettingsFragment.formatUptime() to the log
class ConnectionPoller(private val fragment: SettingsFragment) {
    suspend fun CoroutineScope.poll() {
        // isActive reads the receiver scope, so cancelling that scope ends the loop, and delay
        // also throws on cancellation.
        while (isActive) {
            if (LocationTracker.isRunning2) {
                // Skipped while the fragment has no container view.
                fragment.container?.let {
                    fragment.logLine(StringDecoder.decode(-8854964049368595395L), SettingsFragment.formatUptime())
                }
            }
            delay(1000)
        }
    }
}
