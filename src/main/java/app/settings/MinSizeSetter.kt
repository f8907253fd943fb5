package app.settings

import android.util.TypedValue
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat

// Sets the container's minimum size from the switch's size (56x34 dp when not measured yet),
// scaled, plus the horizontal padding on both sides
class MinSizeSetter(
    private val switchView: androidx.appcompat.widget.SwitchCompat,
    private val fragment: SettingsFragment,
    private val container: ViewGroup,
    private val scale: Float,
    private val horizontalPadding: Int
) : Runnable {
    override fun run() {
        try {
            // A width or height of 0 means not laid out yet. For example, at density 2.0 the 56 dp
            // fallback is 112 px, scale 1.5 gives 168, and padding 8 on each side makes 184.
            val w = switchView.width.takeIf { it > 0 } ?: TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, fragment.requireContext().resources.displayMetrics).toInt()
            val h = switchView.height.takeIf { it > 0 } ?: TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34f, fragment.requireContext().resources.displayMetrics).toInt()

            container.minimumWidth = (w * scale).toInt() + horizontalPadding * 2
            container.minimumHeight = (h * scale).toInt()
        } catch (e: Throwable) {
            // Sizing failures are ignored
        }
    }
}
