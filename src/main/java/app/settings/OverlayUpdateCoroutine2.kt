package app.settings

import kotlinx.coroutines.CoroutineScope

/** Coroutine block that refreshes the diagnostics overlay views. */
class OverlayUpdateCoroutine2(
    private val fragment: SummaryFragment,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is unused. Each run performs one overlay refresh.
        fragment.updateDiagnosticsOverlayViews()
    }
}
