/*
 * Runs a session that only tracks connection state and a set of saved preferences. Connection
 * events flip the inherited started flag and publish a BtStateChanged. refresh then marks the
 * controller ready once three stored preferences are all non-empty. Commands are accepted but do
 * nothing, and stop cancels the coroutine scope before feeding a NullCommand through processEvent.
 */
package app.usb

import app.strings.StringDecoder
import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.device.model.BaseFix
import app.device.model.BtStateChanged
import app.device.model.CarEvent
import app.device.model.ConnectionState2
import app.device.model.NullCommand
import app.log.Logger
import app.setup.DeviceHelper
import app.tracking.DeadReckoningProvider
import app.tracking.GattEvent
import app.tracking.GpsSessionBase
import app.service.ServiceHost
import kotlinx.coroutines.cancel

class TimeSyncController(
    val context: Context,
    owner: MutableLiveData<BaseFix>,
    store: ServiceHost,
    provider: DeadReckoningProvider
) : GpsSessionBase(owner, store, provider) {
    var ready = false

    override fun stop() {
        // The scope is cancelled first, so processEvent(NullCommand) runs after coroutines
        // launched in it have been cancelled.
        scope.cancel()
        processEvent(NullCommand)
    }

    override suspend fun refresh() {
        // Nothing is read before a connection is seen, and once ready is set, later refreshes
        // return at once.
        if (!started || ready) return

        val firstPref = DeviceHelper.getPrefString(
            context,
            StringDecoder.decode(-8854401468782361539L),
            StringDecoder.decode(-8854401550386740163L)
        )
        val secondPref = DeviceHelper.getPrefString(
            context,
            StringDecoder.decode(-8854401554681707459L),
            StringDecoder.decode(-8854401623401184195L)
        )
        val thirdPref = DeviceHelper.getPrefString(
            context,
            StringDecoder.decode(-8854401627696151491L),
            StringDecoder.decode(-8854401726480399299L)
        )
        // Each preference must be present and non-empty; one blank value leaves ready false, and
        // the check repeats on the next refresh.
        if (firstPref != null && firstPref.isNotEmpty() && secondPref != null && secondPref.isNotEmpty() &&
            thirdPref != null && thirdPref.isNotEmpty()
        ) {
            Logger.instance.info(StringDecoder.decode(-8854401730775366595L))
            ready = true
        }
    }

    override fun handleRequest(request: GattEvent) {
        when (request) {
            // On connect the message goes out before started becomes true; on disconnect started
            // is cleared before the message goes out.
            GattEvent.CONNECTED -> {
                dispatchMessage(BtStateChanged(ConnectionState2.CONNECTED))
                started = true
            }
            GattEvent.DISCONNECTED -> {
                started = false
                dispatchMessage(BtStateChanged(ConnectionState2.DISCONNECTED))
            }
            else -> {}
        }
    }

    override suspend fun executeCommand(command: CarEvent) {
    }
}
