package app.settings

import app.format.FloatFormatter
import app.parcel.AnimatorValue
import kotlin.math.roundToInt

internal class RoundedValueFormatter : FloatFormatter() {
    override fun format(v: AnimatorValue): String {
        // roundToInt rounds halves upward, so 2.5 gives "3" and -2.5 gives "-2", while NaN throws.
        return v.value.roundToInt().toString()
    }
}
