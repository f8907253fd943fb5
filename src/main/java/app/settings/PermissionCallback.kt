package app.settings

import app.device.DiagnosticsManager

/**
 * Runs once diagnostics were consented: the flag [key] is set, its switch turned on and the row's
 * callback told.
 */
class PermissionCallback(
    private val key: String,
    private val callback: ((Boolean) -> Unit)?,
    private val fragment: SettingsFragment,
) : () -> Unit {
    override fun invoke() {
        DiagnosticsManager.setFlag(key, true)
        if (fragment.isAdded) fragment.setSwitchChecked(key, true)
        callback?.invoke(true)
    }
}
