package app.settings

import app.device.model.SourceAction
import kotlinx.coroutines.delay

suspend fun delayedUpdateCheck(fragment: SettingsFragment) {
    delay(4_000L)
    // The fragment may have been detached during the four-second wait.
    if (fragment.isAdded) {
        fragment.gnssViewModel().emitSignal(SourceAction)
    }
}
