package app.buffer

import android.os.SystemClock
import com.ecarx.xui.adaptapi.FunctionStatus
import com.ecarx.xui.adaptapi.car.sensor.ISensor

/**
 * ECARX sensor listener of the sensor-manager path: speed goes to CarSensorHub, the label, gear and
 * yaw ids to onSensorValue, the gear event to applyStatus. Every callback counts as an event for
 * the silence watch (PollTask 1).
 */
open class SensorListener(private val source: String = "ecarx") : ISensor.ISensorListener {
    override fun onSensorValueChanged(sensor: Int, value: Float) {
        CarSensorHub.metrics.record(SystemClock.elapsedRealtime())
        if (sensor == 1048832) {
            // Same validity range and display factor as the polled speed (PollTask 1 and 2).
            if (!value.isNaN() && !value.isInfinite() && value in 0f..100f) {
                CarSensorHub.onSpeedUpdate(source, value, value * 3.72f)
            }
        } else {
            CarSensorHub.onSensorValue(value, sensor)
        }
    }

    override fun onSensorEventChanged(sensor: Int, event: Int) {
        CarSensorHub.metrics.record(SystemClock.elapsedRealtime())
        // Gear sensor 0x200200: only 0x200240 is reverse, as in the FX11 bridge (CarCallbackHandler).
        if (sensor == 2097664) {
            CarSensorHub.applyStatus(source, if (event == 0x200240) CarSourceKind.REVERSE else CarSourceKind.FORWARD, rawValue = event)
        }
    }

    override fun onSensorSupportChanged(sensor: Int, status: FunctionStatus) {}
}
