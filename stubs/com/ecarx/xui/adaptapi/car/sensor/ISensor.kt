// Stand-in for the ECARX adaptapi SDK (com.ecarx.xui.adaptapi), which only head units ship: only
// the members hwgps calls. ISensor: the car sensor manager (speed 0x100100, gear 0x200200, ...).
package com.ecarx.xui.adaptapi.car.sensor

import com.ecarx.xui.adaptapi.FunctionStatus

interface ISensor {
    fun registerListener(listener: ISensorListener, sensor: Int): Boolean
    fun registerListener(listener: ISensorListener, sensor: Int, rate: Int): Boolean
    fun registerListener(listener: ISensorGroup.ISensorGroupListener, group: Int): Boolean
    fun unregisterListener(listener: ISensorListener)
    fun unregisterListener(listener: ISensorGroup.ISensorGroupListener)
    fun isSensorSupported(sensor: Int): FunctionStatus
    fun getSensorLatestValue(sensor: Int): Float
    fun getSensorEvent(sensor: Int): Int
    fun getMountAngle(): IMountAngle?

    interface ISensorListener {
        fun onSensorValueChanged(sensor: Int, value: Float)
        fun onSensorEventChanged(sensor: Int, event: Int)
        fun onSensorSupportChanged(sensor: Int, status: FunctionStatus)
    }

    interface IMountAngle {
        fun hasMountAngle(): Boolean
        fun getPitchMountAngle(): Float?
        fun getRollMountAngle(): Float?
        fun getYawMountAngle(): Float?
    }
}
