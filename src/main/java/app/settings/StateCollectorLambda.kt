/*
 * Collects the GNSS view model's stateFlowView into a MatchContinuation bound to the fragment.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope

class StateCollectorLambda(
    val fragment: SettingsFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        SettingsFragment.SECTION_TITLES
        fragment.gnssViewModel().stateFlowView.collect(MatchContinuation(fragment))
    }
}
