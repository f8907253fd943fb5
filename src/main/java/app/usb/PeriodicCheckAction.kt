/*
 * Every 60 s while connected, requests a PERIODIC operation if none is pending and StatusUtils
 * finds the sync status stale at the current time.
 */
package app.usb

import app.device.model.SyncMode
import app.status.StatusUtils
import kotlinx.coroutines.delay

internal class PeriodicCheckAction(private val owner: BluetoothGpsConnection) {
    suspend operator fun invoke() {
        if (!owner.connected) return
        while (true) {
            delay(60_000L)
            if (!owner.operationPending && owner.connected) {
                val stale = StatusUtils.isStale(owner.syncStatus, System.currentTimeMillis())
                if (stale) owner.requestOperation(SyncMode.PERIODIC, true)
            }
            // A disconnect is noticed only after a full 60 s wait.
            if (!owner.connected) break
        }
    }
}
