package app.usb

/**
 * Delegates to the owner's state machine; the result is returned untyped.
 */
internal class OfflineFeedWindowAction(private val owner: BluetoothGpsConnection) {
    suspend operator fun invoke(): Any? = owner.stateMachine.awaitOfflineFeedWindow(ConnectionCallback(owner, 5))
}
