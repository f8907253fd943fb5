/*
 * Suspends until one item arrives on the owner's commandChannel, discards it and returns true.
 */
package app.usb

import kotlinx.coroutines.CoroutineScope

class ReceiveLambda2(private val owner: BluetoothGpsConnection) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        val channel = owner.commandChannel
        channel.receive()
        return true
    }
}
