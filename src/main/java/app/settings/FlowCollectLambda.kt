/*
 * Coroutine block that collects the view model's state flow with a FindMeResult collector.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope

internal class FlowCollectLambda(private val owner: SettingsFragment) {
    suspend operator fun CoroutineScope.invoke() {
        owner.viewModel().stateFlow.collect(FindMeResult(owner))
    }
}
