/*
 * Returns NetworkTimeSource.ntpNow's untyped result, given NegatedFlag(owner, 1).
 */
package app.usb

internal class NtpNowAction(private val owner: TimeSyncClient) {
    suspend operator fun invoke(): Any? = NetworkTimeSource.ntpNow(NegatedFlag(owner, 1))
}
