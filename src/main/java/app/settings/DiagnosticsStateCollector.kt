/*
 * Collects CacheEvent values and mirrors the cached label in WifiInfoFragment. A LabelEvent stores
 * its text in statusText and shows it in the text view. CacheCleared clears statusText and shows a
 * fixed decoded string. Every other event type is ignored.
 */
package app.settings

import android.widget.TextView
import org.velneno.hwgps.R
import app.device.model.CacheCleared
import app.device.model.CacheEvent
import app.device.model.BtStateChanged
import app.device.model.DeviceConfigChanged
import app.device.model.LabelEvent
import app.device.model.MessageEvent
import app.device.model.SyncStateChanged
import app.device.model.TextFlagEvent
import app.strings.StringDecoder
import kotlinx.coroutines.flow.FlowCollector

class DiagnosticsStateCollector(
    private val fragment: WifiInfoFragment
) : FlowCollector<CacheEvent> {
    override suspend fun emit(value: CacheEvent) {
        when (value) {
            is BtStateChanged,
            is DeviceConfigChanged,
            is TextFlagEvent,
            is SyncStateChanged,
            is MessageEvent -> {}
            is LabelEvent -> {
                val text = value.text
                // The stored field and the view are updated together. The view is looked up from
                // rootView on every event, so rootView must be set before collection starts.
                fragment.statusText = text
                fragment.rootView.findViewById<TextView>(R.id.textView).text = text
            }
            is CacheCleared -> {
                fragment.statusText = null
                fragment.rootView.findViewById<TextView>(R.id.textView).text = StringDecoder.a(-8854991670303275971L)
            }
            else -> {}
        }
    }
}
