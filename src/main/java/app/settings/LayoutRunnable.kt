/*
 * Runs one of four deferred UI tasks on SummaryFragment, chosen by kind. Kind 0 sizes the action
 * bar to 80% of its parent's width. Kind 1 resets to the chart and may show the overlay. Kind 2
 * launches the overlay update on the view lifecycle scope. Any other kind updates padding. Every
 * kind except 0 swallows all throwables.
 */
package app.settings

import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import app.tracking.LocationTracker
import kotlinx.coroutines.launch

class LayoutRunnable(private val kind: Int, private val host: SummaryFragment) : Runnable {

    override fun run() {
        when (kind) {
            0 -> if(host.actionBar.parent is View) {
                // Action bar takes 80% of the parent's width
                val w = ((host.actionBar.parent as View).width * 0.8f).toInt()
                // The cast assumes the action bar sits in a FrameLayout; this case has no try
                // block, so another layout type throws here.
                val lp = host.actionBar.layoutParams as FrameLayout.LayoutParams
                lp.width = w
                // Assigning the params back makes the view request a new layout with the new
                // width.
                host.actionBar.layoutParams = lp
            }
            1 -> {
                try {
                    if (host.state == BannerState.READY) {
                        host.resetToChart()
                        // The overlay is shown only when the chart was reset from READY,
                        // LocationTracker is calibrated and the host has no status text.
                        if(LocationTracker.calibrated2 && host.getStatusText() == null) {
                            host.showOverlay()
                        }
                    }
                } catch(e: Throwable) {
                   // Suppress
                }
            }
            2 -> {
                 try {
                    // viewLifecycleOwner throws when the fragment has no view; the catch absorbs
                    // that case.
                    host.viewLifecycleOwner.lifecycleScope.launch { host.overlayUpdateLambda() }
                } catch(e: Throwable) {
                   // Suppress
                }
            }
            else -> {
                try {
                    host.updatePadding()
                } catch(e: Throwable) {
                   // Suppress
                }
            }
        }
    }
}
