package app.settings

import android.widget.SeekBar
import android.widget.TextView
import app.setup.DeviceHelper
import kotlin.math.abs

// Seek bar listener that snaps the value to the nearest of [snapPoints], shows it in
// [valueView] and, when the drag ends, stores it under [prefKey] and hands it to [onCommit].
class SnapSeekBarListener(
    private val snapPoints: List<Int>,
    private val valueView: TextView,
    private val formatter: ((Int) -> String)?,
    private val defaultProgress: Int,
    private val owner: SettingsFragment,
    private val prefKey: String,
    private val onCommit: (Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
        val snapped = if (snapPoints.isNotEmpty())
            // minByOrNull keeps the first of equally close points, so a tie snaps to the one
            // earlier in the list. With [0, 10], progress 5 becomes 0.
            snapPoints.minByOrNull { abs(it - progress) } ?: progress
        else progress
        valueView.text = formatter?.invoke(snapped) ?: snapped.toString()
        // While the user is dragging, force the thumb onto the snap point so it
        // never lingers on a non-snap value mid-drag.
        if (fromUser && snapped != progress && sb != null) sb.progress = snapped
    }

    override fun onStartTrackingTouch(sb: SeekBar?) = Unit

    override fun onStopTrackingTouch(sb: SeekBar?) {
        // With no SeekBar, defaultProgress is snapped, stored and committed instead.
        val raw = sb?.progress ?: defaultProgress
        val v = if (snapPoints.isNotEmpty())
            snapPoints.minByOrNull { abs(it - raw) } ?: raw
        else raw
        sb?.progress = v
        // Stored as a decimal string. requireContext throws if the fragment is no longer attached.
        DeviceHelper.putPrefString(owner.requireContext(), prefKey, v.toString())
        onCommit(v)
    }
}
