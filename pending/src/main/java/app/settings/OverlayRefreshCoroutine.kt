package app.settings

/**
 * This makes the same single call as OverlayUpdateCoroutine.
 */
internal class OverlayRefreshCoroutine(private val owner: ConfigFragment) {
    suspend fun invoke() {
        owner.updateDiagnosticsOverlayViews()
    }
}
