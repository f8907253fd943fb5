// Stand-in for the ECARX adaptapi SDK (com.ecarx.xui.adaptapi), which only head units ship: only
// the members hwgps calls. ISensorGroupValue: one reading of a sensor group.
package com.ecarx.xui.adaptapi.car.sensor

interface ISensorGroupValue {
    /** The W4M group: gear state, accelerations, wheel speed and steering angle. */
    interface IW4mValue : ISensorGroupValue {
        fun getGearState(): Int
        fun getLatAcc(): Float
        fun getLonAcc(): Float
        fun getVFRSpeed(): Float
        fun getSteerAngle(): Float
    }
}
