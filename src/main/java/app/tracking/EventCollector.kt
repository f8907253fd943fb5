package app.tracking

import kotlinx.coroutines.flow.FlowCollector
import org.velneno.hwgps.service.MainService

/** Shows each service state in the foreground notification. */
class EventCollector(private val service: MainService) : FlowCollector<ServiceState> {
    override suspend fun emit(value: ServiceState) {
        service.updateNotification(value)
    }
}
