/*
 * Draws each progress hint state into a progress panel. A null or invisible state hides the panel.
 * Any non-null state fills in the title, message, percent text and a determinate bar.
 */
package app.setup

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.hints.State
import app.settings.ClickListener
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.flow.FlowCollector
import org.velneno.hwgps.MainActivity

internal class ProgressSink(
    private val rootView: View,
    private val titleView: TextView,
    private val detailView: TextView,
    private val percentView: TextView,
    private val progressIndicator: LinearProgressIndicator,
    private val cancelButton: View,
    private val activity: MainActivity,
) : FlowCollector<State?> {

    override suspend fun emit(state: State?) {
        rootView.visibility = if (state != null && state.visible) View.VISIBLE else View.GONE
        // A non-null state that is invisible still updates the texts while the panel stays hidden.
        state ?: return
        val current = state.percent
        titleView.text = state.title
        detailView.text = state.message
        // For example, percent 40 shows "40%" and sets the bar to 40.
        percentView.text = "${current}%"
        progressIndicator.isIndeterminate = false
        progressIndicator.progress = current
        // The cancel button is hidden on every emission, even though its label and listener are
        // set again.
        cancelButton.visibility = View.GONE
        (cancelButton as? Button)?.text = activity.getString(android.R.string.cancel)
        cancelButton.setOnClickListener(ClickListener(1))
    }
}
