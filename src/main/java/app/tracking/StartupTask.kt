package app.tracking

import kotlinx.coroutines.CoroutineScope

/** Work launched on LocationTracker.monitorScope; kind 2 follows the end of manual diagnostics logging. */
class StartupTask(private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            // Puts the route-matching state into the tracker log and flushes the spoof log.
            2 -> {
                runDiagnosticsUpload()
                SpoofDetector.flushLog()
            }
            else -> {}
        }
    }
}
