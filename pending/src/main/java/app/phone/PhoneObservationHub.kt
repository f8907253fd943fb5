package app.phone

import app.log.Logger
import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PhoneObservationHub {
    @Volatile
    var poller: PhonePoller? = null
    val listeners = CopyOnWriteArrayList<FusionLogger>()

    val cache = ConcurrentHashMap<Any, Any>()

    /**
     * Without a poller this returns at once, so no subscriptions are cancelled and listeners get
     * no OFF notice.
     */
    fun stop() {
        val p = poller ?: return
        val fetchJob = p.fetchJob
        if (fetchJob != null) {
            fetchJob.cancel(null)
        }
        p.fetchJob = null
        p.statusFlow.value = PhoneStatus.OFF
        for (sub in subscriptions) {
            sub.cancel(null)
        }
        subscriptions = emptyList()
        poller = null
        cache.clear()
        // Listeners are told only after state is cleared, so a callback reading the hub sees no
        // poller and an empty cache.
        dispatchSourceInfo(null)
        dispatchStatus(PhoneStatus.OFF)
    }

    @JvmField
    @Volatile
    var status: PhoneStatus = PhoneStatus.OFF

    fun dispatchSourceInfo(source: SourceInfo?) {
        for (listener in listeners) {
            try {
                listener.logDeviceInfo(source)
            } catch (e: Exception) {
                Logger.info(e, "PhoneObservationHub: listener failed")
            }
        }
    }

    fun dispatchStatus(status: PhoneStatus) {
        // The field is written before listeners run, so a listener reading status sees the new
        // value.
        this.status = status
        for (listener in listeners) {
            try {
                synchronized(listener) {
                    listener.setLastState(status)
                }
            } catch (e: Exception) {
                Logger.info(e, "PhoneObservationHub: listener failed")
            }
        }
    }

    var subscriptions: List<Job> = emptyList()
}
