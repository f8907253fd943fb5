/*
 * Switches the data page between collecting and idle by swapping SensorTracker's global data
 * callback, and sends off what was gathered. Every press ends by showing the current pending
 * count.
 */
package app.settings

import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.velneno.hwgps.R
import sensor.SensorTracker

/** The data page's buttons: 0 starts collecting, 1 stops, 2 sends the collected samples. */
class CollectButtonClickListener(private val fragment: DataCollectFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // Each run starts from an empty list, so samples from an earlier run are
                // discarded.
                fragment.pendingItems.clear()
                fragment.collecting = true
                SensorTracker.dataCallback = SensorSampleCollector(fragment)
                fragment.statusText.setText(R.string.data_collect_running)
            }
            1 -> {
                fragment.collecting = false
                // While nothing collects, samples go to a callback that drops them.
                SensorTracker.dataCallback = NoOpArrayCallback(0)
                fragment.statusText.text = fragment.getString(R.string.data_collect_stopped, fragment.pendingItems.size)
            }
            else -> fragment.lifecycleScope.launch {
                try {
                    SensorDataUploader(fragment).run()
                } catch (e: Exception) {
                    fragment.statusText.text = fragment.getString(R.string.data_collect_send_failed, e.message ?: e.javaClass.simpleName)
                }
            }
        }
        // For kind 2 this runs right after the launch and before the upload ends, so it shows the
        // count at the moment of the press.
        fragment.pointsText.text = fragment.pendingItems.size.toString()
    }
}
