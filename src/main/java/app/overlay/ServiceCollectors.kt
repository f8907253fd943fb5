package app.overlay

import app.device.model.BaseFix
import app.device.model.ConnectionState
import app.device.model.TrackedLocation
import app.tracking.ServiceState
import kotlinx.coroutines.flow.FlowCollector

/** The HUD's collector of MainService.eventFlow: each position shows its speed. */
internal object ServiceEventHandler : FlowCollector<BaseFix> {
    override suspend fun emit(value: BaseFix) {
        if (value is TrackedLocation) HudOverlay.updateSpeed(value.speed)
    }
}

/** The HUD's collector of MainService.serviceStates (link health): the status icon. */
internal object ReadClipboardBlock : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        HudOverlay.updateStatusIcon(value)
    }
}

/** The HUD's collector of MainService.stateFlow: the indicator. */
internal class ServiceStateCollector : FlowCollector<ServiceState> {
    override suspend fun emit(value: ServiceState) {
        HudOverlay.serviceState = value
        HudOverlay.updateIndicator()
    }
}

/** An update-check snapshot arrived (ServiceEventListener): the indicator shows an available update. */
internal fun handleServiceUpdate() {
    HudOverlay.updateIndicator()
}
