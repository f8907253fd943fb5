/*
 * Hands every event from the service's eventFlow to ServiceEventHandler, suspending for as long as
 * the flow keeps emitting.
 */
package app.overlay

import kotlinx.coroutines.CoroutineScope
import org.velneno.hwgps.service.MainService

internal class ServiceEventCollector(private val service: MainService) {
    suspend operator fun invoke(scope: CoroutineScope) {
        service.eventFlow.collect(ServiceEventHandler)
    }
}
