// Stand-in for MPAndroidChart's XAxis (library not served): its limit lines and label formatter.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

class XAxis {
    private val limitLines = ArrayList<LimitLine>()
    private var formatter: ValueFormatter? = null

    fun getLimitLines(): List<LimitLine> = limitLines
    fun addLimitLine(line: LimitLine) { limitLines.add(line) }
    fun removeAllLimitLines() { limitLines.clear() }
    fun setValueFormatter(f: ValueFormatter?) { formatter = f }
    fun getValueFormatter(): ValueFormatter? = formatter
}
