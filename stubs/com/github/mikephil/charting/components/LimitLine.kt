// Stand-in for MPAndroidChart's LimitLine (library not served): a marked x position with a label,
// drawn by the LineChart stand-in as a vertical line.
package com.github.mikephil.charting.components

import android.graphics.DashPathEffect
import android.graphics.Typeface

class LimitLine(private val limit: Float, private val label: String) {

    /** Label positions (MPAndroidChart order). */
    enum class LimitLabelPosition { LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM }

    private var lineColor = 0xFFED5B5B.toInt()
    private var textColor = 0xFF000000.toInt()
    private var lineWidthDp = 2f
    private var textSizeDp = 10f
    private var typeface: Typeface? = null
    private var dash: DashPathEffect? = null
    private var labelPosition = LimitLabelPosition.RIGHT_TOP

    fun getLimit(): Float = limit
    fun getLabel(): String = label
    fun setLineColor(color: Int) { lineColor = color }
    fun getLineColor(): Int = lineColor
    fun setTextColor(color: Int) { textColor = color }
    fun getTextColor(): Int = textColor
    /** Width in dp, as in the library. */
    fun setLineWidth(width: Float) { lineWidthDp = width }
    fun getLineWidth(): Float = lineWidthDp
    fun setTextSize(size: Float) { textSizeDp = size }
    fun getTextSize(): Float = textSizeDp
    fun setTypeface(tf: Typeface?) { typeface = tf }
    fun getTypeface(): Typeface? = typeface
    fun enableDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        dash = DashPathEffect(floatArrayOf(lineLength, spaceLength), phase)
    }
    fun getDashPathEffect(): DashPathEffect? = dash
    fun setLabelPosition(pos: LimitLabelPosition) { labelPosition = pos }
    fun getLabelPosition(): LimitLabelPosition = labelPosition
}
