package app.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope

class LifecycleDestroyJob(private val owner: SummaryFragment) {
    suspend fun CoroutineScope.invoke() {
        val n = Lifecycle.State.STARTED
        val g = owner
        // Runs the fragment's periodic refresh while it is started.
        g.repeatOnLifecycle(n) { with(PeriodicRefreshJob(g)) { invoke() } }
    }
}
