/*
 * Collects the owner's view model stateFlow, passing each value to a FlowEmitter for that owner.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope

class StateFlowCollector(private val owner: FirmwareSettingsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.viewModel.stateFlow.collect(FlowEmitter(owner))
    }
}
