// Stand-in for the ECARX adaptapi SDK (com.ecarx.xui.adaptapi), which only head units ship: only
// the members hwgps calls. CarImpl: the SDK's Car implementation (EcarxSensorBridge builds it by
// reflection); its sensor manager is the installed StandInSensor, or null.
package com.ecarx.xui.adaptapi.car

import android.content.Context
import com.ecarx.xui.adaptapi.car.sensor.ISensor
import com.ecarx.xui.adaptapi.car.sensor.StandInSensor

class CarImpl(val context: Context) : Car() {
    override fun getSensorManager(): ISensor? = StandInSensor.installed
}
