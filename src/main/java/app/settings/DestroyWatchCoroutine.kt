package app.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal class DestroyWatchCoroutine(private val owner: SettingsFragment) {
    suspend fun invoke() {
        // Events are collected while the page is started.
        val state: Lifecycle.State
        state = Lifecycle.State.STARTED
        // Event collection runs here for the owner fragment.
        owner.repeatOnLifecycle(
            state,
        ) { StateCollectCoroutine(owner).invoke() }
    }
}
