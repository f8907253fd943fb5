/*
 * Suspends in the session clock's awaitOfflineFeedWindow with ControllerCallback(owner, 5) and
 * returns its result.
 */
package app.usb

internal class OfflineFeedWindowAction(private val owner: DeviceSession) {
    suspend operator fun invoke(): Any? = owner.clockSync.awaitOfflineFeedWindow(ControllerCallback(owner, 5))
}
