package app.settings

import android.view.View
import app.hints.HintController

/** Kind 1: the progress footer's cancel button (ProgressSink) hides the footer's progress state. */
class ClickListener(private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        HintController.stateFlow.value = HintController.stateFlow.value?.copy(visible = false)
    }
}
