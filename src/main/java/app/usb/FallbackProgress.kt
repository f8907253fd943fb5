package app.usb

import kotlin.coroutines.Continuation

/** The send window of a fallback assist feed. */
class FallbackProgress(
    private val owner: DeviceSession,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = OfflineWindowWait(owner)()
}
