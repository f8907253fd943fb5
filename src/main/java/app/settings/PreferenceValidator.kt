/*
 * Validates preference edits by mode: mode 0 accepts any Boolean, and any other mode accepts only
 * a MAC-style address string.
 */
package app.settings

import android.view.WindowInsets
import androidx.preference.Preference

class PreferenceValidator
    ( owner: Any?, private val mode: Int
        ) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        when (mode) {
            0 -> {
                val value = newValue as Boolean
                return true
            }
            else -> {
                // Non-strings are rejected, and letters must be uppercase, so "0A:1B:2C:3D:4E:5F"
                // passes while "0a:1b:2c:3d:4e:5f" fails.
                val value = newValue as? String ?: return false
                val regex = Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")
                return regex.matches(value)
            }
        }
    }

    companion object {
        @JvmStatic
        fun consumedInsets(): WindowInsets =
            WindowInsets.CONSUMED
    }
}
