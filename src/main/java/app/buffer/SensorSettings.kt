package app.buffer

/** Dead-reckoning inputs: car speed is used while the detected car interface is available. */
object SensorSettings {
    val useCarSpeed: Boolean get() = CarInterfaceDetector.available
}
