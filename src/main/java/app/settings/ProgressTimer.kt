package app.settings

import android.os.CountDownTimer
import android.widget.Toast
import androidx.preference.EditTextPreference
import app.bluetooth.BluetoothController
import app.debuglog.Utils
import app.device.model.IntValue
import app.setup.DeviceHelper
import kotlin.jvm.internal.Ref

/**
 * The BLE module search of the firmware screen (ClickListener2 1): counts [remaining] down once a
 * second, posting the progress; a module found by the scan (ScanCallbackAdapter 0) is stored as the
 * module address, else the search ends after the time with a toast.
 */
class ProgressTimer(
    private val remaining: Ref.LongRef,
    private val fragment: FirmwareSettingsFragment,
    private val ble: BluetoothController,
    private val preference: EditTextPreference?,
) : CountDownTimer(remaining.element, 1000L) {
    private val total = remaining.element

    override fun onTick(millisUntilFinished: Long) {
        remaining.element = millisUntilFinished
        fragment.viewModel.liveData.postValue(IntValue(((total - millisUntilFinished) * 100 / total).toInt()))
        val address = fragment.selectedPort
        if (fragment.wifiEnabled && address != null) {
            cancel()
            ble.stop()
            fragment.wifiEnabled = false
            val context = fragment.requireContext()
            preference?.text = address.uppercase()
            DeviceHelper.putPrefString(context, Utils.getContextString(-8855048187777924035L, context, -8855048273677269955L), address.uppercase())
            fragment.viewModel.liveData.postValue(IntValue(0))
            fragment.setDownloadEnabled(false)
            Toast.makeText(context, fragment.resources.getString(2131820615), Toast.LENGTH_LONG).show()
        }
    }

    override fun onFinish() {
        ble.stop()
        fragment.viewModel.liveData.postValue(IntValue(0))
        fragment.setDownloadEnabled(true)
        Toast.makeText(fragment.requireContext(), fragment.resources.getString(2131820616), Toast.LENGTH_LONG).show()
    }
}
