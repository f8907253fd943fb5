/*
 * Suspend block that refreshes the summary fragment's diagnostics overlay views when run.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope

class UpdateOverlayLambda(val activity: SummaryFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.updateDiagnosticsOverlayViews()
    }
}
