/*
 * Applies each cache event to the summary fragment's fields and views. Sync and text-flag events
 * only store a value, then launch an overlay update through Utils.lifecycleScopeOf with the view
 * lifecycle owner. For other events, isTrackingEnabled() picks the path. When it is false, the
 * event sets the expanded flag and timer start, the error container is shown and the status is
 * updated. When it is true, the container is hidden and tracking is stopped, except that a cache
 * clear only resets the view.
 */
package app.settings

import android.os.SystemClock
import android.view.View
import app.debuglog.Utils
import app.device.model.BtStateChanged
import app.device.model.CacheCleared
import app.device.model.CacheEvent
import app.device.model.ConnectionState2
import app.device.model.DeviceConfigChanged
import app.device.model.SyncStateChanged
import app.device.model.TextFlagEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class StateEventCollector2(
    private val owner: SummaryFragment
) : FlowCollector<CacheEvent> {

    override suspend fun emit(value: CacheEvent) {
    when (value) {
        is SyncStateChanged -> {
            owner.cancelHandle = value.syncState
            val lifecycleOwner = owner.viewLifecycleOwner
            Utils.lifecycleScopeOf(-8855003786406017987L, lifecycleOwner, lifecycleOwner).launch(block = OverlayUpdateCoroutine2(owner))
        }

        is TextFlagEvent -> {
            owner.flag = value.flag
            val lifecycleOwner = owner.viewLifecycleOwner
            Utils.lifecycleScopeOf(-8855003902370134979L, lifecycleOwner, lifecycleOwner).launch { OverlayUpdateJob(owner).run() }
        }

        else -> {
            if (!owner.isTrackingEnabled()) {
                when (value) {
                    is BtStateChanged -> {
                        owner.expanded = value.btState != ConnectionState2.DISCONNECTED
                        if (value.btState == ConnectionState2.DISCONNECTED) {
                            val t0 = SystemClock.elapsedRealtime()
                            // Keeps an earlier start time, so repeated disconnects hold the first
                            // timestamp: a t0 of 1000 ms stays 1000 when a second disconnect
                            // arrives at 5000.
                            if (owner.startTime == null) owner.startTime = t0
                            owner.startElapsedTimer()
                        } else {
                            // Any state other than DISCONNECTED clears the timer start.
                            owner.startTime = null
                        }
                    }

                    is DeviceConfigChanged -> {
                        owner.currentSample = value.config
                        // Failures in updateBanner are swallowed so the flags below and the status
                        // refresh still run.
                        try {
                            owner.updateBanner()
                        } catch (_: Throwable) {
                        }
                        owner.expanded = true
                        owner.startTime = null
                    }

                    is CacheCleared -> {
                        owner.expanded = false
                        val t0 = SystemClock.elapsedRealtime()
                        // Uses the same keep-the-first rule as disconnects.
                        if (owner.startTime == null) owner.startTime = t0
                        owner.startElapsedTimer()
                    }

                    else -> {}
                }

                // A failing visibility change is ignored so updateStatus and the overlay refresh
                // still run.
                try {
                    owner.errorContainer.visibility = View.VISIBLE
                } catch (_: Throwable) {
                }
                owner.updateStatus()

                val lifecycleOwner = owner.viewLifecycleOwner
                Utils.lifecycleScopeOf(-8855004280327257027L, lifecycleOwner, lifecycleOwner).launch { OverlayRefreshJob(owner).run() }
            } else {
                if (value is CacheCleared) {
                    try {
                        owner.resetView()
                    } catch (_: Throwable) {
                    }
                    // Returns before the container change and onTrackingStopped, so a cache clear
                    // during tracking launches no diagnostics update.
                    return
                }

                try {
                    owner.errorContainer.visibility = View.GONE
                } catch (_: Throwable) {
                }
                owner.onTrackingStopped()
                val lifecycleOwner = owner.viewLifecycleOwner
                Utils.lifecycleScopeOf(-8855004091348696003L, lifecycleOwner, lifecycleOwner).launch { DiagnosticsUpdateJob(owner).run() }
            }
        }
    }
    }
}
