/*
 * Runs a GPS session around an ApiRoute worker. start creates and starts the worker, and stop
 * cancels the session scope, sends NullCommand through processEvent and stops the worker.
 * Connection events switch started.
 */
package app.usb

import androidx.lifecycle.MutableLiveData
import app.debuglog.CallbackDispatcher
import app.device.model.BaseFix
import app.device.model.CarEvent
import app.device.model.NullCommand
import app.tracking.ApiRoute
import app.tracking.DeadReckoningProvider
import app.tracking.GattEvent
import app.tracking.GpsSessionBase
import app.service.ServiceHost
import kotlinx.coroutines.cancel

class NetworkTimeService(lifecycle: MutableLiveData<BaseFix>, host: ServiceHost, provider: DeadReckoningProvider) :
    GpsSessionBase(lifecycle, host, provider) {

    /**
     * This is assigned only in start, so stop must follow start, or reading it throws.
     */
    lateinit var worker: ApiRoute

    override suspend fun refresh() {
    }

    override fun stop() {
        scope.cancel()
        processEvent(NullCommand)
        // shut the server down: its socket, every open connection, then its thread
        worker.stop()
    }

    override fun start() {
        super.start()
        worker = ApiRoute(CallbackDispatcher(this, 11))
        // A failing start is only printed, and worker stays assigned for stop.
        try {
            worker.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override suspend fun executeCommand(event: CarEvent) {}

    /**
     * Only CONNECTED and DISCONNECTED change started, and other events are ignored.
     */
    override fun handleRequest(event: GattEvent) {
        when(event) {
            GattEvent.CONNECTED -> started = true
            GattEvent.DISCONNECTED -> started = false
            else -> {}
        }
    }
}
