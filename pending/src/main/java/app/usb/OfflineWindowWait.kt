package app.usb

/**
 * Waits for the offline feed window of the connection's time sync client.
 */
internal class OfflineWindowWait(private val owner: BluetoothGpsConnection) {

    /**
     * Returns false after 8 s, or once the probe condition stops holding.
     */
    suspend operator fun invoke(): Boolean =
        owner.timeSync.awaitOfflineFeedWindow(OfflineFeedProbe(owner, 4))
}
