// Stand-in for an ECARX head unit's sensor manager (com.ecarx.xui.adaptapi ISensor): not part of
// the SDK. It has no sensors until a caller sets values, and hands each value to the listeners
// registered for its id, as the car service does. Install one with StandInSensor.install(...);
// Car.create(...).getSensorManager() and CarImpl return it.
package com.ecarx.xui.adaptapi.car.sensor

import com.ecarx.xui.adaptapi.FunctionStatus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StandInSensor : ISensor {
    private val values = ConcurrentHashMap<Int, Float>()
    private val events = ConcurrentHashMap<Int, Int>()
    private val listeners = ConcurrentHashMap<Int, CopyOnWriteArrayList<ISensor.ISensorListener>>()
    private val groupListeners = ConcurrentHashMap<Int, CopyOnWriteArrayList<ISensorGroup.ISensorGroupListener>>()

    /** Sets the latest value of [sensor] and tells its listeners. */
    fun setValue(sensor: Int, value: Float) {
        values[sensor] = value
        listeners[sensor]?.forEach { it.onSensorValueChanged(sensor, value) }
    }

    /** Sets the latest event of [sensor] (e.g. a gear position) and tells its listeners. */
    fun setEvent(sensor: Int, event: Int) {
        events[sensor] = event
        listeners[sensor]?.forEach { it.onSensorEventChanged(sensor, event) }
    }

    /** Hands one group reading to the listeners of [group]. */
    fun setGroupValue(group: Int, value: ISensorGroupValue) {
        groupListeners[group]?.forEach { it.onSensorGroupChanged(group, value) }
    }

    override fun registerListener(listener: ISensor.ISensorListener, sensor: Int): Boolean {
        listeners.getOrPut(sensor) { CopyOnWriteArrayList() }.addIfAbsent(listener)
        return true
    }

    override fun registerListener(listener: ISensor.ISensorListener, sensor: Int, rate: Int): Boolean =
        registerListener(listener, sensor)

    override fun registerListener(listener: ISensorGroup.ISensorGroupListener, group: Int): Boolean {
        groupListeners.getOrPut(group) { CopyOnWriteArrayList() }.addIfAbsent(listener)
        return true
    }

    override fun unregisterListener(listener: ISensor.ISensorListener) {
        listeners.values.forEach { it.remove(listener) }
    }

    override fun unregisterListener(listener: ISensorGroup.ISensorGroupListener) {
        groupListeners.values.forEach { it.remove(listener) }
    }

    override fun isSensorSupported(sensor: Int): FunctionStatus =
        if (values.containsKey(sensor) || events.containsKey(sensor)) FunctionStatus.active else FunctionStatus.notavailable

    override fun getSensorLatestValue(sensor: Int): Float = values[sensor] ?: Float.NaN

    override fun getSensorEvent(sensor: Int): Int = events[sensor] ?: -1

    override fun getMountAngle(): ISensor.IMountAngle? = null

    companion object {
        @Volatile
        var installed: StandInSensor? = null

        @JvmStatic
        fun install(sensor: StandInSensor?) {
            installed = sensor
        }
    }
}
