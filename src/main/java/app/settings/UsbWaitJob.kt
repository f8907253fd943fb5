/*
 * Starts the main service and then waits a fixed 30 seconds, showing the USB-bridge connecting
 * state in the meantime. The page then shows a failure offering to find the module if the checked
 * flag is still false or no device serial is known.
 */
package app.settings

import app.setup.DeviceHelper
import app.strings.StringDecoder
import app.ui.activation.ActionType
import app.ui.activation.ActivationState
import app.ui.activation.ConnectingModule
import app.ui.activation.FailedState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class UsbWaitJob(
    private val owner: SettingsFragment,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val appContext = owner.requireContext().applicationContext
        owner.setState(ConnectingModule(ActivationState.UsbBridgeWait, null))
        // Reset before the wait, so only a value set during these 30 seconds counts as checked.
        owner.checked = false
        try {
            DeviceHelper.startMainService(appContext)
            // Suspends without blocking. If the scope is cancelled, it throws
            // CancellationException, which skips the check and goes straight to finally.
            delay(30_000L)
            if (!owner.checked || !owner.hasDeviceSerial()) {
                owner.setState(
                    FailedState(
                        StringDecoder.decode(-8854965904794467267L),
                        ActionType.FIND_MODULE,
                    ),
                )
            }
        } finally {
            // Cleared on every exit: a normal end, a failure or a cancellation.
            owner.dialogHost = null
        }
    }
}
