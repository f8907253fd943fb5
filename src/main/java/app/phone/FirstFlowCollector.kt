package app.phone

import kotlinx.coroutines.CoroutineScope

/** Collects [PhonePoller.slicesFlowView] into a [RecordEmitter] bound to the hub sink. */
class FirstFlowCollector(
    private val source: PhonePoller,
    private val sink: PhoneObservationHub,
) {
    /**
     * Suspends until the flow ends or is cancelled; scope unused.
     */
    suspend fun run(scope: CoroutineScope) {
        source.slicesFlowView.collect(RecordEmitter(sink))
    }
}
