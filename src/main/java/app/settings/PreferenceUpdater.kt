/*
 * Clears the preference's busy state and stores on the fragment a DeviceSettings built from the
 * preference's firmware name (a decoded default when null), its action text and next firmware,
 * plus false and the fragment's autoUpdate.
 */
package app.settings

import app.strings.StringDecoder
import org.velneno.hwgps.fragments.button.CustomButtonPreference

// Helper class to update preference state
class PreferenceUpdater(
    private val preference: CustomButtonPreference,
    private val model: FirmwareSettingsFragment
) {
    fun update() {
        preference.setBusy(false)
        val firmwareName = preference.firmwareName ?: StringDecoder.decode(-8855049085426088899L)
        val firmwareAction = preference.firmwareAction().toString()
        val nextFirmware = preference.nextFirmware
        model.selectedFirmware = DeviceSettings(firmwareName, firmwareAction, nextFirmware, false, model.autoUpdate)
    }
}
