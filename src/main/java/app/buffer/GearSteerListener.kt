/*
 * Turns ECARX sensor-group callbacks into CarSensorHub fields. Only one group is handled, and its
 * value is read as a W4M value. Gear state, speed and steering angle are written in a fixed order,
 * because the last derived value reads the one written just before it. Every 50th handled callback
 * logs the current values.
 */
package app.buffer

import com.ecarx.xui.adaptapi.FunctionStatus
import com.ecarx.xui.adaptapi.car.sensor.ISensorGroup
import com.ecarx.xui.adaptapi.car.sensor.ISensorGroupValue
import app.log.Logger
import app.strings.StringDecoder

class GearSteerListener : ISensorGroup.ISensorGroupListener {
    override fun onSensorGroupChanged(groupId: Int, value: ISensorGroupValue?) {
        // W4M sensor group
        if (groupId != 8389632) return
        // The cast throws if this group delivers any other value type.
        val data = value as ISensorGroupValue.IW4mValue
        // A gear state of 0 marks the status INACTIVE, and any other state marks it ACTIVE.
        CarSensorHub.applyStatus(
            StringDecoder.decode(-8854953479454079939L),
            if (data.getGearState() == 0) CarSourceKind.INACTIVE
            else CarSourceKind.ACTIVE
        )
        run { val _v = data.getLatAcc(); }
        run { val _v = data.getLonAcc(); }
        CarSensorHub.throttle = data.getVFRSpeed()
        CarSensorHub.fuelLevel = data.getSteerAngle()
        // Raw angle is an unsigned 16-bit value; map it to a signed range
        CarSensorHub.batteryLevel = data.getSteerAngle().let { if (it > 32767f) it - 65536f else it }
        // Below a speed of 0.5 the result is forced to 0. Otherwise it is the degree form of
        // tan(angle/15 degrees) times speed/2.7: angle 150 and speed 27 give tan(10°)≈0.1763 × 10
        // ≈ 1.763, about 101.
        CarSensorHub.temperature = data.getVFRSpeed().let { spd ->
            if (spd < 0.5f) 0f
            else Math.toDegrees(
                Math.tan(Math.toRadians((CarSensorHub.batteryLevel / 15f).toDouble())) *
                ((spd / 2.7f).toDouble())
            ).toFloat()
        }
        run { val _v = System.currentTimeMillis(); }
        // The counter lives in CarSensorHub and goes back to 0 on reaching 50, so the log fires
        // once per 50 handled callbacks.
        CarSensorHub.tickCount++
        if (CarSensorHub.tickCount >= 50) {
            CarSensorHub.tickCount = 0
            val s = String.format(StringDecoder.decode(-8854953505223883715L), CarSensorHub.fuelLevel, CarSensorHub.batteryLevel, CarSensorHub.temperature, CarSensorHub.throttle)
            Logger.instance.e(StringDecoder.decode(-8854953719972248515L) + s)
        }
    }

    override fun onSensorSupportChanged(sensorType: Int, status: FunctionStatus) {}
    override fun onSensorValueChanged(sensorType: Int, value: Float) {}
    override fun onSensorEventChanged(sensorType: Int, eventType: Int) {}
}
