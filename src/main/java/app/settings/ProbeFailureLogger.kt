package app.settings

import app.hints.HintController

/** Progress of a config download, shown in the hint bar (null: size unknown, nothing shown). */
class ProbeFailureLogger(private val kind: Int) : (Int?) -> Unit {
    override fun invoke(percent: Int?) {
        if (percent != null) HintController.showHint(percent)
    }
}
