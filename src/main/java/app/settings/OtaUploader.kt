package app.settings

import kotlinx.coroutines.CoroutineScope
import org.velneno.hwgps.fragments.button.CustomButtonPreference

/** The update button's second press: starts the firmware upload (ProbeCoroutine 0) on the UI thread. */
class OtaUploader(
    private val host: FirmwareSettingsFragment,
    private val preference: CustomButtonPreference,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        host.activity?.runOnUiThread(ProbeCoroutine(0, preference, host))
    }
}
