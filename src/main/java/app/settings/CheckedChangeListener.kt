/*
 * Forwards every checked-state change to EventHelper.notifyChanged; both branches make the same
 * call, whatever the kind value.
 */
package app.settings

import android.widget.CompoundButton
import sensor.EventHelper

class CheckedChangeListener(private val kind: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (kind) {
            0 -> EventHelper.notifyChanged()
            else -> EventHelper.notifyChanged()
        }
    }
}
