/*
 * Observes the service's fix LiveData with the activity as owner, using ActivityCallback kind 3.
 * It needs a service.
 */
package app.setup

import app.settings.ObserverAdapter
import org.velneno.hwgps.MainActivity

class ServiceLiveDataObserver(private val activity: MainActivity) {

    fun observe() {
        val liveData = activity.service?.fixLiveData ?: return
        liveData.observe(activity, ObserverAdapter(2, ActivityCallback(activity, 3)))
    }
}
