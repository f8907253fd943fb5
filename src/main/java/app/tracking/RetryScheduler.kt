/*
 * Starts a listener and runs an IO loop that calls its onLocationDelayed every second while it
 * stays active; stop deactivates the listener and waits for the loop to end.
 */
package app.tracking

import app.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RetryScheduler(
    val tag: String,
    val listener: GpsSessionBase,
) {

    val intervalMillis = 1000L

    @Volatile var running = false

    var job: Job? = null

    val scope = CoroutineScope(Job() + Dispatchers.IO)


    fun start() {
        // A second start while running neither restarts the listener nor launches another job.
        if (running) return

        listener.start()

        Logger.e(W2.a_2.a(-8854769075033226179L) + tag)

        running = true

        job = scope.launch {
            while (listener.active) {
                delay(intervalMillis)

                // Checked again after the delay, since stop may have cleared active during the
                // wait.
                if (!listener.active) break

                listener.onLocationDelayed()
            }
        }
    }

    // Deactivates the listener, then cancels the job and waits for it to finish
    suspend fun stop() {
        if (!running) return

        listener.active = false

        val currentJob = job ?: return

        currentJob.cancel()
        currentJob.join()

        running = false
    }
}
