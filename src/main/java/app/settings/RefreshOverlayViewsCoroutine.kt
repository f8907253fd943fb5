/*
 * Private suspend extension that only calls SummaryFragment.updateDiagnosticsOverlayViews.
 */
package app.settings

private suspend fun SummaryFragment.refreshOverlayViewsCoroutine() {
    updateDiagnosticsOverlayViews()
}
