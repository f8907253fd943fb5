package app.usb

/**
 * Waits for the offline feed window of the connection's time sync client.
 */
internal class OfflineWindowWait(private val owner: DeviceSession) {

    /**
     * Returns false after 8 s, or once the probe condition stops holding.
     */
    suspend operator fun invoke(): Boolean =
        owner.clockSync.awaitOfflineFeedWindow(ControllerCallback(owner, 4))
}
