/*
 * Calls requestYandexLocator on the tracker instance once per update interval until the coroutine
 * is cancelled or the switch is off, logging when it begins and ends.
 */
package app.tracking

import app.log.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

class YandexRequestLoop {

    suspend operator fun invoke() {
        Logger.e(W2.a_2.a(-8854743537157684163L) + LocationTracker.getUpdateIntervalMillis() + W2.a_2.a(-8854743760495983555L))

        // Only cancellation or the switch ends this loop; the tracker's running flag is not
        // checked.
        while (coroutineContext.isActive) {
            val t = LocationTracker.instance

            if (!LocationTracker.isSwitchEnabled()) {
                Logger.e(W2.a_2.a(-8854743777675852739L))
                LocationTracker.locationClient = null
                break
            }

            try {
                LocationTracker.requestYandexLocator(t)
            } catch (e: Exception) {
                Logger.error(e, W2.a_2.a(-8854744052553759683L))
            }

            delay(LocationTracker.getUpdateIntervalMillis())
        }

        Logger.e(W2.a_2.a(-8854744220057484227L))

    }

}
