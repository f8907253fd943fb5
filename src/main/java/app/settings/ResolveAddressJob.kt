/*
 * Decides which registration outcome to show for the host's device serial, running network calls
 * on the IO dispatcher and every UI step as a task on the main dispatcher. A blank serial, or a
 * stored preference value that matches none of three substrings, ends in a single notice task.
 * Otherwise a registration check runs, and if the device is not registered, a registration attempt
 * follows. Any Exception is logged and reported through ShowErrorToast.
 */
package app.settings

import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.Logger
import app.setup.getPrefString
import registration.NotRegistered
import app.network.RegisterDeviceCoroutine
import registration.Registered
import app.network.RegistrationCheck
import registration.RegistrationFailed
import app.strings.StringDecoder as NonRestartableChannel

class ResolveAddressJob(private val host: SettingsFragment, private val withSuffix: Boolean, private val container: LinearLayout) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val serial = host.deviceInfo?.serialNumber
            if (serial.isNullOrBlank()) {
                withContext(Dispatchers.Main, NoSerialTask(host, null, withSuffix))
                return
            }
            val ctx = host.requireContext()
            val prefValue = ctx.getPrefString(
                NonRestartableChannel.decode(-8854972373015215043),
                NonRestartableChannel.decode(-8854972428849789891)
            )
            // Matching is done on the lowercased value, but the original value is what gets sent.
            if (!prefValue.isNullOrBlank()) {
                val lower = prefValue.lowercase()
                if (lower.contains(NonRestartableChannel.decode(-8854680100490722243)) ||
                    lower.contains(NonRestartableChannel.decode(-8854680139145427907)) ||
                    lower.contains(NonRestartableChannel.decode(-8854680199274970051))
                ) {
                    // The suffixed serial is used only for the check; the registration call gets
                    // the bare serial plus the flag.
                    val checkId = if (withSuffix) serial + NonRestartableChannel.decode(-8854972433144757187) else serial
                    val status = withContext(Dispatchers.IO, RegistrationCheck(checkId, prefValue, null))
                    when (status) {
                        is Registered -> withContext(Dispatchers.Main, RegisteredTask(host, null, withSuffix))
                        is NotRegistered -> {
                            // Three context switches run in sequence: the registering notice, the
                            // network call, then the result display.
                            withContext(Dispatchers.Main, RegisteringTask(host, null))
                            val registerResult = withContext(Dispatchers.IO, RegisterDeviceCoroutine(serial, prefValue, withSuffix, null))
                            withContext(Dispatchers.Main, RegistrationResultTask(registerResult, withSuffix, host, container, null))
                        }
                        is RegistrationFailed -> withContext(Dispatchers.Main, RegistrationFailedTask(host, withSuffix, status, null))
                    }
                    // Returning here skips the unsupported-value notice.
                    return
                }
            }
            withContext(Dispatchers.Main, UnsupportedValueTask(host, null, withSuffix))
        } catch (e: Exception) {
            Logger.error(e, NonRestartableChannel.decode(-8854972454619593667))
            withContext(Dispatchers.Main, ShowErrorToast(host, withSuffix, e))
        }
    }
}
