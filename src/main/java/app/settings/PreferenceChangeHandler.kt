/*
 * Handles clicks and value changes for firmware settings preferences, and picks the action from
 * the integer kind fixed at construction. A click sends one UBX control command to the
 * FirmwareSettingsFragment owner. If the handler was built for SettingsFragment2, a change goes
 * whole to a PreferenceChangeListener of kind 0. For the firmware owner, a change either opens a
 * status dialog, writes one key-value config payload and then asks for a reread, stores a checked
 * string preference, or picks a GNSS mode. Returning false from a change rejects the value, so the
 * preference keeps its old one.
 */
package app.settings

import android.util.Log
import androidx.preference.Preference
import app.debuglog.Utils
import app.device.model.CommandType
import app.device.model.CommandType2
import app.setup.DeviceHelper
import app.strings.StringDecoder

class PreferenceChangeHandler(val kind: Int) : Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Set only by the FirmwareSettingsFragment constructor. The change path for SettingsFragment2
     * returns before reading it.
     */
    lateinit var owner: FirmwareSettingsFragment
    /** Set when SettingsFragment2 uses the handler: its switch is stored like PreferenceChangeListener 0. */
    private var settings: SettingsFragment2? = null

    constructor(owner: FirmwareSettingsFragment, kind: Int) : this(kind) { this.owner = owner }

    constructor(owner: SettingsFragment2, kind: Int) : this(kind) { settings = owner }

    override fun onPreferenceClick(preference: Preference): Boolean {
        // Kinds without a branch here, such as 0 to 5 and 7, fall to else and send the
        // disable-subscription command.
        when (kind) {
            6 -> owner.sendUbxCommand(CommandType.UBX_CC_RELOAD_HOT)
            8 -> owner.sendUbxCommand(CommandType.UBX_CC_RELOAD_WARM)
            9 -> owner.sendUbxCommand(CommandType.UBX_CC_RELOAD_COLD)
            10 -> {
                owner.sendUbxCommand(CommandType.UBX_CC_FACTORY_DEFAULTS)
                // Factory defaults is the only click that also calls updateSectionState, and it
                // passes false for both arguments.
                owner.updateSectionState(false, false)
            }
            11 -> owner.sendUbxCommand(CommandType.UBX_CC_NO_FIX_AUTO_RESTART)
            else -> owner.sendUbxCommand(CommandType.UBX_CC_DISABLE_SUBSCRIPTION)
        }
        return true
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // When a SettingsFragment2 is set, the delegate decides for every kind and its result is
        // returned directly.
        settings?.let { return PreferenceChangeListener(it, 0).onPreferenceChange(preference, newValue) }
        when (kind) {
            0 -> {
                // Clears the status image and stores a decoded key in urlKey before the dialog
                // opens. The change is accepted at once, while the dialog is still showing.
                owner.statusText.setText(owner.resources.getString(2131820597))
                owner.urlKey = StringDecoder.decode(-8854981035964251075L)
                owner.statusImage?.setImageDrawable(null)
                owner.dialog.show()
                owner.dialog.setOnDismissListener(DismissListener2(0, owner))
            }
            1 -> {
                Log.d(StringDecoder.decode(-8854981383856602051L), StringDecoder.decode(-8854981431101242307L) + newValue)
                // The map has one entry, so the joined string never contains the separator.
                // Example: only "key: value".
                var configMap = mapOf(Pair(StringDecoder.decode(-8854981637259672515L), newValue.toString()))
                val payload = configMap.entries.joinToString(StringDecoder.decode(-8854981693094247363L), transform = { "${it.key}: ${it.value}" }).toByteArray(Charsets.UTF_8)
                Log.d(StringDecoder.decode(-8854981761813724099L), StringDecoder.decode(-8854981809058364355L) + newValue)
                // The same payload goes out twice, in order: first a write request that expects
                // CONFIG_WRITE_DONE, then a reread whose expected reply is the reread type itself.
                owner.sendUbxMessage(payload, CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_WRITE_DONE)
                owner.sendUbxMessage(payload, CommandType2.CONFIG_REREAD, CommandType2.CONFIG_REREAD)
            }
            2 -> {
                // Expects a String. The cast sits before the try, so only the number parse and the
                // range check are caught.
                val inputValue = newValue as String
                try {
                    // Accepts -200 through 5000 inclusive. "5000" and "-200" are sent. "5001"
                    // fails the range and "abc" throws NumberFormatException; both return false
                    // with nothing sent.
                    return if (newValue.toInt() <= 5000 && newValue.toInt() >= -200) {
                        val map = mapOf(Pair(StringDecoder.decode(-8854982388878949315L), newValue.toString()))
                        // toByteArray() with no argument encodes UTF-8, the same as the explicit
                        // charset in kind 1.
                        val payload = map.entries.joinToString(StringDecoder.decode(-8854982449008491459L), transform = { "${it.key}: ${it.value}" }).toByteArray()
                        owner.sendUbxMessage(payload, CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_WRITE_DONE)
                        owner.sendUbxMessage(payload, CommandType2.CONFIG_REREAD, CommandType2.CONFIG_REREAD)
                        true
                    } else false
                } catch (ex: Exception) {
                    return false
                }
            }
            3 -> {
                val inputValue = newValue as String
                try {
                    // Same -200..5000 range as kind 2, but with a different key.
                    return if (newValue.toInt() <= 5000 && newValue.toInt() >= -200) {
                        val map = mapOf(Pair(StringDecoder.decode(-8854982801195809731L), newValue.toString()))
                        val payload = map.entries.joinToString(StringDecoder.decode(-8854982861325351875L), transform = { "${it.key}: ${it.value}" }).toByteArray()
                        owner.sendUbxMessage(payload, CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_WRITE_DONE)
                        owner.sendUbxMessage(payload, CommandType2.CONFIG_REREAD, CommandType2.CONFIG_REREAD)
                        true
                    } else return false
                } catch (ex: Exception) {
                    return false
                }
            }
            4 -> {
                val inputValue = newValue as String
                try {
                    // The range is 0 through 230 inclusive, so "230" is sent and "231" is
                    // rejected.
                    return if (newValue.toInt() <= 230 && newValue.toInt() >= 0) {
                        val map = mapOf(Pair(StringDecoder.decode(-8854983213512670147L), newValue.toString()))
                        val payload = map.entries.joinToString(StringDecoder.decode(-8854983273642212291L), transform = { "${it.key}: ${it.value}" }).toByteArray()
                        owner.sendUbxMessage(payload, CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_WRITE_DONE)
                        owner.sendUbxMessage(payload, CommandType2.CONFIG_REREAD, CommandType2.CONFIG_REREAD)
                        true
                    } else false
                } catch (ex: Exception) {
                    return false
                }
            }
            5 -> {
                val inputValue = newValue as String
                try {
                    // The range is 0 through 60 inclusive. "61" returns false, and so does an
                    // empty string, whose parse throws.
                    return if (newValue.toInt() <= 60 && newValue.toInt() >= 0) {
                        val map = mapOf(Pair(StringDecoder.decode(-8854983625829530563L), newValue.toString()))
                        val payload = map.entries.joinToString(StringDecoder.decode(-8854983677369138115L), transform = { "${it.key}: ${it.value}" }).toByteArray()
                        owner.sendUbxMessage(payload, CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_WRITE_DONE)
                        owner.sendUbxMessage(payload, CommandType2.CONFIG_REREAD, CommandType2.CONFIG_REREAD)
                        true
                    } else return false
                } catch (ex: Exception) {
                    return false
                }
            }
            7 -> {
                val newString = newValue as String
                // A string that matches DeviceHelper's pattern is saved uppercased and turns
                // download off.
                if (DeviceHelper.matchesPattern(newString)) {
                    val context = owner.requireContext()
                    DeviceHelper.putPrefString(context, Utils.getContextString(-8854980413193993155L, context, -8854980499093339075L), newString.uppercase())
                    owner.setDownloadEnabled(false)
                } else {
                    // An empty string is saved as an empty value and turns download back on. Any
                    // other non-matching string also turns download on, but it is rejected.
                    if (newString.isEmpty()) {
                        val context = owner.requireContext()
                        DeviceHelper.putPrefString(context, Utils.getContextString(-8854980653712161731L, context, -8854980739611507651L), newString.uppercase())
                        owner.setDownloadEnabled(true)
                    } else {
                        owner.setDownloadEnabled(true)
                        return false
                    }
                }
            }
            else -> if (newValue == StringDecoder.decode(-8854983935067175875L)) {
                // Reached for kinds with no branch above, such as 6 and 8 to 11. The value is
                // compared with four decoded strings in turn; a value with no match sends nothing
                // but is still accepted.
                owner.sendUbxCommand(CommandType.UBX_CC_GNSS_MODE_0)
            } else if (newValue == StringDecoder.decode(-8854983943657110467L)) {
                owner.sendUbxCommand(CommandType.UBX_CC_GNSS_MODE_1)
            } else if (newValue == StringDecoder.decode(-8854983952247045059L)) {
                owner.sendUbxCommand(CommandType.UBX_CC_GNSS_MODE_2)
            } else if (newValue == StringDecoder.decode(-8854983960836979651L)) {
                owner.sendUbxCommand(CommandType.UBX_CC_GNSS_MODE_3)
            }
        }
        return true
    }
}
