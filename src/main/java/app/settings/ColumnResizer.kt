/*
 * Works out how much horizontal room the three summary columns have, scales their widths by one
 * shared factor to fit that room, and applies the widths through SummaryFragment.setColumnWidth.
 * The widths are held in IntRef holders that the caller also holds, so the caller reads the scaled
 * values written here afterwards.
 */
package app.settings

import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import app.hints.SettingsSpec
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * Scales the three column widths so that they fit into the available width.
 */
class ColumnResizer(
    private val container: LinearLayout,
    private val owner: SummaryFragment,
    private val sizing: SettingsSpec,
    private val fillWidth: Boolean,
    private val leftPanel: LinearLayout?,
    private val rightPanel: LinearLayout,
    private val firstWidth: Ref.IntRef,
    private val gap: Int,
    private val secondWidth:Ref.IntRef,
    private val thirdWidth: Ref.IntRef,
    private val firstColumn: LinearLayout,
    private val secondColumn: LinearLayout,
    private val thirdColumn: LinearLayout,
) : Runnable {
    override fun run() {
        val parentView = container.parent as? View

        val root = parentView ?: owner.rootView
        val marginPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            6f,
            owner.requireContext().resources.displayMetrics
        ).toInt()

        // The room is the root width minus a 6dp margin on each side and the container's
        // horizontal padding. Before layout the root width reads 0, so the result is negative and
        // the clamp below makes it 0.
        var available = root.width - marginPx * 2 - container.paddingLeft - container.paddingRight
        available = max(0, available)
        if (!fillWidth) {
            // Limit the width to the space left of the right panel
            val leftWidth = leftPanel?.let { left ->
                val spacing = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    sizing.kpiIconsToChipsSpacingDp.toFloat(),
                    owner.requireContext().resources.displayMetrics
                ).toInt()
                // If leftPanel is null, the room computed from the root is kept.
                val leftWidth = left.width - rightPanel.width - spacing - container.paddingLeft - container.paddingRight
                max(0, leftWidth)
            }
            available = leftWidth ?: available
        }

        val total = firstWidth.element + gap + secondWidth.element + gap + thirdWidth.element
        // The gaps count towards the total but are not scaled, and zero room leaves the widths as
        // they were. Example: widths 100, 200 and 300 with gap 10 give a total of 620; a room of
        // 310 gives scale 0.5, so the widths become 50, 100 and 150 after toInt truncates them.
        if (available > 0) {
            val scale = available.toFloat() / total
            firstWidth.element = (firstWidth.element * scale).toInt()
            secondWidth.element = (secondWidth.element * scale).toInt()
            thirdWidth.element = (thirdWidth.element * scale).toInt()
        }
        SummaryFragment.setColumnWidth(gap,firstColumn,firstWidth.element,true)
        SummaryFragment.setColumnWidth(gap,secondColumn,secondWidth.element,false)
        SummaryFragment.setColumnWidth(gap,thirdColumn,thirdWidth.element,false)
    }

}
