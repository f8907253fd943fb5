/*
 * Applies a value chosen for one setting key, then updates that setting's summary text. A
 * remap-device key may open a warning dialog or request a permission. A measurement-rate key is
 * written into deviceInfo, and a GNSS-mode key is sent as a one-byte command. Every other key is
 * stored as a string preference. Only the remap branch returns early, skipping the summary update
 * and the callback.
 */
package app.settings

import android.content.pm.PackageManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.device.model.BluetoothCommand
import app.device.model.CommandType
import app.device.model.CommandType2
import app.setup.putPrefString
import app.buffer.CarSourceRegistry
import app.strings.StringDecoder

class SettingChangeListener(
    val key: String,
    val fragment: SettingsFragment,
    val values: Array<String>,
    val labels: Array<String>,
    val textView: TextView,
    val callback: ((String) -> Unit)?
) : (String) -> Unit {
    override fun invoke(value: String) {
        SettingsFragment.SECTION_TITLES
        val keyRemapDevice = StringDecoder.decode(-8854655812450663363L)
        if (key == keyRemapDevice) {
            // The whole remap branch does nothing unless s() returns true.
            if (fragment.s()) {
                val ctx = fragment.N()
                // The normalized key, not the raw value, is what the dialog and pending name
                // receive.
                val remappedValue = CarSourceRegistry.normalizeSourceKey(value)
                // Non-special keys go straight to the warning dialog. Special keys need the
                // permission checked first.
                if (!SettingsFragment.isSpecialKey(remappedValue)) {
                    fragment.showWarningDialog(remappedValue)
                } else {
                    val isGranted =
                        ContextCompat.checkSelfPermission(
                            ctx,
                            StringDecoder.decode(-8855152199000931267L)
                        ) == PackageManager.PERMISSION_GRANTED
                    if (isGranted) {
                        fragment.showWarningDialog(remappedValue)
                    } else {
                        // The chosen name is kept on the fragment before the permission request is
                        // launched through bridge.
                        fragment.deviceName = remappedValue
                        fragment.bridge.launch(StringDecoder.decode(-8855152340734852035L))
                    }
                }
            }
            return
        } else {
            val keyMeasurementRate = StringDecoder.decode(-8854655881170140099L)
            if (key == keyMeasurementRate) {
                fragment.appendLog(StringDecoder.decode(-8854655967069486019L), value)
                val deviceInfo = fragment.deviceInfo
                if (deviceInfo != null) {
                    // A non-numeric value such as "abc" keeps the current rate; 0 is used only if
                    // deviceInfo's rate cannot be read.
                    val currentRate = value.toIntOrNull()
                    if (currentRate == null) {
                        deviceInfo.measurementRate = fragment.deviceInfo?.measurementRate ?: 0
                    } else {
                        deviceInfo.measurementRate = currentRate
                    }
                }
            } else {
                val keyGnssMode = StringDecoder.decode(-8854656022904060867L)
                if (key == keyGnssMode) {
                    // Any unrecognized value falls back to mode 0.
                    val gnssMode =
                        when (value) {
                            StringDecoder.decode(-8854656108803406787L) -> CommandType.UBX_CC_GNSS_MODE_0
                            StringDecoder.decode(-8854656117393341379L) -> CommandType.UBX_CC_GNSS_MODE_1
                            StringDecoder.decode(-8854656125983275971L) -> CommandType.UBX_CC_GNSS_MODE_2
                            StringDecoder.decode(-8854656134573210563L) -> CommandType.UBX_CC_GNSS_MODE_3
                            else -> CommandType.UBX_CC_GNSS_MODE_0
                        }
                    // The byte is the enum ordinal, so it depends on CommandType's declaration
                    // order.
                    val payload = byteArrayOf(gnssMode.ordinal.toByte())
                    // The command result is handled by CommandResultCallback, which receives the
                    // chosen value.
                    val callback = CommandResultCallback(fragment, value)
                    fragment
                        .gnssViewModel()
                        .emitSignal(
                            BluetoothCommand(
                                data = payload,
                                begin = CommandType2.UBX_COMMAND_REQUEST,
                                end = CommandType2.UBX_COMMAND_DONE,
                                false,
                                callback = callback
                            )
                        )
                } else {
                    val ctx = fragment.N()
                    // Other keys are persisted under their own name with the value as given.
                    putPrefString(ctx, key, value)
                }
            }
        }
        // value is looked up in labels and replaced by the entry at the same index in values. With
        // labels ["a","b"], values ["x","y"] and value "b", index 1 yields "y". A missing value
        // gives -1, getOrNull returns null, and the raw value is shown.
        val posDrPosition = labels.indexOf(value)
        val newSummary = values.getOrNull(posDrPosition) ?: value
        textView.text = newSummary
        // The optional callback gets the raw value, not the summary text.
        callback?.invoke(value)
    }
}
