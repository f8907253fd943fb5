/*
 * Both kinds run the same code: the animated value becomes the height in the view's layoutParams,
 * and a relayout is requested.
 */
package app.settings

import android.animation.ValueAnimator
import android.view.View

/**
 * Applies the ValueAnimator's current numeric value to one target view's layout height.
 */
internal class AnimatorHeightListener(private val view: View, private val kind: Int) :
    ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        when (kind) {
            0 -> runLottieHeightCallback(animation)
            else -> runChartHeightCallback(animation)
        }
    }


    private fun runChartHeightCallback(animation: ValueAnimator?) {
        val view = this.view

        val lp = view.layoutParams
        val value = animation!!.animatedValue
        // The animator must produce Int values, for example from ValueAnimator.ofInt; float values
        // fail this cast.
        lp.height = value as Int
        // Without requestLayout the new height would be stored but not measured or drawn.
        view.requestLayout()
    }

    private fun
            runLottieHeightCallback(animation: ValueAnimator?) {

        val view = this.view

        val lp = view.layoutParams
        val value = animation!!.animatedValue
        lp.height = value as Int
        view.requestLayout()
    }
}
