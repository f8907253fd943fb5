package app.tracking

import android.content.Context
import android.os.SystemClock
import app.log.Logger
import app.phone.PhoneHubs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * State of the urgent phone-evidence fetch (DeviceMessageHandler kind 2 starts it, at most once
 * per second): the running job and the time of the last start.
 */
class PhoneEvidenceCoordinator(val context: Context, val scope: CoroutineScope) {
    @Volatile var cachedFix: Job? = null
    @Volatile var lastFetchTime: Long = 0L
    val nowMsProvider: () -> Long = { SystemClock.elapsedRealtime() }
}

/** One urgent poll of the phone through the hub's poller; without a running poller it does nothing. */
class PhoneEvidenceFetch(
    private val gate: PhoneEvidenceCoordinator,
    private val reason: String,
    private val isSaved: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val poller = PhoneHubs.hub.poller ?: return
        val slice = poller.poll { poller.fetchUrgent(it) }
        Logger.instance.debug("PhoneEvidenceCoordinator: fetch (%s, saved=%s) -> %s", reason, isSaved, slice.status)
    }
}
