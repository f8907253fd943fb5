/*
 * Suspends until the owner's command queue yields an item, discards it, and returns true.
 */
package app.usb

import kotlinx.coroutines.CoroutineScope

class ReceiveLambda(
    private val owner: UsbSerialMonitor,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope): Boolean {
        owner.commandQueue.receive()
        return true
    }
}
