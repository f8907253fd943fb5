// Stand-in for MPAndroidChart's LineDataSet (library not served): the entries and the drawing
// settings the app sets; LineChart (stand-in) draws the entries as bars in [getColor].
package com.github.mikephil.charting.data

class LineDataSet(private val entries: List<Entry>, private val label: String) {

    /** Line modes (MPAndroidChart order). */
    enum class Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    private val colors = ArrayList<Int>().apply { add(0xFF8CEAFF.toInt()) }
    private var circleColor = 0xFF8CEAFF.toInt()
    private var mode = Mode.LINEAR
    /**
     * The library starts the line width at 2.5 dp, clamps setLineWidth to 0.2–10 dp and converts
     * it to pixels; this stub starts at 1 and keeps any value as given.
     */
    private var lineWidthDp = 1f
    private var highlightLineWidthDp = 0.5f
    /**
     * The library defaults these radii to 8 and 4 dp.
     */
    private var circleRadiusDp = 4f
    private var circleHoleRadiusDp = 2f
    private var circleHoleColor = -1
    private var cubicIntensity = 0.2f
    private var drawCircles = true
    private var drawCircleHole = true
    private var drawValues = true
    private var highlightEnabled = true
    private var verticalHighlight = true
    private var horizontalHighlight = true

    fun getEntries(): List<Entry> = entries
    fun getLabel(): String = label
    fun getColor(): Int = colors.firstOrNull() ?: 0xFF000000.toInt()
    fun setColor(color: Int) { colors.clear(); colors.add(color) }
    fun setCircleColor(color: Int) { circleColor = color }
    fun getCircleColor(): Int = circleColor
    fun setMode(mode: Mode) { this.mode = mode }
    fun getMode(): Mode = mode
    /** Width in dp, as in the library. */
    fun setLineWidth(width: Float) { lineWidthDp = width }
    fun getLineWidth(): Float = lineWidthDp
    fun setHighlightLineWidth(width: Float) { highlightLineWidthDp = width }
    fun setCircleRadius(radius: Float) { circleRadiusDp = radius }
    fun getCircleRadius(): Float = circleRadiusDp
    fun setCircleHoleRadius(radius: Float) { circleHoleRadiusDp = radius }
    fun setCircleHoleColor(color: Int) { circleHoleColor = color }
    fun setCubicIntensity(intensity: Float) { cubicIntensity = intensity }
    fun setDrawCircles(enabled: Boolean) { drawCircles = enabled }
    fun isDrawCirclesEnabled(): Boolean = drawCircles
    fun setDrawCircleHole(enabled: Boolean) { drawCircleHole = enabled }
    fun setDrawValues(enabled: Boolean) { drawValues = enabled }
    fun setHighlightEnabled(enabled: Boolean) { highlightEnabled = enabled }
    fun setDrawVerticalHighlightIndicator(enabled: Boolean) { verticalHighlight = enabled }
    fun setDrawHorizontalHighlightIndicator(enabled: Boolean) { horizontalHighlight = enabled }
}
