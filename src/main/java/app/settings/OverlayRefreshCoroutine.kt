/*
 * When invoked, refreshes the summary page's diagnostics overlay views.
 */
package app.settings

internal class OverlayRefreshCoroutine(private val owner: SummaryFragment) {
    suspend fun invoke() {
        owner.updateDiagnosticsOverlayViews()
    }
}
