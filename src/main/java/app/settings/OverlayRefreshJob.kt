/*
 * Exposes SummaryFragment.updateDiagnosticsOverlayViews as a suspend run() that a coroutine can
 * call.
 */
package app.settings

class OverlayRefreshJob(private val host: SummaryFragment) {
    suspend fun run() {
        host.updateDiagnosticsOverlayViews()
    }
}
