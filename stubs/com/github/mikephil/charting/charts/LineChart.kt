// Stand-in for MPAndroidChart's LineChart (library not served): a plain view that draws the entries
// of its data sets as bars (x = position across the width, y scaled between the data's min and
// max), the x-axis limit lines as vertical lines with their labels, and axis labels at both ends.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.LineData

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val xAxis = XAxis()
    private var data: LineData? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = context.resources.displayMetrics.density

    fun getXAxis(): XAxis = xAxis
    fun getData(): LineData? = data
    fun setData(d: LineData?) { data = d }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val sets = data?.getDataSets().orEmpty()
        val entries = sets.flatMap { it.getEntries() }
        // With no data, this stub draws nothing at all, unlike MPAndroidChart, which shows its
        // no-data text when no data is set.
        if (entries.isEmpty() || width == 0 || height == 0) return
        val minX = entries.minOf { it.getX() }
        val maxX = entries.maxOf { it.getX() }
        val minY = entries.minOf { it.getY() }
        val maxY = entries.maxOf { it.getY() }
        val spanX = (maxX - minX).takeIf { it > 0f } ?: 1f
        val spanY = (maxY - minY).takeIf { it > 0f } ?: 1f
        val labelRoom = 12f * density
        val plotH = height - labelRoom
        fun xOf(x: Float) = (x - minX) / spanX * (width - 1)
        for (set in sets) {
            paint.style = Paint.Style.FILL
            paint.color = set.getColor()
            paint.pathEffect = null
            val barW = (width / set.getEntries().size.coerceAtLeast(1).toFloat()).coerceAtLeast(1f)
            for (e in set.getEntries()) {
                val top = plotH - (e.getY() - minY) / spanY * (plotH - 1)
                val left = xOf(e.getX())
                canvas.drawRect(left, top, left + barW, plotH, paint)
            }
        }
        for (line in xAxis.getLimitLines()) drawLimitLine(canvas, line, xOf(line.getLimit()), plotH)
        val f = xAxis.getValueFormatter()
        if (f != null) {
            paint.pathEffect = null
            paint.color = 0xFF808080.toInt()
            paint.textSize = 10f * density
            paint.style = Paint.Style.FILL
            canvas.drawText(f.getAxisLabel(minX), 0f, height.toFloat() - 2f, paint)
            val last = f.getAxisLabel(maxX)
            canvas.drawText(last, width - paint.measureText(last), height.toFloat() - 2f, paint)
        }
    }

    private fun drawLimitLine(canvas: Canvas, line: LimitLine, x: Float, plotH: Float) {
        paint.style = Paint.Style.STROKE
        paint.color = line.getLineColor()
        paint.strokeWidth = line.getLineWidth() * density
        paint.pathEffect = line.getDashPathEffect()
        canvas.drawLine(x, 0f, x, plotH, paint)
        paint.style = Paint.Style.FILL
        paint.pathEffect = null
        paint.color = line.getTextColor()
        paint.textSize = line.getTextSize() * density
        line.getTypeface()?.let { paint.typeface = it }
        val pos = line.getLabelPosition()
        val right = pos == LimitLine.LimitLabelPosition.RIGHT_TOP || pos == LimitLine.LimitLabelPosition.RIGHT_BOTTOM
        val top = pos == LimitLine.LimitLabelPosition.LEFT_TOP || pos == LimitLine.LimitLabelPosition.RIGHT_TOP
        val tx = if (right) x + 4f else x - 4f - paint.measureText(line.getLabel())
        val ty = if (top) paint.textSize else plotH - 4f
        canvas.drawText(line.getLabel(), tx, ty, paint)
        paint.typeface = null
    }
}
