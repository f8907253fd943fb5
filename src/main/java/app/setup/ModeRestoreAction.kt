/*
 * Restores the saved connection mode from preferences into the view model. It starts the main
 * service when there is no service or it is stopped, then resumes pending navigation. Without a
 * saved mode, it returns first.
 */
package app.setup

import app.connection.ConnectionType
import app.tracking.ServiceState
import android.widget.Toast
import app.strings.StringDecoder
import org.velneno.hwgps.MainActivity

class ModeRestoreAction(private val activity: MainActivity) {

    fun restore() {
        val mode = DeviceHelper.getPrefString(
            activity,
            StringDecoder.decode(-8854688913763613635L),
            StringDecoder.decode(-8854688965303221187L)
        ) ?: return

        // valueOf throws if the stored text does not match a ConnectionType constant.
        activity.viewModel.locationLive.value = ConnectionType.valueOf(mode)

        val service = activity.service
        if (service == null || service.currentState() == ServiceState.STOPPED) {
            try {
                DeviceHelper.startMainService(activity)
                Toast.makeText(activity, StringDecoder.decode(-8854929668155390915L), Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
            }
        }

        activity.resumePendingNavigation()
    }
}
