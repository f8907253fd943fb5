package app.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun SettingsFragment.destroyAwait() {
    repeatOnLifecycle(Lifecycle.State.DESTROYED) {
        FlowCollectLambda(this@destroyAwait)
    }
}
