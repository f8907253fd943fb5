package app.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

// Helper class to wait for fragment destruction
class LifecycleWaiter(private val fragment: SettingsFragment) {
    suspend fun await() {
        fragment.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The poller keeps looping until this block's scope is cancelled.
            with(ConnectionPoller(fragment)) { poll() }
        }
    }
}
