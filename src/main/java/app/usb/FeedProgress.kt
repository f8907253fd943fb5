package app.usb

import kotlin.coroutines.Continuation

/** The send window of a sync's assist feed: the offline-feed window of the session's time sync. */
class FeedProgress(
    private val owner: DeviceSession,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = OfflineFeedWindowAction(owner)() as Boolean
}
