package app.settings

import e2.y_2

internal class FlowCollectLambda(private val owner: SettingsFragment) {
    suspend operator fun y_2.invoke() {
        // Suspends while the state flow is collected; each value goes to FindMeResult.
        owner.viewModel().stateFlow.collect(FindMeResult(owner))
    }
}
