/*
 * Highlights the detailsLayout entry for the section currently scrolled to, on every scroll
 * change. It walks the visible tagged views listed in pendingItems and picks the last one whose
 * top is within 10 px of scrollY. Near the bottom it forces the last entry. The active TextView
 * gets a rounded background and the active color, and the others are reset.
 */
package app.settings

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

class ScrollHighlightListener(private val owner: SettingsFragment) : ViewTreeObserver.OnScrollChangedListener {
    override fun onScrollChanged() {
        if (!owner.isAttached()) return
        val layout = owner.detailsLayout ?: return

        val scrollY = owner.scrollView?.scrollY ?: 0
        val maxScroll = Math.max(owner.container.height - (owner.scrollView?.height ?: 0), 0)

        var visibleIndex = -1
        var activeSectionIndex = 0

        for (pair in owner.pendingItems) {
            val view = owner.container.findViewWithTag<View>(pair.second)
            if (view != null && view.visibility == View.VISIBLE) {
                // Only visible sections are counted, so hidden ones do not shift the index; with
                // scrollY 300 and visible tops 0, 250 and 600, the result is 1.
                visibleIndex++
                if (view.top <= scrollY + 10) {
                    activeSectionIndex = visibleIndex
                }
            }
        }

        // Within 10 px of the bottom, the last child is chosen even if its section top never
        // reaches scrollY.
        if (scrollY >= maxScroll - 10) {
            activeSectionIndex = Math.max(layout.childCount - 1, 0)
        }

        // This is 12 dp in pixels, for example 36 px at density 3.
        val cornerRadius = owner.resources.displayMetrics.density * 12f
        // Colors are resolved from theme attributes, with fallbacks
        val bgDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            this.cornerRadius = cornerRadius
            setColor(owner.resolveColorAttr(2130968876, Color.WHITE))
        }

        val textActiveColor = owner.resolveColorAttr(2130968863, Color.BLUE)
        val textInactiveColor = owner.resolveColorAttr(2130968856, Color.DKGRAY)

        for (index in 0 until layout.childCount) {
            val view = layout.getChildAt(index)
            if (view is TextView) {
                if (index == activeSectionIndex) {
                    view.background = bgDrawable
                    view.setTextColor(textActiveColor)
                } else {
                    view.background = null
                    view.setTextColor(textInactiveColor)
                }
            }
        }
    }
}
