package app.settings

import androidx.preference.Preference

/** A switch that enables [dependent] while it is on; the new value is always accepted. */
class DependentToggle(private val dependent: Preference?, private val kind: Int) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        dependent?.isEnabled = newValue == true
        return true
    }
}
