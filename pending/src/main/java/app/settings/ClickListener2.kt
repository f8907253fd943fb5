package app.settings

import android.os.Handler
import android.os.Looper
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import app.bluetooth.BluetoothController
import app.strings.StringDecoder.decode
import java.util.Collections
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref

/**
 * Preference-Listener der Firmware-Einstellungen: Modus 0 startet die Suche in einer Coroutine,
 * jeder andere Modus die Bluetooth-Suche mit 60 Sekunden Laufzeit.
 */
class ClickListener2(
    private val fragment: FirmwareSettingsFragment,
    private val preference: EditTextPreference,
    private val mode: Int
) : i0.n_2 {

    override fun a(preference: Preference, newValue: Any?): Boolean {
        return when (mode) {
            0 -> {
                // Downloads are disabled before either search starts.
                fragment.setDownloadEnabled(false)
                // The ssid is cleared before the new WLAN search starts.
                fragment.ssid = null
                val impl = ScanWifiCoroutine(fragment, this.preference, null)

                // Coroutine ohne eigenen Scope starten: leerer Kontext, Standarddispatcher, Standardstart
                val start = e2.A_2.DEFAULT
                var context: CoroutineContext = e2.s_2.a(EmptyCoroutineContext, EmptyCoroutineContext, true)
                val dispatcher = e2.N_2.a
                // The default dispatcher is added only when the context has no interceptor, so an
                // existing one is never replaced.
                if (context !== dispatcher && context[ContinuationInterceptor.Key] == null) {
                    context = context.plus(dispatcher)
                }
                // start is always DEFAULT here, so the else branch is always taken.
                val coroutine: e2.a_2 = if (start == e2.A_2.LAZY) {
                    e2.r0_2(context, impl)
                } else {
                    e2.x0_2(context, true)
                }
                coroutine.S(start, coroutine, impl)
                true
            }
            else -> {
                fragment.setDownloadEnabled(false)
                val ble = BluetoothController(fragment.N(), fragment.bluetoothListener, Handler(Looper.getMainLooper()))
                ble.deviceNames = arrayOf(decode(-8854981276482419651L))
                // An empty filter list is passed; matching relies on deviceNames.
                ble.startScan(Collections.emptyList(), ble.scanSettings, ble.scanCallback)
                // The 60 000 ms (60 s) sits in a mutable LongRef, so ProgressTimer can count it
                // down in place.
                val remaining = Ref.LongRef().apply { element = 60_000L }
                val connectDialog = ProgressTimer(remaining, fragment, ble, this.preference)
                connectDialog.start()

                true
            }
        }
    }

}
