package app.settings

import android.widget.Toast
import androidx.preference.EditTextPreference
import app.debuglog.Utils
import app.setup.DeviceHelper

class TimePreferenceSaver(
    private val presenter: FirmwareSettingsFragment,
    private val preference: EditTextPreference?
) {
    /**
     * ssid must hold at least 12 characters: a shorter value throws
     * StringIndexOutOfBoundsException and a null one NullPointerException before anything is
     * saved.
     */
    fun save() {
        // Joins the 12-character value as six colon-separated pairs
        val joined = buildString {
            val part0 = presenter.ssid!!.substring(0, 2)
            Utils.appendChecked(-8855047801230867395L, part0, this, part0)
            append(':')
            val part1 = presenter.ssid!!.substring(2, 4)
            Utils.appendChecked(-8855047865655376835L, part1, this, part1)
            append(':')
            val part2 = presenter.ssid!!.substring(4, 6)
            Utils.appendChecked(-8855047930079886275L, part2, this, part2)
            append(':')
            val part3 = presenter.ssid!!.substring(6, 8)
            Utils.appendChecked(-8855047994504395715L, part3, this, part3)
            append(':')
            val part4 = presenter.ssid!!.substring(8, 10)
            Utils.appendChecked(-8855048058928905155L, part4, this, part4)
            this.append(':')
            // The last pair has no trailing colon, so "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6";
            // characters past the twelfth are dropped.
            append(presenter.ssid!!.substring(10, 12))
        }

        // Skipped when no preference was given; the value is still saved below.
        preference?.text = joined

        val context = presenter.requireContext()
        val prefKey = Utils.getContextString(-8855048187777924035L, context, -8855048273677269955L)
        DeviceHelper.putPrefString(context, prefKey, joined)

        presenter.setDownloadEnabled(false)
        Toast.makeText(presenter.requireContext(), presenter.resources.getString(2131820615), Toast.LENGTH_LONG).show()
    }
}
