/*
 * Runs the client's HTTP loop and returns whatever that call yields.
 */
package app.usb

internal class HttpLoopAction(private val owner: TimeSyncClient) {
    suspend operator fun invoke() = owner.httpLoop()
}
