/*
 * Collects the summary fragment's state only while it is at least STARTED.
 */
package app.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun SummaryFragment.destroyAwaitState() {
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        observeState()
    }
}
