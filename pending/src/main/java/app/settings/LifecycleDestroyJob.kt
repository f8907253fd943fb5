package app.settings

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope

class LifecycleDestroyJob(private val owner: SummaryFragment) {
    suspend fun CoroutineScope.invoke() {
        val n = Lifecycle.State.DESTROYED
        val g = owner
        // Passes the fragment along with an ImageRefreshLoop built on that same fragment.
        androidx.lifecycle.T_2.f(g, ImageRefreshLoop(g))
    }
}
