/*
 * Saves a settings switch change. Keys listed in DiagnosticsManager.flagKeys are stored through
 * DiagnosticsManager. Turning such a key on without consent for the serial number undoes the
 * change and, if an activity is available, starts DiagnosticsControl.runWhenAvailable with a
 * permission callback. Other keys are saved as boolean preferences. The callback receives the
 * value only when it is stored here.
 */
package app.settings

import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import app.device.DiagnosticsControl
import app.device.DiagnosticsManager
import app.setup.DeviceHelper

class SwitchToggleListener(
    private val key: String,
    private val switchView: SwitchCompat,
    private val fragment: SettingsFragment,
    private val callback: ((Boolean) -> Unit)?
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (key in DiagnosticsManager.flagKeys) {
            if (isChecked && !DiagnosticsManager.isConsented(DiagnosticsManager.serialNumber)) {
                // The listener is detached while the switch is unchecked so the revert does not
                // call onCheckedChanged again. It is then restored from the view's tag, which must
                // hold the listener or none is reattached.
                switchView.setOnCheckedChangeListener(null)
                switchView.isChecked = false
                switchView.setOnCheckedChangeListener(switchView.tag as? CompoundButton.OnCheckedChangeListener)
                val activity = fragment.activityBase()
                if (activity != null) {
                    DiagnosticsControl.runWhenAvailable(
                        activity,
                        PermissionCallback(key, callback, fragment)
                    )
                }
            } else {
                DiagnosticsManager.setFlag(key, isChecked)
                callback?.invoke(isChecked)
            }
        } else {
            DeviceHelper.putPrefBoolean(fragment.requireContext(), key, isChecked)
            callback?.invoke(isChecked)
        }
    }
}
