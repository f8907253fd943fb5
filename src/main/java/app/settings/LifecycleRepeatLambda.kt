package app.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The status page's collectors while it is started: service UI state and the link/cache events. */
class LifecycleRepeatLambda(private val owner: SummaryFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch { owner.viewModel.satelliteFlowView.collect(StateCollector(owner)) }
        scope.launch { owner.viewModel.sourceFlowView.collect(StateEventCollector2(owner)) }
    }
}
