/*
 * Forwards every value of the service's stateFlow to an EventCollector, suspending while it
 * collects.
 */
package app.tracking

import kotlinx.coroutines.CoroutineScope
import org.velneno.hwgps.service.MainService

class ServiceStateCollector(
    private val service: MainService
) {
    suspend fun CoroutineScope.collect() {
        service.stateFlow.collect(EventCollector(service))
    }
}
