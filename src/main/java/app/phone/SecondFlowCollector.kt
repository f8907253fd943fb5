package app.phone

import kotlinx.coroutines.CoroutineScope

/**
 * Collects [PhonePoller.slicesStoreView] into an [EventEmitter] bound to the hub sink.
 */
class SecondFlowCollector(
    private val source: PhonePoller,
    private val sink: PhoneObservationHub,
) {
    /**
     * Suspends until the store flow ends or is cancelled; scope unused.
     */
    suspend fun run(scope: CoroutineScope) {
        source.slicesStoreView.collect(EventEmitter(sink))
    }
}
