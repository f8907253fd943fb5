package app.buffer

/** Gyro axis that carries the car's yaw; [key] is the stored "dr_gyro_axis" value. */
enum class YawAxis(val key: String, val label: String) {
    X("x", "X"),
    Y("y", "Y"),
    Z("z", "Z");

    /** The value of this axis in a three-axis sample. */
    fun project(x: Float, y: Float, z: Float): Float = when (this) {
        X -> x
        Y -> y
        Z -> z
    }

    companion object {
        /** Used for a stored key that matches no axis: the vertical axis of a flat-mounted unit. */
        val DEFAULT = Z
    }
}
