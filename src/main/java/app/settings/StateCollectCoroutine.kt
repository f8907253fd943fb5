/*
 * Suspends while collecting the settings view model's events, passing each to a
 * StateEventCollector.
 */
package app.settings

internal class StateCollectCoroutine(private val owner: SettingsFragment) {
    suspend fun invoke() {
        owner.viewModel()
            .events
            .collect(StateEventCollector(owner))
    }
}
