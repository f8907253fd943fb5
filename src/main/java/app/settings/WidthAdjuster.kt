package app.settings

import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout

/**
 * Sizes the container to its parent's width minus side margins, clamped between minWidth and
 * baseWidth; mode 0 uses 8dp per side, others 16dp.
 */
class WidthAdjuster(
    private val adapter: SummaryFragment,
    private val baseWidth: Int,
    private val minWidth: Int,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val v = adapter.container
                // Falls back to baseWidth when the container has no View parent.
                val parentWidth = (v.parent as? View)?.width ?: baseWidth
                val paddingPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    adapter.requireContext().resources.displayMetrics
                ).toInt()
                val desired = parentWidth - paddingPx * 2
                val capped = maxOf(desired, minWidth)
                // Example: parent 1080px at density 2.75 gives 22px margins and desired 1036; with
                // minWidth 600 and baseWidth 900 the width is 900. coerceIn throws if minWidth
                // exceeds baseWidth.
                val target = capped.coerceIn(minWidth, baseWidth)
                // The cast throws ClassCastException unless the container's parent is a
                // FrameLayout.
                val lp = v.layoutParams as FrameLayout.LayoutParams
                lp.width = target
                // Reassigning the params triggers a new layout pass with the new width.
                v.layoutParams = lp
            }
            else -> {
                val v = adapter.container
                val pw = (v.parent as? View)?.width ?: baseWidth
                val pad = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16f,
                    adapter.requireContext().resources.displayMetrics
                ).toInt()
                val avail = pw - pad * 2
                val floor = maxOf(avail, minWidth)
                val ratio = (floor.coerceIn(minWidth, baseWidth) * 1.0f).toInt()
                val target = ratio.coerceAtMost(floor)
                val lp = v.layoutParams as FrameLayout.LayoutParams
                lp.width = target
                v.layoutParams = lp
            }
        }
    }
}
