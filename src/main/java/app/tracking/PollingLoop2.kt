/*
 * Once per second, until the scope is cancelled, asks the service's fixEmitter for an external fix
 * and flushes SpoofDetector's log.
 */
package app.tracking

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.velneno.hwgps.service.MainService

class PollingLoop2(
    private val service: MainService
) {
    suspend fun run(session: CoroutineScope) {
        while (session.isActive) {
            delay(1000)
            // Each call swallows its own errors, so one failing step does not skip the other.
            try { service.fixEmitter.emitExternalFix() } catch (e: Throwable) {}
            try { SpoofDetector.flushLog() } catch (e: Throwable) {}
        }
    }
}
