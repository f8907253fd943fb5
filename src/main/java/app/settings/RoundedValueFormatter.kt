/*
 * Chart formatter that labels each point with its y value rounded to a whole number, e.g. 2.5
 * becomes "3".
 */
package app.settings

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import kotlin.math.roundToInt

internal class RoundedValueFormatter : ValueFormatter() {
    override fun getPointLabel(v: Entry): String {
        return v.getY().roundToInt().toString()
    }
}
