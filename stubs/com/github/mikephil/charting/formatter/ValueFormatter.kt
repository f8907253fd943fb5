// Stand-in for MPAndroidChart's ValueFormatter (library not served): turns axis values and points
// into label text.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.data.Entry

abstract class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
    open fun getAxisLabel(value: Float): String = getFormattedValue(value)
    open fun getPointLabel(entry: Entry): String = getFormattedValue(entry.getY())
}
