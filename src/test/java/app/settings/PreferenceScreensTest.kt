/*
 * Hosts SettingsFragment2 and FirmwareSettingsFragment in the same way PagesTest does. Preferences
 * are looked up by keys from StringDecoder.decode through the pref extension. callChangeListener
 * drives validation: its result tells whether a value is accepted. Side effects are checked after
 * it, such as night mode, stored values, enabled state, and commands on eventChannel. For the
 * receiver screen, commands are collected on an Unconfined scope started before any change, so
 * each one lands in the list synchronously. That scope is cancelled in finally.
 */
package app.settings

import android.content.Context
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import app.device.model.BluetoothCommand
import app.device.model.CarEvent
import app.device.model.CommandType
import app.device.model.CommandType2
import app.gnss.GnssViewModel
import app.setup.DeviceHelper
import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.velneno.hwgps.R
import org.velneno.hwgps.fragments.button.CustomButtonPreference

/** The app settings (SettingsFragment2) and the receiver settings (FirmwareSettingsFragment). */
@RunWith(RobolectricTestRunner::class)
class PreferenceScreensTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <F : Fragment> host(fragment: F): Pair<GnssViewModel, F> {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return ViewModelProvider(activity).get(GnssViewModel::class.java) to fragment
    }

    /**
     * Decodes the key and looks the preference up. The !! fails at once if the row is absent.
     */
    private fun <P : Preference> PreferenceFragmentCompat.pref(key: Long): P = findPreference<P>(StringDecoder.decode(key))!!

    @Test
    fun appSettingsStoreAndApplyNightModeAndEnableTheDependentField() {
        val (_, page) = host(SettingsFragment2())
        // The hidden row is gone, the rest is there.
        assertNull(page.findPreference<Preference>(StringDecoder.decode(-8855040443951889347L)))
        val dark = StringDecoder.decode(-8854924359575813059L)
        // An accepted dark value must be applied to AppCompatDelegate straight away and also
        // stored.
        assertTrue(page.pref<Preference>(-8855040589980777411L).callChangeListener(dark))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The night mode value is read from device-protected storage.
        val stored = app.createDeviceProtectedStorageContext()
            .getSharedPreferences(StringDecoder.decode(-8854518347727387587L), 0)
            .getString(StringDecoder.decode(-8854924265086532547L), null)
        assertEquals(dark, stored)

        val field = page.pref<EditTextPreference>(-8855040882038553539L)
        // Turning the switch on enables the address field, and turning it off disables it again.
        page.pref<SwitchPreference>(-8855040521261300675L).callChangeListener(true)
        assertTrue(field.isEnabled)
        page.pref<SwitchPreference>(-8855040521261300675L).callChangeListener(false)
        assertFalse(field.isEnabled)
    }

    @Test
    fun appSettingsAddressAndNumberRules() {
        val (_, page) = host(SettingsFragment2())
        val url = page.pref<EditTextPreference>(-8855040882038553539L)
        assertTrue(url.callChangeListener("http://127.0.0.1:8080/track"))
        // An empty address is accepted, and an ftp address is refused.
        assertTrue(url.callChangeListener(""))
        assertFalse(url.callChangeListener("ftp://127.0.0.1"))
        val number = page.pref<EditTextPreference>(-8855040937873128387L)
        assertTrue(number.callChangeListener("5"))
        // "5" is accepted. A negative number and non-numeric text are both refused.
        assertFalse(number.callChangeListener("-1"))
        assertFalse(number.callChangeListener("abc"))
    }

    @Test
    fun receiverSettingsSendRangeCheckedValuesAndCommands() {
        val (vm, page) = host(FirmwareSettingsFragment())
        val sent = ArrayList<CarEvent>()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { vm.eventChannel.collect { sent.add(it) } }
        try {
            val maxAltitude = page.pref<EditTextPreference>(-8854975005830167491L)
            // 5001 and "high" are refused. An accepted -200 sends a config write followed by a
            // reread, in that order.
            assertFalse(maxAltitude.callChangeListener("5001"))
            assertFalse(maxAltitude.callChangeListener("high"))
            assertTrue(maxAltitude.callChangeListener("-200"))
            idle()
            val commands = sent.filterIsInstance<BluetoothCommand>()
            assertEquals(listOf(CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_REREAD), commands.map { it.begin })
            // The write's payload text ends with the accepted value.
            assertTrue(String(commands[0].data).endsWith(": -200"))

            val speed = page.pref<EditTextPreference>(-8854975186218793923L)
            // The upper bound is inclusive: 231 is refused and 230 accepted.
            assertFalse(speed.callChangeListener("231"))
            assertTrue(speed.callChangeListener("230"))
            val delay = page.pref<EditTextPreference>(-8854975285003041731L)
            assertFalse(delay.callChangeListener("61"))

            // Cleared so that only the restart's command remains to be checked.
            sent.clear()
            page.pref<Preference>(-8854975358017485763L).performClick()
            idle()
            val restart = sent.filterIsInstance<BluetoothCommand>().single()
            // Unlike the pager's cold restart, this button sends the hot reload ordinal as its
            // first byte.
            assertEquals(CommandType.UBX_CC_RELOAD_HOT.ordinal.toByte(), restart.data[0])
            assertEquals(CommandType2.UBX_COMMAND_REQUEST, restart.begin)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun receiverAddressIsStoredUppercaseAndTurnsTheSearchesOff() {
        val (_, page) = host(FirmwareSettingsFragment())
        val address = page.pref<EditTextPreference>(-8854974490434091971L)
        val search = page.pref<CustomButtonPreference>(-8854976912795646915L)
        // A three-octet address is refused and the search stays enabled. A full six-octet address
        // is accepted, turns the search off, and is stored uppercased: "aa:bb:cc:dd:ee:0f" becomes
        // "AA:BB:CC:DD:EE:0F".
        assertFalse(address.callChangeListener("AA:BB:CC"))
        assertTrue(search.isEnabled)
        assertTrue(address.callChangeListener("aa:bb:cc:dd:ee:0f"))
        assertFalse(search.isEnabled)
        assertEquals("AA:BB:CC:DD:EE:0F", DeviceHelper.getPrefString(app, StringDecoder.decode(-8854980499093339075L), null))
    }
}
