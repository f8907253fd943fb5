package app.phone

import kotlinx.coroutines.CoroutineScope

/**
 * Collects [PhonePoller.statusFlowView] into a [StateEmitter] bound to the hub sink; the flow never completes.
 */
class ThirdFlowCollector(
    private val source: PhonePoller,
    private val sink: PhoneObservationHub,
) {
    /**
     * Returns only if the flow completes, otherwise when cancelled; scope unused.
     */
    suspend fun run(scope: CoroutineScope) {
        source.statusFlowView.collect(StateEmitter(sink))
    }
}
