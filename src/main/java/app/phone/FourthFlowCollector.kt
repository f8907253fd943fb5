package app.phone

import kotlinx.coroutines.CoroutineScope

/**
 * Collects [PhonePoller.statusStoreView] into a [ChangeEmitter] bound to the hub sink; the flow never completes.
 */
class FourthFlowCollector(
    private val source: PhonePoller,
    private val sink: PhoneObservationHub,
) {
    /**
     * Returns only if the flow completes, otherwise when cancelled; scope is unused.
     */
    suspend fun run(scope: CoroutineScope) {
        source.statusStoreView.collect(ChangeEmitter(sink))
    }
}
