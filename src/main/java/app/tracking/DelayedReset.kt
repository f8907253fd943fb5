/*
 * Four seconds after being invoked, resets UpdateManager's scheduling state and publishes it,
 * discarding any exception thrown along the way.
 */
package app.tracking

import kotlinx.coroutines.delay

class DelayedReset {

    suspend operator fun invoke() {
        // Cancellation during the wait also lands here, so the reset is skipped.
        try {
            delay(4_000)
        } catch (e: Throwable) {
            return
        }
        try {
            // Clear the next check time and leave the not-started state, then apply the result
            val newState = synchronized(UpdateManager.lock) {
                UpdateManager.nextCheckTime = 0L

                if (UpdateManager.state.deviceExecutionState == Event.CompletedEvent) {
                    UpdateManager.state.copy(deviceExecutionState = Event.NoOpEvent)
                } else {
                    UpdateManager.state
                }
            }
            // Called outside the lock, with the snapshot taken under it.
            UpdateManager.updateState(newState, false)
        } catch (e: Throwable) {
        }
    }

}
