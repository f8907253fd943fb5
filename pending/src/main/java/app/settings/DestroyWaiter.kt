package app.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope

class DestroyWaiter(private val owner: FirmwareSettingsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends inside repeatOnLifecycle on the owner for the DESTROYED state.
        owner.repeatOnLifecycle(Lifecycle.State.DESTROYED, StateFlowCollector(owner))
    }
}
