/*
 * Shuts down each vehicle adapter connection in turn by disconnecting, stopping or releasing it.
 * Each step has its own try, so a failure in one step does not skip the steps after it.
 */
package app.tracking

import app.buffer.AdapterConnector
import app.buffer.CarPropertyInterface
import app.buffer.FytHiworldConnection
import app.buffer.GwmAdapterInterface
import app.buffer.VendorAdaptor
import org.velneno.hwgps.service.MainService

suspend fun shutdownServices(service: MainService) {
    // Fails fast if the service was never set up.
    val tracker = service.tracker
    try {
        // Catching Throwable also covers errors such as a missing class, not only exceptions.
        CarPropertyInterface.disconnect()
    } catch (_: Throwable) {
        /* absent */
    }
    try {
        AdapterConnector.disconnect()
    } catch (_: Throwable) {
        /* absent */
    }
    try {
        FytHiworldConnection.disconnect()
    } catch (_: Throwable) {
        /* absent */
    }
    try {
        GwmAdapterInterface.stop(service.applicationContext)
    } catch (_: Throwable) {
        /* absent */
    }
    try {
        VendorAdaptor.release(service.applicationContext)
    } catch (_: Throwable) {
        /* absent */
    }
}
