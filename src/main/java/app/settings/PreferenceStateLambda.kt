/*
 * Coroutine block that clears the firmware preference's busy flag and refreshes it. It then stores
 * a DeviceSettings snapshot of the preference, with the fragment's auto-update value, as the
 * selected firmware.
 */
package app.settings

import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope
import org.velneno.hwgps.fragments.button.CustomButtonPreference

internal class PreferenceStateLambda(
    private val owner: FirmwareSettingsFragment,
    private val preference: CustomButtonPreference
) {
    suspend operator fun CoroutineScope.invoke() {
        preference.busy = false
        preference.refresh()
        // A missing label falls back to a decoded default name.
        val name = preference.label ?: StringDecoder.decode(-8855049085426088899L)
        val localVersion = "${preference.currentValue()}"
        val remoteVersion = preference.active
        val autoUpdate = owner.autoUpdate
        owner.selectedFirmware = DeviceSettings(
            name,
            localVersion,
            remoteVersion,
            false,
            autoUpdate
        )
    }
}
