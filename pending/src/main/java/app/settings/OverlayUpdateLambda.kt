package app.settings

import e2.y_2

internal class OverlayUpdateLambda(
    private val owner: SummaryFragment
) {
    suspend operator fun y_2.invoke() {
        // Only delegates to the owner's diagnostics overlay update.
        owner.updateDiagnosticsOverlayViews()
    }
}
