package app.usb

import androidx.lifecycle.B_2
import app.callback.DeviceMonitorLambda
import app.device.model.CarEvent
import app.device.model.NullCommand
import app.tracking.ApiRoute
import app.tracking.DeadReckoningProvider
import app.tracking.GattEvent
import app.tracking.GpsSessionBase
import kotlinx.coroutines.cancel
import java.util.ArrayList
import java.util.logging.Level

class NetworkTimeService(lifecycle: B_2, host: h2.d_2, provider: DeadReckoningProvider) :
    GpsSessionBase(lifecycle, host, provider) {

    lateinit var worker: ApiRoute

    override suspend fun refresh() {
    }

    override fun stop() {
        // Session coroutines stop before NullCommand is processed and the server is shut down.
        scope.cancel()
        processEvent(NullCommand)
        // shut the server down: its socket, every open connection, then its thread
        val server: d2.l_2 = worker
        try {
            d2.l_2.d(server.a)
            val runner = server.c
            // Iterates over a snapshot, so the list may change while handlers are being closed.
            for (handler in ArrayList(runner.running as List<d2.a_2>)) {
                d2.l_2.d(handler.c)
                d2.l_2.d(handler.g)
            }
            // The caller blocks here until server.b finishes, when it is set.
            server.b?.join()
        } catch (e: Exception) {
            d2.l_2.g.log(Level.SEVERE, "Could not stop all connections", e)
        }
    }

    override fun start() {
        super.start()
        worker = ApiRoute(DeviceMonitorLambda(this, 11))
        try {
            worker.f()
        } catch (e: Exception) {
            // A failure of f is only printed; start still returns normally.
            e.printStackTrace()
        }
    }

    override suspend fun executeCommand(event: CarEvent) {}

    override fun handleRequest(event: GattEvent) {
        when(event) {
            // Only connect and disconnect change started; every other event is ignored.
            GattEvent.CONNECTED -> started = true
            GattEvent.DISCONNECTED -> started = false
            else -> {}
        }
    }
}
