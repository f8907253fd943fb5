package app.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope

class DestroyWaiter(private val owner: FirmwareSettingsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends inside repeatOnLifecycle on the owner, collecting while it is started.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED, StateFlowCollector(owner))
    }
}
