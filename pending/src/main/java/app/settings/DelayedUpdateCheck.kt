package app.settings

import app.device.model.SourceAction
import coroutines.Delay

suspend fun delayedUpdateCheck(fragment: SettingsFragment) {
    Delay.delay(4_000L)
    // The fragment may have been detached during the four-second wait.
    if (fragment.isAdded) {
        fragment.dialog.dispatch(SourceAction)
    }
}
