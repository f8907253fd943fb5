package app.tracking

import kotlinx.coroutines.CoroutineScope

// Coroutine body that keeps collecting the owner's state flow; the collection never completes.
internal class StateCollectLambda(
    private val owner: TrackerReporter,
) : suspend (CoroutineScope) -> Unit {

    /**
     * scope is not used. Collection runs in the caller's coroutine context.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        owner.stateFlow.collect(StateCollector(owner))
    }
}
