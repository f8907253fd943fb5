/*
 * Restores an overlay icon after its animation: end and cancel both clear
 * FloatingOverlay.runningSet, make the image visible and set the icon that OverlayIcons picks for
 * iconKey and iconSet. A cancelled animation therefore leaves the same final state as one that
 * finished.
 */
package app.overlay

import android.animation.Animator
import android.view.View
import android.widget.ImageView
import app.tracking.DrStatusData

class ImageViewAnimatorListener(
    private val imageView: ImageView,
    private val iconKey: String,
    private val iconSet: DrStatusData
) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        FloatingOverlay.runningSet = null
        imageView.visibility = View.VISIBLE
        imageView.setImageResource(OverlayIcons.getIconRes(iconKey, iconSet))
    }

    override fun onAnimationCancel(animation: Animator) {
        FloatingOverlay.runningSet = null
        imageView.visibility = View.VISIBLE
        imageView.setImageResource(OverlayIcons.getIconRes(iconKey, iconSet))
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
