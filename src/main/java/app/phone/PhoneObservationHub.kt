/*
 * Owns at most one PhonePoller at a time, along with the jobs that feed it and read from it, and
 * passes status and device info on to registered listeners. start builds the poller over a
 * PhoneEvidenceClient, launches four flow collectors and the poll loop in the caller's scope, and
 * keeps their jobs. stop cancels those jobs, sets the poller to OFF, clears the cache and tells
 * listeners the source is gone. The status field mirrors the last dispatched status, and the cache
 * supplies the poller's movement check.
 */
package app.phone

import android.content.Context
import app.compass.PhoneEvidenceClient
import app.log.Logger
import app.tracking.OsrmSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PhoneObservationHub {
    @Volatile
    var poller: PhonePoller? = null
    @JvmField val listeners = CopyOnWriteArrayList<ObservationListener>()

    @JvmField val cache = ConcurrentHashMap<Any, Any>()

    fun stop() {
        // With no poller there is nothing to stop, and listeners get no OFF dispatch.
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
        // Clearing the poller lets a later start build a new one; listeners, FusionLogger
        // included, stay registered.
        poller = null
        cache.clear()
        dispatchSourceInfo(null)
        dispatchStatus(PhoneStatus.OFF)
    }

    @JvmField
    @Volatile
    var status: PhoneStatus = PhoneStatus.OFF

    fun dispatchSourceInfo(source: SourceInfo?) {
        // Iteration runs over a copy-on-write snapshot, and a listener that throws is logged while
        // the rest still run.
        for (listener in listeners) {
            try {
                listener.logDeviceInfo(source)
            } catch (e: Exception) {
                Logger.info(e, "PhoneObservationHub: listener failed")
            }
        }
    }

    fun dispatchStatus(status: PhoneStatus) {
        this.status = status
        for (listener in listeners) {
            try {
                // Each listener is locked while its state is set; dispatchSourceInfo takes no such
                // lock.
                synchronized(listener) {
                    listener.setLastState(status)
                }
            } catch (e: Exception) {
                Logger.info(e, "PhoneObservationHub: listener failed")
            }
        }
    }

    var subscriptions: List<Job> = emptyList()

    /**
     * Starts polling the paired phone (only while local mode with a pair key is set) and hands the
     * poller's flows to the listeners; FusionLogger is always one of them. A running hub is kept.
     */
    fun start(context: Context, scope: CoroutineScope) {
        if (poller != null) return
        // The client, the settings check and BatteryMonitor all hold only the application context.
        val ctx = context.applicationContext
        val client = PhoneEvidenceClient(ctx)
        // Fast polling while the phone's own GPS reports movement.
        val p = PhonePoller(FetchBackgroundSuspend(client), FetchUrgentSuspend(client), { OsrmSettings.isLocalOnly(ctx) }, {
            ((cache[ObservationKind.GPS] as PhoneObservation?)?.speedMps ?: 0.0) > 1.0
        })
        poller = p
        BatteryMonitor.context = ctx
        if (!listeners.contains(FusionLogger)) listeners.add(FusionLogger)
        subscriptions = listOf(
            scope.launch { FirstFlowCollector(p, this@PhoneObservationHub).run(this) },
            scope.launch { SecondFlowCollector(p, this@PhoneObservationHub).run(this) },
            scope.launch { ThirdFlowCollector(p, this@PhoneObservationHub).run(this) },
            scope.launch { FourthFlowCollector(p, this@PhoneObservationHub).run(this) },
        )
        // The poll loop's job is kept on the poller, so stop can cancel it separately from the
        // collector jobs.
        p.fetchJob = scope.launch { FusionPollLoop(p)(this) }
    }
}
