/*
 * A three-component float value with data-class equality and copying.
 */
package app.buffer

data class Vector3(val x: Float, val y: Float, val z: Float)
