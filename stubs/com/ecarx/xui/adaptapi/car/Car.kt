// Stand-in for the ECARX adaptapi SDK (com.ecarx.xui.adaptapi), which only head units ship: only
// the members hwgps calls. Car: entry point to the car's managers. There is no car here, so the
// sensor manager is null until a test installs one (StandInSensor.install).
package com.ecarx.xui.adaptapi.car

import android.content.Context
import com.ecarx.xui.adaptapi.car.sensor.ISensor

abstract class Car {
    abstract fun getSensorManager(): ISensor?

    companion object {
        @JvmStatic
        fun create(context: Context): Car = CarImpl(context)
    }
}
