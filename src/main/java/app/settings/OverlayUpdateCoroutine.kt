/*
 * When invoked, refreshes the summary page's diagnostics overlay views, as OverlayRefreshCoroutine
 * does.
 */
package app.settings

internal class OverlayUpdateCoroutine(private val owner: SummaryFragment) {
    suspend fun invoke() {
        owner.updateDiagnosticsOverlayViews()
    }
}
