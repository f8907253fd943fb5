package sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import app.buffer.HeadingTracker
import app.buffer.SensorProcessor
import app.buffer.SensorSettings
import app.debuglog.CallbackDispatcher
import app.filter.KalmanFilter

/**
 * The phone's inertial sensors and the fusion filter they drive: registers SensorProcessor for the
 * accelerometer and gyroscope, and runs the filter's predict step from the integrated yaw rate.
 */
class SensorTracker(private val context: Context) {

    /** The fusion filter; ServiceCallback kind 2 runs its GNSS update. */
    val filter = KalmanFilter(3)

    /** The speed update (CallbackDispatcher kind 10) on the same state. */
    val matrixState = KalmanFilter(1, filter.state, filter.covariance)

    private val processor = SensorProcessor()
    private var registered = false
    private var lastPredictElapsed = 0L

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            processor.onSensorChanged(event)
            dataCallback?.invoke(event.sensor.type, event.values, filter.state, System.currentTimeMillis())
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    @Synchronized
    fun registerSensors() {
        if (registered) return
        val manager = context.getSystemService(SensorManager::class.java) ?: return
        HeadingTracker.start(context)
        for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE)) {
            val sensor = manager.getDefaultSensor(type) ?: continue
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
        }
        registered = true
    }

    @Synchronized
    fun unregisterSensors() {
        if (!registered) return
        context.getSystemService(SensorManager::class.java)?.unregisterListener(listener)
        registered = false
    }

    /** Moves the filter on to now with the current yaw rate and, when a car feeds it, the speed. */
    fun predict() {
        val now = SystemClock.elapsedRealtime()
        val last = lastPredictElapsed
        lastPredictElapsed = now
        if (last == 0L) return
        val speed = if (SensorSettings.useCarSpeed) HeadingTracker.lastSpeed else null
        filter.predict((now - last) / 1000.0, Math.toRadians(HeadingTracker.computeSteerError().toDouble()), speed)
        // The car speed is also measured against the filter's velocity (CallbackDispatcher kind 10).
        if (speed != null) CallbackDispatcher(this, 10).invoke(speed.toFloat())
    }

    companion object {
        /** Raw samples with the filter state, for the data collection screen. */
        @JvmStatic
        @Volatile
        var dataCallback: ((Int, FloatArray, DoubleArray, Long) -> Unit)? = null
    }
}
