package app.settings

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import app.debuglog.Utils
import app.setup.DeviceHelper
import app.strings.StringDecoder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The car-panel profile picker's result (SetupButtonListener 0): the picked entry name is stored
 * as the module's panel profile and shown in the status.
 */
class PreferenceChangeListener private constructor(
    private val current: String?,
    private val owner: SettingsFragment?,
    private val settings: SettingsFragment2?,
    private val kind: Int,
) : (String) -> Unit, Preference.OnPreferenceChangeListener {

    constructor(current: String, owner: SettingsFragment) : this(current, owner, null, -1)

    /**
     * SettingsFragment2's rows (pages): 0 a switch stored as a flag, 1 the address field its switch
     * enables (an http(s) URL or empty), 2 a number field (empty or >= 0), 3 the night-mode list
     * (kept in device-protected storage, where MainActivity reads it at start, and applied at once),
     * 4 a list stored as it is.
     */
    constructor(settings: SettingsFragment2, kind: Int) : this(null, null, settings, kind)

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val ctx = settings!!.requireContext()
        return when (kind) {
            0 -> {
                DeviceHelper.putPrefBoolean(ctx, preference.key, newValue as Boolean)
                true
            }
            1 -> {
                val url = (newValue as String).trim()
                url.isEmpty() || (url.toHttpUrlOrNull()?.host?.isNotEmpty() == true)
            }
            2 -> {
                val text = newValue as String
                text.isEmpty() || (text.toIntOrNull() ?: -1) >= 0
            }
            3 -> {
                val mode = newValue as String
                val store = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ctx.createDeviceProtectedStorageContext()
                        .getSharedPreferences(StringDecoder.decode(-8854518347727387587L), Context.MODE_PRIVATE)
                } else {
                    PreferenceManager.getDefaultSharedPreferences(ctx)
                }
                // The key SettingsFragment2 reads back and the key MainActivity applies at start.
                store.edit()
                    .putString(Utils.getContextString(-8855040641520384963L, ctx, -8855040727419730883L), mode)
                    .putString(StringDecoder.decode(-8854924265086532547L), mode)
                    .apply()
                AppCompatDelegate.setDefaultNightMode(
                    when (mode) {
                        StringDecoder.decode(-8854924359575813059L) -> AppCompatDelegate.MODE_NIGHT_YES
                        StringDecoder.decode(-8854924381050649539L) -> AppCompatDelegate.MODE_NIGHT_NO
                        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    }
                )
                true
            }
            else -> {
                DeviceHelper.putPrefString(ctx, preference.key, newValue as String)
                true
            }
        }
    }

    override fun invoke(value: String) {
        val owner = owner!!
        if (value == current) return
        DeviceHelper.putPrefString(owner.requireContext(), KEY_PANEL_PROFILE, value)
        owner.showStatus("Профиль панели: $value", owner.checked)
    }

    companion object {
        const val KEY_PANEL_PROFILE = "panel_profile"
    }
}
