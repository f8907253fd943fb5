package app.settings

/** The sensor callback in place while the data page does not collect: samples are dropped. */
class NoOpArrayCallback(private val kind: Int) : (Int, FloatArray, DoubleArray, Long) -> Unit {
    override fun invoke(sensorType: Int, data: FloatArray, state: DoubleArray, timestampMs: Long) = Unit
}
