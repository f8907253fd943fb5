package sensor

/**
 * One raw sample of the data collection page (DataCollectFragment): a phone sensor reading with the
 * car speed and the last GNSS fix at that moment; gyroscope and accelerometer samples carry their
 * axes. Sent as JSON to the INS data endpoint (ServerApi.insSensorData).
 */
class SensorSample(
    val timestampMs: Long,
    val carSpeed: Float,
    val lat: Double?,
    val lon: Double?,
    val gpsSpeed: Float?,
    val gpsBearing: Float?,
    val gpsAccuracyMeters: Float?,
    val gpsTime: Long?,
    val carSpeedCorrectionEnabled: Boolean,
    val gpsCorrectionEnabled: Boolean,
) {
    var gyroX: Float? = null
    var gyroY: Float? = null
    var gyroZ: Float? = null
    var accX: Float? = null
    var accY: Float? = null
    var accZ: Float? = null
}
