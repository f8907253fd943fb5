/*
 * Coroutine block that asks the summary fragment to update its diagnostics overlay views.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope

internal class OverlayUpdateLambda(
    private val owner: SummaryFragment
) {
    suspend operator fun CoroutineScope.invoke() {
        owner.updateDiagnosticsOverlayViews()
    }
}
