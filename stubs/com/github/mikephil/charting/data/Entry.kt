// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members the
// app calls. An entry is one point of a data set.
package com.github.mikephil.charting.data

open class Entry(private var x: Float, private var y: Float) {
    fun getX(): Float = x
    fun getY(): Float = y
}
