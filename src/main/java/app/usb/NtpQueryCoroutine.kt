package app.usb

import kotlinx.coroutines.CoroutineScope
import java.util.Date

/**
 * One NTP query as a coroutine body; any failure yields null. Takes the
 * attempt's CloseGuard so that an attempt that overruns its budget can be
 * aborted.
 */
internal class NtpQueryCoroutine(
    private val host: String,
    private val abortHandle: CloseGuard,
) : suspend (CoroutineScope) -> Date? {
    override suspend fun invoke(scope: CoroutineScope): Date? {
        // runCatching catches any Throwable, including cancellation, so this body never throws.
        return runCatching { NetworkTimeSource.ntpQuery(host, abortHandle) }.getOrNull()
    }
}
