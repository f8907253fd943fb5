package app.settings

import app.setup.DeviceHelper

/**
 * The car-panel profile picker's result (SetupButtonListener 0): the picked entry name is stored
 * as the module's panel profile and shown in the status.
 */
class PreferenceChangeListener(private val current: String, private val owner: SettingsFragment) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value == current) return
        DeviceHelper.putPrefString(owner.requireContext(), KEY_PANEL_PROFILE, value)
        owner.showStatus("Профиль панели: $value", owner.checked)
    }

    companion object {
        const val KEY_PANEL_PROFILE = "panel_profile"
    }
}
