/*
 * Finishes a view's size animation when it ends. Mode 0 returns the height to WRAP_CONTENT and
 * requests layout. Any other mode hides the view with GONE and also resets its height, so the view
 * measures to its content when shown again.
 */
package app.settings

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.FrameLayout

class ViewCollapseListener(val target: View, val mode: Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animator: Animator) {
        when (mode) {
            0 -> {
                target.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
                target.requestLayout()
            }
            else -> {
                target.visibility = View.GONE
                target.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            }
        }
    }
}
