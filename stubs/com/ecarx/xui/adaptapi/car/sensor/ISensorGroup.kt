// Stand-in for the ECARX adaptapi SDK (com.ecarx.xui.adaptapi), which only head units ship: only
// the members hwgps calls. ISensorGroup: grouped sensor values such as W4M (0x800400).
package com.ecarx.xui.adaptapi.car.sensor

import com.ecarx.xui.adaptapi.FunctionStatus

interface ISensorGroup {
    interface ISensorGroupListener {
        fun onSensorGroupChanged(groupId: Int, value: ISensorGroupValue?)
        fun onSensorSupportChanged(sensorType: Int, status: FunctionStatus)
        fun onSensorValueChanged(sensorType: Int, value: Float)
        fun onSensorEventChanged(sensorType: Int, eventType: Int)
    }
}
