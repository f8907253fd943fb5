/*
 * Suspending callable that runs the owner's ntpLoop and ignores the scope it is given.
 */
package app.usb

import kotlinx.coroutines.CoroutineScope

class NtpLoopLambda(private val owner: TimeSyncClient) {
    suspend operator fun invoke(scope: CoroutineScope) {
        owner.ntpLoop()
    }
}
