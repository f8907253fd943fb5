package app.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope

class DestroyedFragmentLambda(val fragment: SettingsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Collects the state flow through a StateCollectorLambda while the fragment is started.
        fragment.repeatOnLifecycle(Lifecycle.State.STARTED, StateCollectorLambda(fragment))
    }
}
