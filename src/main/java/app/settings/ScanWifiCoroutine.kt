/*
 * Registers a receiver, then polls up to 301 times, one second apart, for the fragment to obtain
 * an SSID. It rescans periodically and posts percentage progress. Afterwards it calls cancel on
 * the main thread, then either saves the uppercased SSID through TimePreferenceSaver or shows a
 * toast.
 */
package app.settings

import android.content.IntentFilter
import androidx.preference.EditTextPreference
import app.device.model.IntValue
import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

class ScanWifiCoroutine(
    private val fragment: FirmwareSettingsFragment,
    private val preference: EditTextPreference?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = fragment.onDownloadClick
        // The receiver stays registered for the whole wait and is unregistered when `invoke` ends,
        // also by an exception.
        val context = fragment.requireContext()
        context.registerReceiver(r, IntentFilter(StringDecoder.a(-8855058190756756419L)))
        try {
            var i = 0
            // i runs from 0 to 300 at most. Scans fire at i = 0, 30, …, 300, which is 11 scans.
            // Progress is i/300×100, so i = 150 posts 50. Thread.sleep blocks the thread rather
            // than suspending, so cancellation is not observed inside the loop.
            while (i <= 300 && fragment.ssid == null) {
                if (i % 30 == 0) {
                    fragment.wifiManager.startScan()
                }
                fragment.viewModel.liveData.postValue(IntValue((i.toDouble() / 300 * 100).toInt()))
                Thread.sleep(1000)
                i++
            }
            withContext(Dispatchers.Main) { cancel(fragment) }
            val currentSsid = fragment.ssid
            if (currentSsid != null) {
                // Locale.ROOT keeps the uppercasing independent of the device locale.
                val upperSsid = currentSsid.uppercase(Locale.ROOT)
                fragment.ssid = upperSsid
                withContext(Dispatchers.Main) { TimePreferenceSaver(fragment, preference).save() }
            } else {
                withContext(Dispatchers.Main) { toastCoroutine(fragment) }
            }
        } finally {
            context.unregisterReceiver(r)
        }
    }
}
