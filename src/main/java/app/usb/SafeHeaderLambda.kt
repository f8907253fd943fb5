/*
 * Queries the host's header time through the close guard; any thrown failure becomes a null
 * result.
 */
package app.usb

import kotlinx.coroutines.CoroutineScope

class SafeHeaderLambda(
    private val host: String,
    private val closeGuard: CloseGuard
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope): HeaderTime? {
        return runCatching {
            NetworkTimeSource.httpHeaderQuery.invoke(host, closeGuard)
        }.getOrNull()
    }
}
