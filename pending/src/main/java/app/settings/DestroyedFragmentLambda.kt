package app.settings

import kotlinx.coroutines.CoroutineScope

class DestroyedFragmentLambda(val fragment: SettingsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes the fragment and a new StateCollectorLambda built from that same fragment.
        androidx.lifecycle.T_2.f(fragment, StateCollectorLambda(fragment))
    }
}
