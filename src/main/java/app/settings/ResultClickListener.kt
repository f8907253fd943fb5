/*
 * Opens a choice dialog for one setting on click, preselecting its current value and passing a
 * SettingChangeListener built from the same keys, values, text view and callback.
 */
package app.settings

import android.view.View
import android.widget.TextView
import app.setup.DeviceHelper
import app.strings.StringDecoder

internal class ResultClickListener(
    private val key: String,
    private val host: SettingsFragment,
    private val defaultText: String,
    private val label: String,
    private val keys: Array<String>,
    private val values: Array<String>,
    private val textView: TextView,
    private val onResult: (String) -> Unit
) : View.OnClickListener {

    override fun onClick(view: View) {
        // One particular key reads the device's measurement rate instead of a stored preference,
        // and falls back to defaultText when there is no device info.
        val current = if (key == StringDecoder.decode(-8854656229062491075L)) {
            host.deviceInfo?.measurementRate?.toString() ?: defaultText
        } else {
            DeviceHelper.getPrefString(host.requireContext(), key, defaultText) ?: defaultText
        }
        host.showChoiceDialog(label, keys, values, current, SettingChangeListener(key, host, keys, values, textView, onResult))
    }
}
