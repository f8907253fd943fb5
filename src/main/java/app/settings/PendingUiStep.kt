package app.settings

import app.hints.HintController
import kotlinx.coroutines.coroutineScope

/** Before a config download: the hint bar is set up (HintConfigJob) and shown at 0 %. */
class PendingUiStep(private val kind: Int) {
    suspend fun run() {
        coroutineScope { HintConfigJob()(this) }
        HintController.showHint(0)
    }
}
