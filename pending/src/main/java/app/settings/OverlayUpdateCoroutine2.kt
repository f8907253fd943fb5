package app.settings

import e2.y_2

/** Coroutine block that refreshes the diagnostics overlay views. */
class OverlayUpdateCoroutine2(
    private val fragment: ConfigFragment,
) : suspend (y_2) -> Unit {

    override suspend fun invoke(scope: y_2) {
        // The scope argument is unused. Each run performs one overlay refresh.
        fragment.updateDiagnosticsOverlayViews()
    }
}
