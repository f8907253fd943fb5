// Stand-in for MPAndroidChart's LineData (library not served): the data sets a chart shows.
package com.github.mikephil.charting.data

class LineData(vararg sets: LineDataSet) {
    private val dataSets = sets.toMutableList()
    fun getDataSets(): List<LineDataSet> = dataSets
}
