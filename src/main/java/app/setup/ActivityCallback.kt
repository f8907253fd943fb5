/*
 * Turns a one-argument callback into an activity reaction chosen by the kind given at
 * construction. Kind 0 refreshes one pager item, kinds 1 and 2 refresh the UI, and any other kind
 * passes the argument to the view model.
 */
package app.setup

import app.connection.ConnectionType
import app.device.model.BaseFix
import org.velneno.hwgps.MainActivity

internal class ActivityCallback(private val activity: MainActivity, private val kind: Int) : (Any?) -> Unit {

    override operator fun invoke(arg: Any?) {
        when (kind) {
            0 -> {
                val state = arg as ConnectionType?
                activity.pagerAdapter.notifyItemRangeChanged(3, 1, null)
            }
            1 -> {
                val fix = arg as BaseFix?
                activity.refreshUi()
            }
            2 -> {
                val value = arg as Long?
                activity.refreshUi()
            }
            else -> {
                val fix = arg as BaseFix?
                activity.viewModel.onLocationEvent(fix!!)
            }
        }
    }
}
