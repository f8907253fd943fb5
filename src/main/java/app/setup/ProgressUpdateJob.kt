/*
 * Keeps the views of a progress panel. collectProgress suspends while it collects HintController's
 * config flow into a ProgressSink built from those views, so the panel shows every emitted state.
 */
package app.setup

import android.view.View
import android.widget.TextView
import app.hints.HintController
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.velneno.hwgps.MainActivity

class ProgressUpdateJob(
    private val rootView: View,
    private val titleView: TextView,
    private val detailView: TextView,
    private val percentView: TextView,
    private val progressIndicator: LinearProgressIndicator,
    private val cancelButton: View,
    private val activity: MainActivity,
) {
    suspend fun collectProgress() {
        HintController.configFlow.collect(ProgressSink(rootView, titleView, detailView, percentView, progressIndicator, cancelButton, activity))
    }
}
