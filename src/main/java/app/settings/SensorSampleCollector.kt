/*
 * Turns each sensor callback into a SensorSample and appends it to the fragment's pendingItems,
 * which SensorDataUploader sends. Every sample also records the car speed, the location fields
 * from fragment.settings and the states of both correction checkboxes.
 */
package app.settings

import android.hardware.Sensor
import sensor.SensorSample

class SensorSampleCollector(private val fragment: DataCollectFragment) : Function4<Int, FloatArray, DoubleArray, Long, Unit> {
    override fun invoke(
        sensorType: Int,
        data: FloatArray,
        gyro: DoubleArray,
        timestampMs: Long
    ) {
        // The car speed is 0f whenever no car interface is detected.
        val v = if (app.buffer.CarInterfaceDetector.available) app.buffer.CarSensorHub.speed else 0f
        // When settings is null, every location field in the sample is null.
        val loc = fragment.settings
        val sample = SensorSample(
            timestampMs = timestampMs,
            carSpeed = v,
            lat = loc?.latitude,
            lon = loc?.longitude,
            gpsSpeed = loc?.speed,
            gpsBearing = loc?.bearing,
            gpsAccuracyMeters = loc?.accuracy,
            gpsTime = loc?.time,
            carSpeedCorrectionEnabled = fragment.checkboxCarSpeedCorrection.isChecked,
            gpsCorrectionEnabled = fragment.checkboxGpsCorrection.isChecked
        )
        // Only gyroscope and accelerometer events fill axis fields, from data[0] to data[2], so
        // data needs at least three elements. Any other sensor type still adds a sample, with
        // those fields left as SensorSample sets them.
        when (sensorType) {
            Sensor.TYPE_GYROSCOPE -> {
                sample.gyroX = data[0]
                sample.gyroY = data[1]
                sample.gyroZ = data[2]
            }
            Sensor.TYPE_ACCELEROMETER -> {
                sample.accX = data[0]
                sample.accY = data[1]
                sample.accZ = data[2]
            }
        }
        fragment.pendingItems.add(sample)
    }
}
