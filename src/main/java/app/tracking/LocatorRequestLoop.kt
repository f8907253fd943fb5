/*
 * Calls the test locator request on the tracker instance once per update interval until the
 * coroutine is cancelled, tracking stops or the switch is off, logging the start and end.
 */
package app.tracking

import app.log.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

class LocatorRequestLoop {

    suspend operator fun invoke() {
        Logger.e(W2.a_2.a(-8854460984144182211L) + LocationTracker.getUpdateIntervalMillis() + W2.a_2.a(-8854461228957318083L))

        while (coroutineContext.isActive && LocationTracker.isRunning2) {
            val t = LocationTracker.instance

            // A disabled switch also clears the location client before the loop exits.
            if (!LocationTracker.isSwitchEnabled()) {
                Logger.e(W2.a_2.a(-8854461246137187267L))
                LocationTracker.locationClient = null
                break
            }

            try {
                LocationTracker.requestTestYandexLocator(t)
            } catch (e: Exception) {
                Logger.error(e, W2.a_2.a(-8854461542489930691L))
            }

            // The interval is read again on each pass, so a changed value applies from the next
            // wait.
            delay(LocationTracker.getUpdateIntervalMillis())
        }

        Logger.e(W2.a_2.a(-8854461731468491715L))
    }

}
