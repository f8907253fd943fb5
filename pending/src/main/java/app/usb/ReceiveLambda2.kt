package app.usb

import e2.y_2

class ReceiveLambda2(private val owner: BluetoothGpsConnection) {
    suspend operator fun invoke(scope: y_2): Boolean {
        val channel = owner.commandChannel
        channel.receive()
        return true
    }
}
