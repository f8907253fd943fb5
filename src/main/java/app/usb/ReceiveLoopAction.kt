/*
 * Suspends until one value arrives on resyncTrigger, then returns and discards it.
 */
package app.usb

internal class ReceiveLoopAction(private val owner: TimeSyncClient) {
    suspend operator fun invoke() {
        owner.resyncTrigger.receive()
    }
}
