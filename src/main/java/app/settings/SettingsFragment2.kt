/*
 * Builds a settings screen from an XML preference resource and keeps several switches in step with
 * stored boolean flags. onCreatePreferences inflates the screen and removes one entry. It then
 * loads a list value from device-protected storage (API 24 and up) or the default preferences, and
 * seeds a device-protected string from the regular preferences when it is missing. Finally it
 * attaches change listeners and prunes top-level entries with blank titles. onResume re-reads
 * three flags each time the fragment returns to the foreground and sets the matching switches; the
 * third flag also decides whether an edit-text preference is enabled.
 */
package app.settings

import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.core.content.edit
import androidx.fragment.app.activityViewModels
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import app.gnss.GnssViewModel
import app.debuglog.Utils.getContextString
import app.setup.getPrefBoolean
import app.status.StatusUtils
import app.strings.StringDecoder
import org.velneno.hwgps.R

class SettingsFragment2 : PreferenceFragmentCompat() {

    /**
     * Scoped to the host activity, so other fragments of that activity get the same instance.
     */
    val viewModel: GnssViewModel by activityViewModels()

    /**
     * Runs on every resume, so switch states pick up flags changed elsewhere while the fragment
     * was paused; each flag read falls back to false when absent.
     */
    override fun onResume() {
        super.onResume()
        requireContext().let { ctx ->
            val checked = getPrefBoolean(
                ctx,
                getContextString(-8855041569233320899L, ctx, -8855041655132666819L),
                false,
            )
            // With ?., a key that has no matching SwitchPreference in the inflated screen is
            // skipped without error.
            findPreference<SwitchPreference>(StringDecoder.decode(-8855041723852143555L))?.isChecked =
                checked
        }

        requireContext().let { ctx ->
            val checked = getPrefBoolean(
                ctx,
                getContextString(-8855041792571620291L, ctx, -8855041878470966211L),
                false,
            )
            findPreference<SwitchPreference>(StringDecoder.decode(-8855041930010573763L))?.isChecked =
                checked
        }

        requireContext().let { ctx ->
            val checked = getPrefBoolean(
                ctx,
                getContextString(-8855041981550181315L, ctx, -8855042067449527235L),
                false,
            )
            val switchPref =
                findPreference<SwitchPreference>(StringDecoder.decode(-8855042136169003971L))
            val editPref =
                findPreference<EditTextPreference>(StringDecoder.decode(-8855042204888480707L))

            switchPref?.let { it.isChecked = checked }
            // The edit field is editable only while this flag is true, the same rule
            // onCreatePreferences applies at creation.
            editPref?.let { it.isEnabled = checked }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must run before any findPreference call, since lookups return null until the screen is
        // inflated.
        setPreferencesFromResource(R.xml.root_preferences, rootKey)

        // Drop this preference from its parent group
        findPreference<Preference>(StringDecoder.decode(-8855040443951889347L))?.let { p ->
            p.parent?.removePreference(p)
        }

        // Can be null, so every read from it below uses ?. and falls back to a default.
        val prefs = preferenceManager.sharedPreferences

        val switchPref = findPreference<SwitchPreference>(StringDecoder.decode(-8855040521261300675L))
        val listPref = findPreference<ListPreference>(StringDecoder.decode(-8855040589980777411L))

        val ctx = requireContext()
        val prefKey = getContextString(-8855040641520384963L, ctx, -8855040727419730883L)
        // listValue keeps this default unless storedPrefs returns a non-null string for prefKey.
        var listValue = StringDecoder.decode(-8855040778959338435L)

        // Read the stored value, from device protected storage where available
        val storedPrefs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Device-protected storage can be read before the user first unlocks the device,
            // unlike the default preferences used below API 24.
            ctx.createDeviceProtectedStorageContext()
                .getSharedPreferences(StringDecoder.decode(-8854518347727387587L), Context.MODE_PRIVATE)
        } else {
            PreferenceManager.getDefaultSharedPreferences(ctx)
        }
        val storedValue = storedPrefs.getString(prefKey, listValue)
        if (storedValue != null) {
            listValue = storedValue
        }
        listPref?.value = listValue

        val otherListPref = findPreference<ListPreference>(StringDecoder.decode(-8855040800434174915L))
        val editPref = findPreference<EditTextPreference>(StringDecoder.decode(-8855040882038553539L))
        val otherEditPref = findPreference<EditTextPreference>(StringDecoder.decode(-8855040937873128387L))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val deviceProtectedPrefs = requireContext().createDeviceProtectedStorageContext()
                .getSharedPreferences(StringDecoder.decode(-8855041023772474307L), Context.MODE_PRIVATE)

            // Seeding happens only when this read gives null or an empty string, so a stored empty
            // string is also overwritten.
            val existingValue = deviceProtectedPrefs.getString(
                StringDecoder.decode(-8855041075312081859L),
                StringDecoder.decode(-8855041126851689411L),
            )

            // Seed the value from the regular preferences when it is missing
            if (existingValue.isNullOrEmpty()) {
                deviceProtectedPrefs.edit {
                    // Copies the regular preference or its default; if prefs is null the value is
                    // null, and putString with null removes the key instead.
                    putString(
                        StringDecoder.decode(-8855041148326525891L),
                        prefs?.getString(
                            StringDecoder.decode(-8855041199866133443L),
                            StringDecoder.decode(-8855041251405740995L),
                        ),
                    )
                }
            }
        }

        findPreference<SwitchPreference>(StringDecoder.decode(-8855041272880577475L))?.onPreferenceChangeListener =
            PreferenceChangeHandler(this, 0)

        findPreference<SwitchPreference>(StringDecoder.decode(-8855041324420185027L))?.onPreferenceChangeListener =
            PreferenceChangeListener(this, 0)

        // The == true turns a null result (prefs missing) into false, so the field starts
        // disabled.
        editPref?.isEnabled = prefs?.getBoolean(
            StringDecoder.decode(-8855041393139661763L),
            false,
        ) == true

        // DependentToggle is handed editPref, so changes to this switch are passed to a listener
        // that holds the edit field.
        switchPref?.onPreferenceChangeListener = DependentToggle(editPref, 1)

        editPref?.onPreferenceChangeListener = PreferenceChangeListener(this, 1)

        otherEditPref?.onPreferenceChangeListener = PreferenceChangeListener(this, 2)

        listPref?.onPreferenceChangeListener = PreferenceChangeListener(this, 3)

        otherListPref?.onPreferenceChangeListener = PreferenceChangeListener(this, 4)

        // Remove preferences whose title is blank; nested groups are cleaned the same way
        val screen = preferenceScreen
        // Removals are collected first and applied after the loop, because removing while indexing
        // would shift later entries and skip some.
        val blankPreferences = ArrayList<Preference>()
        for (i in 0 until screen.preferenceCount) {
            val preference = screen.getPreference(i)
            val title = preference.title
            // A null title is not treated as blank, so untitled preferences stay.
            if (title != null && title.isBlank()) {
                blankPreferences.add(preference)
            } else if (preference is PreferenceGroup) {
                // Only top-level entries are checked for blank titles here; nested groups are
                // handed to StatusUtils.removeDebugOnlyPreferences instead.
                StatusUtils.removeDebugOnlyPreferences(preference)
            }
        }
        for (preference in blankPreferences) {
            screen.removePreference(preference)
        }
    }
}
