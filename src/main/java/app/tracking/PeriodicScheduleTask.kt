/*
 * After waiting delayMillis, starts a periodic update with UpdateManager's cached device
 * configuration, which may be null; cancellation or any error ends it silently.
 */
package app.tracking

import android.content.Context
import app.device.model.DeviceConfiguration
import kotlinx.coroutines.delay

class PeriodicScheduleTask(
    private val delayMillis: Long,
    private val context: Context,
) {

    suspend operator fun invoke() {

        try {
            delay(delayMillis)
        } catch (e: Throwable) {
            return
        }

        try {
            val configuration: DeviceConfiguration?

            synchronized(UpdateManager.lock) {
                configuration = UpdateManager.cachedInfo
            }

            UpdateManager.startUpdate(context, configuration, ProviderMode.PERIODIC)
        } catch (e: Throwable) {
            return
        }
    }

}
