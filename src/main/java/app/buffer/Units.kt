package app.buffer

/** Unit of the gyro rate a car source delivers; [key] is the stored "dr_gyro_units" value. */
enum class Units(val key: String) {
    RADIANS("rad"),
    DEGREES("deg");

    fun toDegrees(value: Float): Float = if (this == RADIANS) Math.toDegrees(value.toDouble()).toFloat() else value

    companion object {
        /** Used for a stored key that matches no unit; Android gyros report rad/s. */
        val DEFAULT = RADIANS
    }
}
