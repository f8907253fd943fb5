/*
 * Handles a change on a CustomButtonPreference on the firmware settings page, and kind picks the
 * action. Kind 0 sends one UBX command to the device and disables the button. Any other kind does
 * one of two things: if the host's autoUpdate flag is clear, it marks the button busy and runs an
 * update check. If the flag is set, it clears the flag and runs the OTA upload in the host's
 * lifecycle scope.
 */
package app.settings

import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import app.device.model.CommandType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.velneno.hwgps.fragments.button.CustomButtonPreference

class ButtonPreferenceListener(
    private val host: FirmwareSettingsFragment,
    private val preference: CustomButtonPreference,
    private val kind: Int,
) : Preference.OnPreferenceChangeListener {
    /**
     * Returns true in every branch, so the preference always accepts the new value.
     */
    override fun onPreferenceChange(changedPreference: Preference, newValue: Any?): Boolean =
        when (kind) {
            0 -> {
                host.sendUbxCommand(CommandType.TAKE_DEMO_PERIOD)
                preference.setEnabled(false)
                true
            }
            else -> {
                if (!host.autoUpdate) {
                    preference.busy = true
                    preference.updateState()
                    // This scope is not tied to the fragment, so the check is not cancelled when
                    // the page goes away, unlike the upload below.
                    CoroutineScope(Dispatchers.IO).launch { updateCheck(host, preference) }
                } else {
                    // The flag is cleared before launching, so the next change takes the
                    // update-check path unless something sets the flag again.
                    host.autoUpdate = false
                    host.lifecycleScope.launch(Dispatchers.IO) { OtaUploader(host, preference)(this) }
                }
                true
            }
        }
}
