/*
 * Feeds the service's status flow into a StatusSink, and returns at once if there is no service.
 */
package app.setup

import org.velneno.hwgps.MainActivity

class StatusCollectJob(private val activity: MainActivity) {

    suspend fun collectStatus() {
        val flow = activity.service?.statusFlow ?: return
        flow.collect(StatusSink(activity))
    }
}
