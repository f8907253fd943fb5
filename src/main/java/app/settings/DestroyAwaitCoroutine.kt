/*
 * Re-runs a FlowCollectLambda each time the settings fragment starts, cancelling it whenever it
 * stops.
 */
package app.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun SettingsFragment.destroyAwait() {
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        with(FlowCollectLambda(this@destroyAwait)) { invoke() }
    }
}
