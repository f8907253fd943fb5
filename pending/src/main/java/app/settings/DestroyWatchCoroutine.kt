package app.settings

import androidx.lifecycle.T_2
import androidx.lifecycle.n_2

internal class DestroyWatchCoroutine(private val owner: SettingsFragment) {
    suspend fun invoke() {
        // Not passed on to the call below.
        val state: n_2
        state = n_2.DESTROYED
        // Event collection runs here for the owner fragment through T_2.f.
        T_2.f(
            owner,
        ) { StateCollectCoroutine(owner).invoke() }
    }
}
