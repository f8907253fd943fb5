/*
 * Returns NetworkTimeSource.httpNow's untyped result, given NegatedFlag(owner, 0).
 */
package app.usb

internal class HttpNowAction(private val owner: TimeSyncClient) {
    suspend operator fun invoke(): Any? = NetworkTimeSource.httpNow(NegatedFlag(owner, 0))
}
