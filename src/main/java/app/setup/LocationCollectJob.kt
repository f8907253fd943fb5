/*
 * Feeds the service's UI state flow into a LocationSink, and returns at once if there is no
 * service.
 */
package app.setup

import org.velneno.hwgps.MainActivity

class LocationCollectJob(private val activity: MainActivity) {

    suspend fun collectLocation() {
        val flow = activity.service?.uiStateFlow ?: return
        flow.collect(LocationSink(activity))
    }
}
