/*
 * For each sample, posts handleServiceUpdate onto the main dispatcher in HudOverlay's scope; the
 * snapshot itself is not passed on, and nothing runs if that scope is null.
 */
package app.overlay

import app.tracking.SampleListener
import app.tracking.UpdatesSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ServiceEventListener : SampleListener {

    override fun onSample(snapshot: UpdatesSnapshot) {
        HudOverlay.scope?.launch(Dispatchers.Main) {
            handleServiceUpdate()
        }
    }
}
