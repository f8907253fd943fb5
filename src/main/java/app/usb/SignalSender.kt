package app.usb

import app.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Signal 9 from the USB bridge (the module is ready for more data): wakes the transfer waiting on
 * the command queue.
 */
class SignalSender(
    private val owner: UsbSerialMonitor,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Logger.instance.debug("UsbSerialMonitor: signal")
        // send suspends until a transfer takes the signal.
        owner.commandQueue.send(Unit)
    }
}
