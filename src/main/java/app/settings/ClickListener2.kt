/*
 * Reacts to a change of a firmware-settings preference by starting a search, chosen by the
 * constructor's mode. Mode 0 clears the fragment's ssid and runs ScanWifiCoroutine on
 * Dispatchers.Default. Every other mode starts a Bluetooth scan and hands it, together with a
 * shared countdown holder, to ProgressTimer. Both paths first disable downloading in the fragment.
 */
package app.settings

import android.os.Handler
import android.os.Looper
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import app.bluetooth.BluetoothController
import app.strings.StringDecoder.decode
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Preference-Listener der Firmware-Einstellungen: Modus 0 startet die Suche in einer Coroutine,
 * jeder andere Modus die Bluetooth-Suche mit 60 Sekunden Laufzeit.
 */
class ClickListener2(
    private val fragment: FirmwareSettingsFragment,
    private val preference: EditTextPreference?,
    private val mode: Int
) : Preference.OnPreferenceChangeListener {

    /**
     * Ignores newValue and always returns true, so the preference framework accepts and stores the
     * entered value.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        return when (mode) {
            0 -> {
                fragment.setDownloadEnabled(false)
                fragment.ssid = null
                val impl = ScanWifiCoroutine(fragment, this.preference)

                // Coroutine ohne eigenen Scope starten: leerer Kontext, Standarddispatcher, Standardstart
                CoroutineScope(Dispatchers.Default).launch(block = impl)
                true
            }
            else -> {
                fragment.setDownloadEnabled(false)
                val ble = BluetoothController(fragment.requireContext(), fragment.bluetoothListener, Handler(Looper.getMainLooper()))
                ble.deviceNames = arrayOf(decode(-8854981276482419651L))
                // The empty list passes no ScanFilter to the scan; the only name given is the
                // single decoded entry in deviceNames.
                ble.startScan(Collections.emptyList(), ble.scanSettings, ble.scanCallback)
                // Ref.LongRef is a mutable holder, so ProgressTimer gets the 60000 ms by
                // reference, and any change to element is seen by everyone holding it.
                val remaining = Ref.LongRef().apply { element = 60_000L }
                val connectDialog = ProgressTimer(remaining, fragment, ble, this.preference)
                connectDialog.start()

                true
            }
        }
    }

}
